/*
 * Runs the portionaldynamicmerge job on a local Cluster and checks its map file and per-day timing
 * file. run trains and serializes a small NeuralPredictor model, then starts a Resource with the
 * output folder and model as system properties. It then starts the Deployer with 4 workers and any
 * extra options, and the LoadGenerator. It returns the Resource's output after day 6 finishes. One
 * test checks a run's own split and merge decisions, one replays them from a given map file, and
 * one checks WorkerList's split order.
 */
package ds.granules.naadsm.portionaldynamicmerge;

import ds.granules.Cluster;
import ds.granules.naadsm.ml.NeuralPredictor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The job as the programs join it: a Resource with the folder and model settings, the Deployer
 * with 4 workers on the simulator stand-in (6 days), and the LoadGenerator.
 */
class PortionalDynamicMergeJobTest {
  static final String SIMULATOR = new File("stubs/simulator").getAbsolutePath();
  /**
   * The day count is fixed at 6; run appends each test's delay options after it.
   */
  static final String COMMAND = SIMULATOR + "/bin/naadsm -V 0 --rng-seed 3 -o ./tmp/naadsm_output_.log -h "
    + SIMULATOR + "/population.txt " + SIMULATOR + "/parameters.txt --variant pdm --days 6";

  @TempDir File dir;

  /** Runs the job and returns the Resource's output once the Controller has finished. */
  String run(String delay, String... deployerOptions) throws Exception {
    File out = new File(dir, "out");
    out.mkdir();
    File model = new File(dir, "Simple.ANN");
    try (PrintWriter training = new PrintWriter(new File(dir, "training.txt"))) {
      // Twenty rows of 13 features and a target from 1000 to 2100, computed as in
      // PredictorChainTest.samples, give the model it trains.
      for (int i = 0; i < 20; i++) {
        for (int j = 0; j < 13; j++) {
          training.print((i * 7 + j * 3) % 11 + j + " ");
        }
        training.println(1000 + (i * 37) % 23 * 50);
      }
    }
    NeuralPredictor predictor = new NeuralPredictor();
    predictor.train(new File(dir, "training.txt").getPath());
    predictor.serialize(model.getPath());
    try (Cluster cluster = new Cluster()) {
      // pdm.dir receives the job's output files, and pdm.model names the model serialized above.
      Cluster.Program resource = cluster.resource(dir, "-Dpdm.dir=" + out, "-Dpdm.model=" + model);
      // deployerOptions go in the list argument of cluster.start; the map-file test passes
      // -Dmapfile there.
      cluster.start(dir, List.of(deployerOptions), Deployer.class.getName(), "localhost",
                    cluster.port(), "4", COMMAND + delay);
      resource.await("Deployed " + Controller.class.getName(), 20000);
      Cluster.Program load = cluster.start(dir, LoadGenerator.class.getName(), "localhost", cluster.port());
      assertEquals(0, load.waitFor(60000));
      resource.await("All finished: Day 6", 10000);
      // One line of execution_time.txt per simulated day.
      assertEquals(6, Files.readAllLines(new File(out, "execution_time.txt").toPath()).size());
      return resource.output();
    }
  }

  @Test
  void aSlowWorkerGetsSplitAndItsQuickNeighboursMerged() throws Exception {
    run(" --delay 0:3:6");
    List<String> map = Files.readAllLines(new File(dir, "out/mapFile.txt").toPath());
    assertEquals(5, map.size());
    assertEquals("1| | 0 1 ", map.get(0));
    // Splitting on "|" gives the day number, the merge field and the split field. Day 3 must have
    // merges and a split whose source is worker 0.
    String[] day3 = map.get(2).split("\\|");
    assertFalse(day3[1].isBlank(), map.get(2));
    assertTrue(day3[2].startsWith(" 0 "), map.get(2));
  }

  @Test
  void theMapFileReplaysItsDecisions() throws Exception {
    File map = new File(dir, "map.txt");
    // Day 3's merge field "2 1" makes worker 2 merge into 1, and later days make no moves.
    Files.writeString(map.toPath(), "1| | 0 1 \n2| | 0 2 1 3 \n3|  2 1| 0 1 \n4| | \n5| | \n");
    String output = run("", "-Dmapfile=" + map);
    assertTrue(output.contains("MapFile = " + map), output);
    assertTrue(output.contains("worker 1 hands over all its herds"), output);
    assertTrue(output.contains("worker 0 hands over 5 of 10 herds"), output);
    // Replaying from a given map file writes no new mapFile.txt.
    assertFalse(new File(dir, "out/mapFile.txt").exists());
  }

  /** A second split of worker 0 places spare 2 between workers 0 and 1. */
  @Test
  void theSplitWorkerIsTheNextInActiveOrder() {
    WorkerList workers = new WorkerList(3);
    workers.activateWorker(0, 0);
    workers.splitWorker(0);
    workers.splitWorker(0);
    // After the two splits the active order is 0, 2, 1, so worker 0's next worker is 2 and worker
    // 2's is 1.
    assertEquals(2, workers.getSplittedWorker(0));
    assertEquals(1, workers.getSplittedWorker(2));
  }
}
