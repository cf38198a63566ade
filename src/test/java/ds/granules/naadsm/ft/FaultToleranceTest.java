/*
 * Exercises the fault-tolerance Speculator in two ways: by feeding it packets directly, and inside
 * a cluster that runs the dynamicmerge job on one Resource with two more Resources beside it.
 * start deploys the job through DynamicMergeJobTest.deploy, adds the two Resources, runs the ft
 * Deployer for 3 machines and waits for its Heartbeats, then starts the LoadGenerator. await polls
 * every program's output, so a test can learn which Resource printed a line, such as the one
 * hosting the Speculator. The last test stops a Heartbeat host and follows the suspend, checkpoint
 * restore and resume until the job finishes.
 */
package ds.granules.naadsm.ft;

import cgl.narada.event.NBEvent;

import ds.granules.Cluster;
import ds.granules.naadsm.dynamicmerge.DynamicMergeJobTest;
import ds.granules.naadsm.dynamicmerge.LoadGenerator;
import ds.granules.naadsm.dynamicmerge.WorkerList;
import ds.granules.results.Results;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

class FaultToleranceTest {

  /**
   * The dynamicmerge job on one Resource, two more Resources, the ft Deployer for 3 machines and
   * the LoadGenerator; returns the Resources, the job's first. Worker 3 takes 1 s on day 5, so
   * the Speculator's request reaches the Controller before day 5 is done.
   */
  static List<Cluster.Program> start(Cluster cluster, File dir, String options) throws Exception {
    List<Cluster.Program> resources = new ArrayList<Cluster.Program>();
    // The delay is appended after the caller's options, so every run slows worker 3 on day 5.
    resources.add(DynamicMergeJobTest.deploy(cluster, dir, options + " --delay 3:5:1"));
    resources.add(cluster.resource(dir));
    resources.add(cluster.resource(dir));
    // The LoadGenerator starts only after the Deployer reports its 3 Heartbeat instances.
    cluster.start(null, Deployer.class.getName(), "localhost", cluster.port(), "3")
      .await("Deployed 3 Heartbeat instances.", 30000);
    cluster.start(null, LoadGenerator.class.getName(), "localhost", cluster.port());
    return resources;
  }

