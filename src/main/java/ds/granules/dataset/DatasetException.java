/*
 * Checked exception carrying only a message, for failed dataset requests.
 */
package ds.granules.dataset;

public class DatasetException extends Exception {
  public DatasetException(String message) {
    super(message);
  }
}
