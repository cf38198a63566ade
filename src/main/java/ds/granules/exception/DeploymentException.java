/*
 * Checked exception carrying only a message, for deployments that failed.
 */
package ds.granules.exception;

public class DeploymentException extends Exception {
  public DeploymentException(String message) {
    super(message);
  }
}