  /**
   * Checks the programs every 50 ms and returns the first whose output holds the text. On timeout,
   * fail throws with all outputs listed, so the return after it is never reached.
   */
  static Cluster.Program await(List<Cluster.Program> programs, String text, long millis)
    throws InterruptedException {
    for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end;) {
      for (Cluster.Program program : programs) {
        if (program.output().contains(text)) {
          return program;
        }
      }
      Thread.sleep(50);
    }
    fail("No \"" + text + "\" in:\n" + programs.stream().map(Cluster.Program::output).toList());
    return null;
  }

  /**
   * A separate class derived from WorkerList, used to show that the snapshot takes no list whose
   * class differs from WorkerList.
   */
  static class OtherList extends WorkerList {
  }

  /**
   * The payload travels inside a Results object, whose bytes form the body of an NBEvent carrying
   * the given synopsis, as processStreamPacket receives them.
   */
  static void send(Speculator speculator, String synopsis, byte[] payload) throws Exception {
    Results results = new Results("test", false, false);
    results.setResultPayload(payload);
    speculator.processStreamPacket(new NBEvent(synopsis, results.getBytes()));
  }

  static byte[] serialized(WorkerList list) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(list);
    }
    return bytes.toByteArray();
  }

  /**
   * Worker lists and checkpoints before the first snapshot are dropped; the day-5 snapshot takes a
   * list read from the classes a WorkerList is made of, and none of another class.
   */
  @Test
  void speculatorKeepsOnlyTheWorkerListOfItsSnapshot() throws Exception {
    Speculator speculator = new Speculator();
    WorkerList workers = new WorkerList(3);
    workers.activateWorker(0, 0);
    // This list and the checkpoint arrive before any snapshot exists and, per the javadoc, are
    // dropped.
    send(speculator, "Sync/WorkerInfo", serialized(workers));
    send(speculator, "Async/Checkpoint", ByteBuffer.allocate(14).putInt(12).putInt(0).putInt(2).array());
    // The UpStream packet leads to a snapshot whose day is 5, as asserted below.
    send(speculator, "Sync/UpStream", ByteBuffer.allocate(13).putInt(1).putInt(0).putInt(5).array());
    // getCurrentSnapshot is reached through reflection with setAccessible.
    Method current = Speculator.class.getDeclaredMethod("getCurrentSnapshot");
    current.setAccessible(true);
    Snapshot snapshot = (Snapshot) current.invoke(speculator);
    assertEquals(5, snapshot.getDay());
    send(speculator, "Sync/WorkerInfo", serialized(workers));
    // Once the snapshot exists, a WorkerInfo list is kept, with its one active worker.
    assertEquals(1, snapshot.getWorkerList().activeList.size());
    send(speculator, "Sync/WorkerInfo", serialized(new OtherList()));
    // The OtherList payload leaves the snapshot with no worker list.
    assertNull(snapshot.getWorkerList());
  }

  @Test
  void speculatorGetsACheckpointFromEveryActiveWorkerOnDay5(@TempDir File dir) throws Exception {
    try (Cluster cluster = new Cluster()) {
      List<Cluster.Program> resources = start(cluster, dir, "--days 6");
      // The Resource that prints "Complete!" is the one asserted on as the Speculator below.
      Cluster.Program speculator = await(resources, "Complete!", 60000);
      resources.get(0).await("All finished: Day 6", 20000);
      String out = speculator.output();
      // The phrase must appear three times in the Speculator's output.
      assertEquals(3, out.split("New resource host discovered").length - 1, out);
      // Checkpoints must be requested after day 5 starts; a missing request line gives -1 and
      // fails.
      assertTrue(out.indexOf("Requesting checkpoints") > out.indexOf("Started new day: 5"), out);
      assertTrue(out.contains("Received updated Worker List"), out);
      // One checkpoint per worker of the 4 deployed.
      assertEquals(4, out.split("Got a checkpoint from worker").length - 1, out);
    }
  }

  @Test
  void stoppingAHeartbeatHostRestoresTheWorkersFromTheSnapshot(@TempDir File dir) throws Exception {
    try (Cluster cluster = new Cluster()) {
      // Worker 0 sleeps on day 9 while the dead host is found (11 to 22 s); its report of day 9
      // then comes too late for the Controller, which has gone back to day 5.
      List<Cluster.Program> resources = start(cluster, dir, "--days 11 --delay 0:9:25");
      Cluster.Program speculator = await(resources, "Complete!", 60000);
      await(resources, "sleeps 25.0 s on day 9", 20000);
      // Only the Resources added by start are candidates. The first one not hosting the Speculator
      // is stopped, and break keeps it to one.
      for (Cluster.Program resource : resources.subList(1, 3)) {
        if (!resource.output().contains("Speculator")) {
          resource.stop();
          break;
        }
      }
      // Each await waits for its line in the Speculator's output, allowing 30 s for the death to
      // be noticed and 5 s for each later step.
      speculator.await("has died!", 30000);
      speculator.await("Controller reports suspended state.", 5000);
      speculator.await("(i) All workers have suspended.", 5000);
      speculator.await(" <- Resuming Worker operation.", 5000);
      // The restore sends a checkpoint back to each of the 4 workers.
      assertEquals(4, speculator.output().split("Sending checkpoint to Worker").length - 1);
      Cluster.Program controller = resources.get(0);
      controller.await("All finished: Day 11", 60000);
      String out = controller.output();
      // "All done: Day 6" printed after the resume line shows that the Controller went back and
      // ran day 6 again.
      assertTrue(out.indexOf("All done: Day 6", out.indexOf("(i) Resuming operation.")) > 0, out);
    }
  }
}
