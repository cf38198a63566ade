/*
 * Drives the relaunch ClusterDeployer. The console tests submit a 3-replica job and then send
 * status, help and quit. Another test shows that a job which runs too long is deployed again. The
 * direct test deploys before any Resource exists and fires the restart through timeUp. The last
 * test starts the deployer with too few arguments. directory builds the job folder with a wrapper
 * script, a herd file and a scenario file, and returns the submit command for it.
 */
package ds.granules.naadsm.relaunch;

import ds.granules.Cluster;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ClusterDeployerTest {
  @TempDir
  Path dir;

  /** A Directory as ClusterMap wants it: bin/naadsm (the stand-in), a herd and a scenario file. */
  private String directory(int days, int delay) throws Exception {
    Path bin = Files.createDirectories(dir.resolve("bin"));
    // The wrapper execs the simulator with every argument it was given.
    Path naadsm = Files.writeString(bin.resolve("naadsm"), "#!/bin/sh\nexec "
      + new File("stubs/simulator/bin/naadsm").getAbsolutePath() + " \"$@\"\n");
    naadsm.toFile().setExecutable(true);
    Files.writeString(dir.resolve("herds.txt"), "0 0 0 1\n1 1 0 0\n2 2 0 0\n3 0 1 0\n");
    Files.writeString(dir.resolve("scenario.txt"), "radius 1.6\nprobability 0.5\n"
      + "infectious_days 2\ndays " + days + "\ndelay " + delay + "\n");
    // The result files in /tmp are deleted so that later checks read only this run's output.
    for (int i = 0; i < 3; i++) {
      Files.deleteIfExists(Path.of("/tmp/result" + i + ".txt"));
    }
    // The submit line names the folder, 3 replicas, the herd file and the scenario file.
    return "submit " + dir + " 3 herds.txt scenario.txt";
  }

  @Test
  void replicasWriteTheirResultsAndTheJobCompletes() throws Exception {
    String submit = directory(4, 0);
    try (Cluster cluster = new Cluster()) {
      Cluster.Program one = cluster.resource(null);
      Cluster.Program two = cluster.resource(null);
      Cluster.Program deployer =
        cluster.start(null, ClusterDeployer.class.getName(), "localhost", cluster.port());
      // The menu's quit line shows the console is ready for commands.
      deployer.await("q         : Quit", 20000);
      deployer.send(submit);
      deployer.await("completed.", 30000);
      deployer.send("status");
      deployer.await("3 deployed, 0 running, 3 complete", 5000);
      String ran = one.output() + two.output();
      // Three zero return codes across both Resources: one per replica.
      assertEquals(3, ran.split("execution return code 0").length - 1);
      Set<String> seeds = new HashSet<String>();
      // Collects each "-s" value from the Resource logs; three distinct values mean every replica
      // got its own seed.
      for (Matcher m = Pattern.compile("-s (\\d+)").matcher(ran); m.find();) {
        seeds.add(m.group(1));
      }
      assertEquals(3, seeds.size());
      for (int i = 0; i < 3; i++) {
        assertTrue(Files.readString(Path.of("/tmp/result" + i + ".txt")).startsWith("day 1 infected"));
      }
      // The first "h" prints the menu again and "q" quits, so the final "h" gets no answer and the
      // menu appears twice in all.
      deployer.send("h");
      deployer.send("q");
      deployer.send("h");
      Thread.sleep(1000);
      assertEquals(2, deployer.output().split("q         : Quit").length - 1);
      assertTrue(!deployer.output().contains("Re-deploying"));
    }
  }

  @Test
  void aJobThatDoesNotCompleteInTimeIsDeployedAgain() throws Exception {
    // A delay of 40 keeps the job running past the deployer's wait, which leads to the
    // redeployment.
    String submit = directory(1, 40);
    try (Cluster cluster = new Cluster()) {
      Cluster.Program resource = cluster.resource(null);
      Cluster.Program deployer =
        cluster.start(null, ClusterDeployer.class.getName(), "localhost", cluster.port());
      deployer.await("q         : Quit", 20000);
      deployer.send(submit);
      deployer.await("Job is not complete.  Re-deploying.\nDeploying 3 tasks...", 40000);
      // Polls for up to 10 s until the phrase appears six times, which makes the split array 7
      // long.
      for (int i = 0; i < 100 && resource.output().split("ClusterMap of job").length < 7; i++) {
        Thread.sleep(100);
      }
      Set<String> jobs = new HashSet<String>();
      for (Matcher m = Pattern.compile("ClusterMap of job (\\S+)").matcher(resource.output()); m.find();) {
        jobs.add(m.group(1));
      }
      assertEquals(7, resource.output().split("ClusterMap of job").length);
      // Six ClusterMap lines under two job names: the first deployment and the redeployment.
      assertEquals(2, jobs.size());
      assertTrue(Files.exists(Path.of("/tmp/result0.txt")));
    }
  }

  /** A deployment that found no Resource is deployed again when the timer fires. */
  @Test
  void aJobDeployedWithoutResourcesIsDeployedWhenTheTimerFires() throws Exception {
    // Split on spaces, the submit line gives the folder at index 1 and the two file names at 3 and
    // 4.
    String[] submit = directory(1, 0).split(" ");
    try (Cluster cluster = new Cluster()) {
      Properties props = new Properties();
      props.put("hostname", "localhost");
      props.put("portnum", cluster.port());
      ClusterDeployer deployer = new ClusterDeployer(props, "niotcp");
      // restartTimer is read through reflection so the finally block can cancel it and its timer
      // thread stops with the test.
      Field timer = ClusterDeployer.class.getDeclaredField("restartTimer");
      timer.setAccessible(true);
      try {
        // No Resource exists yet when this deployment runs.
        deployer.deploy(deployer.prepareBaseInstances(submit[1], 3, submit[3], submit[4]));
        Cluster.Program resource = cluster.resource(null);
        // timeUp triggers the redeployment, which now reaches the Resource started just before it.
        deployer.timeUp();
        // Polls for up to 10 s until three runs have returned 0.
        for (int i = 0; i < 100 && resource.output().split("execution return code 0").length < 4; i++) {
          Thread.sleep(100);
        }
        assertEquals(4, resource.output().split("execution return code 0").length, resource.output());
      } finally {
        ((Timer) timer.get(deployer)).cancel();
      }
    }
  }

  @Test
  void tooFewArgumentsPrintTheUsage() throws Exception {
    try (Cluster cluster = new Cluster()) {
      // With only the host name given, the deployer prints its usage and exits with status 0.
      Cluster.Program deployer = cluster.start(null, ClusterDeployer.class.getName(), "localhost");
      assertEquals(0, deployer.waitFor(20000));
      deployer.await("Usage: java ds.granules.samples.bioinf.ClusterDeployer <hostname> <port>", 1000);
    }
  }
}
