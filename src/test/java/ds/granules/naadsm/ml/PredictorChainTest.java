/*
 * Tests the training chain. DataPrepare turns MLData rows into training rows, NeuralPredictor
 * trains on them and is serialized, and a fresh predictor is deserialized and must predict the
 * targets within 100 ms. The second test trains on rows with a constant feature and a blank last
 * line under a 30 s limit. It then runs testIO as a separate program and checks that its first six
 * predictions are numbers.
 */
package ds.granules.naadsm.ml;

import ds.granules.Cluster;
import ds.granules.naadsm.dynamicmerge.DataPrepare;
import ds.granules.naadsm.testIO;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.encog.ml.data.basic.BasicMLData;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PredictorChainTest {

  @Test
  void aModelTrainedOnPreparedDataPredictsItsTargetsAfterReloading(@TempDir File dir) throws Exception {
    // MLData.txt as the dynamicmerge Controller writes it: worker v1..v12 execMs
    StringBuilder ml = new StringBuilder();
    // The loops give 12 days times 3 workers, 36 rows. The infected count is day times (worker+1),
    // and the time is 100 + 20 per infected. Day 1 of worker 1 gives 2 infected and 140 ms.
    for (int day = 1; day <= 12; day++) {
      for (int w = 0; w < 3; w++) {
        int infected = day * (w + 1);
        // Each row holds the worker, 100*(w+1), w, the infected count, nine zeros and the time: 14
        // fields.
        ml.append(w).append(' ').append(100f * (w + 1)).append(' ').append((float) w).append(' ')
          .append((float) infected).append(" 0.0 0.0 0.0 0.0 0.0 0.0 0.0 0.0 0.0 ")
          .append(100 + 20 * infected).append('\n');
      }
    }
    File mlData = new File(dir, "MLData.txt");
    File training = new File(dir, "training.txt");
    File model = new File(dir, "model.ANN");
    Files.writeString(mlData.toPath(), ml);

    // DataPrepare prints its rows to System.out, so System.out points at training.txt while it
    // runs and is restored in finally even if main throws.
    PrintStream out = System.out;
    try (PrintStream file = new PrintStream(training)) {
      System.setOut(file);
      DataPrepare.main(new String[] {mlData.getPath()});
    } finally {
      System.setOut(out);
    }
    List<String> lines = Files.readAllLines(training.toPath());
    // the first line is skipped; each later row of a worker gives its previous row plus this target
    assertEquals(3 * 11 - 1, lines.size());
    // Worker 1's day 1 values 200, 1, 2, nine zeros and 140 ms are followed by its day 2 time as
    // the target. Day 2 has 4 infected, so the target is 100 + 80 = 180.
    assertEquals("200.0 1.0 2.0 0.0 0.0 0.0 0.0 0.0 0.0 0.0 0.0 0.0 140.0 180.0", lines.get(0));

    NeuralPredictor trained = new NeuralPredictor();
    trained.train(training.getPath());
    trained.serialize(model.getPath());
    Predictor predictor = new NeuralPredictor();
    predictor.deserialize(model.getPath());
    for (int i = 0; i < lines.size(); i += 2) { // train fits the even lines and holds out the odd ones
      String line = lines.get(i);
      double[] v = Arrays.stream(line.split(" ")).mapToDouble(Double::parseDouble).toArray();
      // Field 13 is the target, and the 13 fields before it are the model's input.
      double target = v[13];
      double predicted = predictor.predict(new BasicMLData(Arrays.copyOf(v, 13)));
      // within 100 ms on the 160..820 ms target range
      assertTrue(Math.abs(predicted - target) < 100, line + " -> " + predicted);
    }
  }

  /** Lines of features, feature 5 always 5, and a target from 1000 to 2100, then a blank line. */
  static File samples(File dir, int features) throws Exception {
    StringBuilder lines = new StringBuilder();
    for (int i = 0; i < 12; i++) {
      for (int j = 0; j < features; j++) {
        lines.append(j == 5 ? 5 : (i * 7 + j * 3) % 11 + j).append(' ');
      }
      lines.append(1000 + i * 37 % 23 * 50).append('\n');
    }
    File file = new File(dir, "samples" + features + ".txt");
    Files.writeString(file.toPath(), lines + "\n");
    return file;
  }

  @Test
  void aFeatureThatNeverChangesAndABlankLastLineStillGiveAModel(@TempDir File dir) throws Exception {
    NeuralPredictor predictor = new NeuralPredictor();
    File training = samples(dir, 13);
    // assertTimeoutPreemptively runs training on another thread and stops waiting after 30 s.
    assertTimeoutPreemptively(Duration.ofSeconds(30), () -> predictor.train(training.getPath()));
    double[] first = Arrays.stream(Files.readAllLines(training.toPath()).get(0).split(" "))
      .mapToDouble(Double::parseDouble).toArray();
    double predicted = predictor.predict(new BasicMLData(Arrays.copyOf(first, 13)));
    // The prediction must fall within the training targets' 1000..2100 range.
    assertTrue(predicted >= 1000 && predicted <= 2100, "" + predicted);

    try (Cluster cluster = new Cluster()) {
      // testIO runs as its own program on a 12-feature sample file in dir.
      Cluster.Program run = cluster.start(dir, testIO.class.getName(), samples(dir, 12).getPath());
      assertEquals(0, run.waitFor(60000), run.output());
      // Matches, in multiline mode, lines made of two whitespace-free tokens separated by two
      // spaces. The first token of each of the first six such lines must not be NaN.
      Matcher predictions = Pattern.compile("(?m)^(\\S+)  \\S+$").matcher(run.output());
      for (int i = 0; i < 6; i++) {
        assertTrue(predictions.find() && !predictions.group(1).equals("NaN"), run.output());
      }
    }
  }
}
