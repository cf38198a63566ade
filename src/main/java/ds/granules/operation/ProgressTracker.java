/*
 * Holds two insertion-ordered sets of instance identifiers, deployed and completed, which code in
 * this package fills; isComplete and getStatus read them under the tracker's own lock.
 */
package ds.granules.operation;

import java.util.LinkedHashSet;
import java.util.Set;

/** The deployer's view of one job: its operations and which of them have completed. */
public class ProgressTracker {
  private final String identifier;
  final InstanceDeployer deployer;
  final Set<String> deployed = new LinkedHashSet<String>();
  final Set<String> completed = new LinkedHashSet<String>();
  final long startTime;
  boolean reported;

  ProgressTracker(String identifier, InstanceDeployer deployer, long startTime) {
    this.identifier = identifier;
    this.deployer = deployer;
    this.startTime = startTime;
  }

  public String getIdentifier() {
    return identifier;
  }

  public synchronized boolean isComplete() {
    // False while nothing is deployed, so an empty job never reads as complete.
    return !deployed.isEmpty() && completed.containsAll(deployed);
  }

  synchronized String getStatus() {
    // Running is deployed minus completed: 5 deployed and 2 complete gives 3 running, which holds
    // only while completed contains deployed instances alone.
    return "Job " + identifier + ": " + deployed.size() + " deployed, "
      + (deployed.size() - completed.size()) + " running, " + completed.size() + " complete, "
      + (System.currentTimeMillis() - startTime) + " ms since start"
      + (isComplete() ? " (complete)" : "");
  }
}
