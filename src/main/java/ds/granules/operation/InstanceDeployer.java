package ds.granules.operation;

import ds.granules.exception.CommunicationsException;
import ds.granules.exception.DeploymentException;
import ds.granules.exception.MarshallingException;

import java.io.IOException;
import java.util.Properties;

/**
 * Deploys operations on the Resources that answer through the broker, and is told when a job it
 * deployed has completed.
 */
public class InstanceDeployer {

  /** Connects to the broker named by "hostname" and "portnum" and discovers the Resources. */
  public void initialize(Properties streamingProperties)
    throws CommunicationsException, IOException, MarshallingException, DeploymentException {
    initialize(streamingProperties, "niotcp");
  }

  public void initialize(Properties streamingProperties, String commType)
    throws CommunicationsException, IOException, MarshallingException, DeploymentException {
    JobSubmission.getInstance().initialize(this, 0, streamingProperties, commType);
  }

  /** Deploys the operations as a new job and returns its tracker. */
  public ProgressTracker deployOperations(MapReduceBase[] operations)
    throws CommunicationsException, DeploymentException, MarshallingException {
    return JobSubmission.getInstance().deploy(this, operations, null);
  }

  /** Adds the operations to the job that was started with deployOperations(operations). */
  public ProgressTracker deployOperations(MapReduceBase[] operations, String jobIdentifier)
    throws CommunicationsException, DeploymentException, MarshallingException {
    return JobSubmission.getInstance().deploy(this, operations, jobIdentifier);
  }

  public void killJob(String jobIdentifier)
    throws MarshallingException, CommunicationsException, DeploymentException {
    JobSubmission.getInstance().killJob(jobIdentifier);
  }

  /** One line per job: its identifier and how many operations are deployed, running, complete. */
  public String getStatus() {
    return JobSubmission.getInstance().getStatus();
  }

  /** Forgets the jobs that have completed. */
  public void resetTrackers() {
    JobSubmission.getInstance().resetTrackers();
  }

  /** Records when the next job starts, for getStatus. */
  public void setStartTime() {
    JobSubmission.getInstance().setStartTime();
  }

  /** Called once when a job deployed by this deployer has completed. */
  public void completedSuccessfully(String jobIdentifier, ProgressTracker progressTracker) {
    System.out.println("Job " + jobIdentifier + " completed.");
  }
}
