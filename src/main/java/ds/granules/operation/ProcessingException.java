/*
 * Checked exception with only a message, thrown from operations' execute.
 */
package ds.granules.operation;

public class ProcessingException extends Exception {
  public ProcessingException(String message) {
    super(message);
  }
}
