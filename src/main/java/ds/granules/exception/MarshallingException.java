/*
 * Checked exception carrying only a message, for operations that cannot be serialized.
 */
package ds.granules.exception;

public class MarshallingException extends Exception {
  public MarshallingException(String message) {
    super(message);
  }
}
