/*
 * Runs the k-means sample on two generated points files and three initial centroids, expects the
 * deployer to report completion and exit 0, and checks the Resource's log for termination at
 * iteration 3 and for the terminate command reaching StageThree.
 */
package ds.granules.samples.kmeans;

import ds.granules.Cluster;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;

class KMeansJobTest {

  /** Two points files of 300 points around (0,0), (10,10) and (0,10); three poor initial centroids. */
  @Test
  void theCentroidsConvergeOverTwoPointsFiles(@TempDir File dir) throws Exception {
    String[] files = {new File(dir, "points0.txt").getPath(), new File(dir, "points1.txt").getPath()};
    double[][] centres = {{0, 0}, {10, 10}, {0, 10}};
    for (int f = 0; f < 2; f++) {
      StringBuilder points = new StringBuilder();
      for (int i = 0; i < 300; i++) {
        double[] centre = centres[i % 3];
        // Point i lies around centre i % 3, offset by sin and cos values in [-1, 1]; adding f
        // makes the two files differ, e.g. i = 4 in file 1 gives (10 + sin 5, 10 + cos 13).
        points.append(centre[0] + Math.sin(i + f) + " " + (centre[1] + Math.cos(3 * i + f)) + "\n");
      }
      Files.writeString(new File(files[f]).toPath(), points);
    }
    File centroids = new File(dir, "centroids.txt");
    Files.writeString(centroids.toPath(), "4 4\n5 6\n6 5\n");
    try (Cluster cluster = new Cluster()) {
      Cluster.Program resource = cluster.resource(null);
      Cluster.Program deployer = cluster.start(null, KMeansDeployer.class.getName(), "localhost",
                                               cluster.port(), centroids.getPath(), files[0], files[1]);
      assertEquals(0, deployer.waitFor(30000));
      deployer.await(" completed.", 0);
      resource.await("KMStageOne: Termination condition with the   reached at iteration (3)", 0);
      resource.await("StageThree: Terminate command from one of the StageTwos processed", 5000);
    }
  }
}
