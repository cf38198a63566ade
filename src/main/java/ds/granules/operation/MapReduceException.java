/*
 * Checked exception with only a message; publish failures surface as it.
 */
package ds.granules.operation;

public class MapReduceException extends Exception {
  public MapReduceException(String message) {
    super(message);
  }
}
