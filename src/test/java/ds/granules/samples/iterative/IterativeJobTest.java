/*
 * Runs the iterative sample on four one-line input files: a submit is typed into the deployer's
 * console, then the test waits for StageOne to stop the loop at iteration 7, for the terminate
 * command to reach StageTwo and StageThree, and for the deployer to report completion.
 */
package ds.granules.samples.iterative;

import ds.granules.Cluster;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;

class IterativeJobTest {

  /** StageOne is deployed before the operations it is wired to, in a call of its own. */
  @Test
  void theLoopRunsUntilStageOneTerminatesAndTheJobCompletes(@TempDir File dir) throws Exception {
    for (int j = 0; j < 4; j++) {
      Files.writeString(new File(dir, "file" + j + ".txt").toPath(), "line " + j + "\n");
    }
    try (Cluster cluster = new Cluster()) {
      Cluster.Program resource = cluster.resource(null);
      Cluster.Program deployer =
        cluster.start(null, IterativeDeployer.class.getName(), "localhost", cluster.port());
      deployer.await("h            : List the set of commands", 20000);
      // The prefix matches file0.txt to file3.txt written above, followed by the arguments 2 and
      // 4.
      deployer.send("submit " + dir + "/file 2 4");
      resource.await("StageOne: Termination condition with the  cummulativeValue=1348700 > 1000000"
                     + " reached at iteration (7)", 30000);
      resource.await("StageTwo: Terminate command from StageOne processed", 5000);
      resource.await("StageThree: Terminate command from one of the StageTwos processed", 5000);
      deployer.await(" completed.", 5000);
    }
  }
}
