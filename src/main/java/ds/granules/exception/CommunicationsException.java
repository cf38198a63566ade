/*
 * Checked exception carrying only a message, for failed broker communication.
 */
package ds.granules.exception;

public class CommunicationsException extends Exception {
  public CommunicationsException(String message) {
    super(message);
  }
}
