/*
 * Runs the dynamicmerge job end to end on a local Cluster and checks the Controller's split and
 * merge decisions and the files it writes. It also checks that the Controller's suspend-payload
 * deserialization filter admits a WorkerList and refuses other classes. deploy starts a Resource
 * and then the Deployer, and waits until the Controller is deployed. The end-to-end test then
 * starts the LoadGenerator and reads the output files from the temporary directory. read
 * serializes an object and reads it back through Controller.SUSPEND_PAYLOAD.
 */
package ds.granules.naadsm.dynamicmerge;

import ds.granules.Cluster;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class DynamicMergeJobTest {
  /**
   * Resolved once against the test's working directory, so the command names absolute paths
   * wherever the started programs run.
   */
  static final String SIM = new File("stubs/simulator").getAbsolutePath();

  /** The Workers' command: the stand-in with dynamicmerge's layouts, -o as the default has it. */
  static String command(String options) {
    // Test-specific flags such as --days and --delay are appended after the fixed arguments.
    return SIM + "/bin/naadsm -V 0 --rng-seed 3 -o ./tmp/naadsm_output_.log -h " + SIM
      + "/population.txt " + SIM + "/parameters.txt --variant dm " + options;
  }

  /** Resource in dir, the Deployer with 4 workers on a 10 by 10 area, deployed. */
  public static Cluster.Program deploy(Cluster cluster, File dir, String options) throws Exception {
    // The workersFile property points the Resource at end-workers.txt in dir, which the
    // slow-worker test reads back and expects to hold one line.
    Cluster.Program resource =
      cluster.resource(dir, "-Ddynamicmerge.workersFile=" + new File(dir, "end-workers.txt"));
    // Host and port reach the local cluster; the count 4 and the four area numbers follow the
    // javadoc's 4 workers on a 10 by 10 area.
    cluster.start(null, Deployer.class.getName(), "localhost", cluster.port(), "4", "10", "0", "0",
                  "10", command(options));
    // Waiting here keeps callers from starting the LoadGenerator before the Controller exists.
    resource.await("Deployed " + Controller.class.getName(), 20000);
    return resource;
  }

  @Test
  void slowWorkerIsSplitAfterItsQuickNeighboursMerge(@TempDir File dir) throws Exception {
    try (Cluster cluster = new Cluster()) {
      // All four are active from day 4 on; worker 0 takes 6 s there, past the 5 s merge rule.
      Cluster.Program resource = deploy(cluster, dir, "--days 6 --delay 0:4:6");
      Cluster.Program client =
        cluster.start(null, LoadGenerator.class.getName(), "localhost", cluster.port());
      // The LoadGenerator must exit with status 0 within 60 s.
      assertEquals(0, client.waitFor(60000));
      // Waiting for the termination line first means the assertions below see the Resource's full
      // output for the run.
      resource.await("Invoked Termination Condition", 10000);
      String out = resource.output();
      // The search starts at the first "Merge:", so the split of worker 0 must be printed after a
      // merge, as the test name requires.
      assertTrue(out.indexOf("SPLIT: 0 to ", out.indexOf("Merge:")) > 0, out);
      assertTrue(out.contains("All finished: Day 6"), out);

      List<String> ml = Files.readAllLines(new File(dir, "MLData.txt").toPath());
      // Fourteen space-separated fields per line: the worker number, twelve values and an
      // execution time, as PredictorChainTest builds the same file.
      assertTrue(ml.stream().allMatch(line -> line.split(" ").length == 14), ml.toString());
      // Code 2, the infected share, is a float: it decodes to more than 0.
      assertTrue(ml.stream().anyMatch(line -> Float.parseFloat(line.split(" ")[2]) > 0), ml.toString());
      String times = Files.readString(new File(dir, "workers.txt").toPath());
      // (?s) lets the dots span line breaks; \b6\d\d\d followed by a space needs a four-digit
      // token from 6000 to 6999 somewhere in the file.
      assertTrue(times.matches("(?s).*\\b6\\d\\d\\d .*"), times);
      assertTrue(Files.readString(new File(dir, "execution_time.txt").toPath()).startsWith("1 "));
      // One line is expected in the file that the workersFile property named in deploy.
      assertEquals(1, Files.readAllLines(new File(dir, "end-workers.txt").toPath()).size());
    }
  }

  /** The suspend request's worker list reads through the Controller's filter; other objects don't. */
  @Test
  void suspendPayloadReadsAWorkerListOnly() throws Exception {
    WorkerList workers = new WorkerList(3);
    workers.activateWorker(0, 0);
    workers.currentDay = 5;
    // Reading a WorkerList back through the filter keeps its fields, here currentDay 5.
    assertEquals(5, ((WorkerList) read(workers)).currentDay);
    // A class the filter rejects makes readObject throw InvalidClassException, the exception
    // ObjectInputStream uses for a filter rejection.
    assertThrows(InvalidClassException.class, () -> read(new HashMap<String, Integer>()));
  }

  /**
   * Closing the ObjectOutputStream in the try block flushes it before toByteArray copies the
   * bytes. The filter is set before readObject, which is when ObjectInputStream accepts one.
   */
  static Object read(Object object) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(object);
    }
    ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    in.setObjectInputFilter(Controller.SUSPEND_PAYLOAD);
    return in.readObject();
  }
}
