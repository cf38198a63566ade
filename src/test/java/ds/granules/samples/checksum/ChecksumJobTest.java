/*
 * Runs the checksum sample with two maps and a client sending 10000 messages, then checks the
 * client printed one line per message and the Resource printed two Stats lines of 10000 good and
 * none corrupted; the second test checks the usage exit.
 */
package ds.granules.samples.checksum;

import ds.granules.Cluster;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ChecksumJobTest {

  @Test
  void everyMapChecksTheMessagesOfTheClient() throws Exception {
    try (Cluster cluster = new Cluster()) {
      Cluster.Program resource = cluster.resource(null);
      cluster.start(null, ChecksumDeployer.class.getName(), "localhost", cluster.port(), "2");
      resource.await("Deployed ds.granules.samples.checksum.ChecksumMap", 20000);
      Cluster.Program client =
        cluster.start(null, Client.class.getName(), "localhost", cluster.port(), "10000");
      assertEquals(0, client.waitFor(60000));
      assertEquals(10000, client.output().trim().split("\n").length);
      resource.await("Stats: 10000 good, 0 corrupted\nStats: 10000 good, 0 corrupted", 60000);
    }
  }

  @Test
  void tooFewArgumentsPrintTheUsage() throws Exception {
    try (Cluster cluster = new Cluster()) {
      // Only the host is given, with no port, so the deployer prints its usage and exits with 1.
      Cluster.Program deployer = cluster.start(null, ChecksumDeployer.class.getName(), "localhost");
      assertEquals(1, deployer.waitFor(20000));
      deployer.await("Usage: ds.granules.samples.checksum.ChecksumDeployer", 1000);
    }
  }
}
