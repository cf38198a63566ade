package ds.granules.scheduler;

/** A Resource's figures; its deployment stream is the topic it receives deployments on. */
public class ResourceMetrics {
  private final String deploymentStream;

  ResourceMetrics(String deploymentStream) {
    this.deploymentStream = deploymentStream;
  }

  public String getDeploymentStream() {
    return deploymentStream;
  }
}
