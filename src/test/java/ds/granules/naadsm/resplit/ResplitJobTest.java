package ds.granules.naadsm.resplit;

import ds.granules.Cluster;
import ds.granules.naadsm.OutputVariableCollector;
import ds.granules.results.Results;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The job as the programs join it: a Resource with the folder setting, the Deployer with 3
 * workers on the simulator stand-in (6 days, worker 1 slow on day 4), and the LoadGenerator.
 */
class ResplitJobTest {
  static final String SIMULATOR = new File("stubs/simulator").getAbsolutePath();

  @TempDir File dir;

  @Test
  void threeWorkersSplitOnceAndResplitAfterASlowDay() throws Exception {
    File out = new File(dir, "out");
    out.mkdir();
    try (Cluster cluster = new Cluster()) {
      Cluster.Program resource = cluster.resource(dir, "-Dresplit.dir=" + out);
      cluster.start(dir, Deployer.class.getName(), "localhost", cluster.port(), "3",
        SIMULATOR + "/bin/naadsm -V 0 --rng-seed 3 -o ./tmp/naadsm_output_.log -h " + SIMULATOR
        + "/population.txt " + SIMULATOR + "/parameters.txt --variant rs --days 6 --delay 1:4:5");
      resource.await("Deployed " + OutputVariableCollector.class.getName(), 20000);
      Cluster.Program load = cluster.start(dir, LoadGenerator.class.getName(), "localhost", cluster.port());
      assertEquals(0, load.waitFor(60000));
      resource.await("End of simulation", 10000);
      String output = resource.output();
      assertTrue(output.contains("worker 0 cuts 40 herds into 3 pieces at [0, 13, 27, 40], keeps piece 1"), output);
      assertTrue(output.contains("Average Time = "), output);
      for (int worker = 0; worker < 3; worker++) {
        assertTrue(output.matches("(?s).*worker " + worker + " cuts \\d+ herds into \\d pieces at .*, keeps piece 0.*"), output);
      }
      assertEquals(6, Files.readAllLines(new File(out, "execution_time.txt").toPath()).size());

      // A header and a row a day, labelled a day late; every herd is owned by one worker.
      List<String> rows = Files.readAllLines(new File(dir, "Output.csv").toPath());
      assertTrue(rows.size() >= 10, rows.toString());
      for (int row = 1; row < rows.size(); row += 2) {
        List<String> names = List.of(rows.get(row - 1).split(","));
        String[] values = rows.get(row).split(",");
        assertEquals(String.valueOf(row / 2 + 2), values[0]);
        assertEquals("40.0", values[names.indexOf("herds")], rows.toString());
      }
    }
  }

  /** Here resplit.dir is the old machine's folder, which is missing: the next day still starts. */
  @Test
  void theNextDayStartsWhenTheTimesCannotBeWritten() throws Exception {
    List<String> topics = new ArrayList<String>();
    Controller controller = new Controller() {
      @Override
      public void writeResults(String topic, Results results) {
        topics.add(topic);
      }
    };
    Method nextDay = Controller.class.getDeclaredMethod("getIntoNextDay", int.class);
    nextDay.setAccessible(true);
    nextDay.invoke(controller, 2);
    assertEquals(List.of("Sync/DownStream"), topics);
  }
}
