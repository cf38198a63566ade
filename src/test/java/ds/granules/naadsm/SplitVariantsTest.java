/*
 * Runs the NAADSM job variants end to end on a Cluster, with the simulator under stubs/simulator,
 * and checks their Resource output and the files they write. The end-to-end tests deploy a job,
 * start its LoadGenerator, wait for it to exit, and then search the Resource's output for texts in
 * order. Other tests check events, Workers and LoadGenerators in this JVM, or drive one deployed
 * Worker through the broker as a client. That client publishes downstream messages and reads what
 * the Worker publishes upstream and on Sync/Checkpoint.
 */
package ds.granules.naadsm;

import cgl.narada.event.NBEvent;
import cgl.narada.service.client.ClientService;
import cgl.narada.service.client.EventConsumer;
import cgl.narada.service.client.EventProducer;
import cgl.narada.service.client.NBEventListener;
import cgl.narada.service.client.SessionService;

import ds.granules.Cluster;
import ds.granules.naadsm.dynamicsplit.event.EventTypeFactory;
import ds.granules.naadsm.event.RequestOfDestruction;
import ds.granules.operation.MapReduceBase;
import ds.granules.operation.ProcessingException;
import ds.granules.operation.ProgressTracker;
import ds.granules.results.Results;
import ds.granules.results.ResultsFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The base, staticsplit and dynamicsplit jobs with the simulator stand-in, and their Workers' rules. */
class SplitVariantsTest {
  /**
   * An absolute path, so the command still resolves when programs run in a temporary working
   * directory.
   */
  static final String SIMULATOR = new File("stubs/simulator").getAbsolutePath();

  /**
   * Two days and RNG seed 3 for every variant; options carries the variant's extra flags, such as
   * --delay.
   */
  static String command(String variant, String options) {
    return SIMULATOR + "/bin/naadsm --variant " + variant + " --days 2 " + options + " -V 0 --rng-seed 3"
      + " -o naadsm_output_.log -h " + SIMULATOR + "/population.txt " + SIMULATOR + "/parameters.txt";
  }

  /** Deploys the job, starts its LoadGenerator and waits until that prints the end and exits. */
  static void run(Cluster cluster, Cluster.Program resource, File dir, String variant, String... args)
    throws Exception {
    // variant is "" or ends in a dot, so pkg + "Deployer" gives names such as
    // ds.granules.naadsm.staticsplit.Deployer.
    String pkg = "ds.granules.naadsm." + variant;
    cluster.start(dir, pkg + "Deployer", args);
    // The client starts only once the Resource reports the Controller deployed.
    resource.await("Deployed " + pkg + "Controller", 20000);
    Cluster.Program client = cluster.start(dir, pkg + "LoadGenerator", "localhost", cluster.port());
    // The client must exit with code 0 within 60000 ms, printing exactly two zero-exposure lines
    // and an elapsed time.
    assertEquals(0, client.waitFor(60000));
    assertTrue(client.output().matches("(?s)Worker 0 had 0 exposures\nWorker 1 had 0 exposures\nElapsed Time = \\d+\n"),
               client.output());
  }

  /**
   * Each search starts where the previous text was found, so a text that appears only before its
   * predecessor fails.
   */
  static void assertInOrder(String output, String... texts) {
    int at = 0;
    for (String text : texts) {
      at = output.indexOf(text, at);
      assertTrue(at >= 0, "No \"" + text + "\" in order in:\n" + output);
    }
  }

  @Test
  void baseSplitsTheWorkerSlowerThan20sOntoASpareAndRecordsTheLastDay(@TempDir File dir) throws Exception {
    // Closing the Cluster stops every child process and the broker, even when an assertion fails.
    try (Cluster cluster = new Cluster()) {
      Cluster.Program resource = cluster.resource(dir);
      // Arguments after the port go to the Deployer unchanged. The expected log shows worker 0
      // handling 40 herds on day 1, being split, and worker 1 handling 20 herds on day 2.
      run(cluster, resource, dir, "", "localhost", cluster.port(), "3", "10", "0", "0", "10",
          command("base", "--delay 0:1:20.5"));
      assertInOrder(resource.output(), "worker 0 day 1: 40 herds", "SPLIT :0", "Number of new worker: 1",
                    "************ Worker 1 is active!", "worker 1 day 2: 20 herds", "All finished: Day 2");
      // record.txt is read only after the Resource logs that the writer closed, plus a short
      // pause.
      resource.await("Writer Closed!", 5000);
      Thread.sleep(200);
      assertEquals("2", Files.readAllLines(new File(dir, "record.txt").toPath()).get(0));
    }
  }

  @Test
  void staticsplitGivesEachOfFourWorkersItsQuarter(@TempDir File dir) throws Exception {
    try (Cluster cluster = new Cluster()) {
      Cluster.Program resource = cluster.resource(dir);
      // Compared with base, one more leading argument; each of the four workers must log 10 herds
      // on day 1.
      run(cluster, resource, dir, "staticsplit.", "localhost", cluster.port(), "1", "1", "10", "0", "0", "10",
          command("ss", ""));
      for (int worker = 0; worker < 4; worker++) {
        assertTrue(resource.output().contains("worker " + worker + " day 1: 10 herds"), resource.output());
      }
      assertInOrder(resource.output(), "All done: Day 1", "All finished: Day 2");
    }
  }

  @Test
  void dynamicsplitSplitsAfter8sAndWritesExecutionTimesInTheFolderSet(@TempDir File dir) throws Exception {
    try (Cluster cluster = new Cluster()) {
      // The system property sets the folder the dynamicsplit job writes execution_time.txt into,
      // here the test directory.
      Cluster.Program resource = cluster.resource(dir, "-Ddynamicsplit.outputDir=" + dir);
      run(cluster, resource, dir, "dynamicsplit.", "localhost", cluster.port(), "3", "10", "0", "0", "10",
          command("ds", "--delay 0:1:8.5"));
      assertInOrder(resource.output(), "SPLIT :0", "Number of new worker: 1", "Worker 1 is active!",
                    "worker 1 day 2: 20 herds", "All finished: Day 2");
      List<String> times = Files.readAllLines(new File(dir, "execution_time.txt").toPath());
      assertEquals(1, times.size());
      // Exactly one line is written; its first space-separated field must be at least 8500.
      assertTrue(Long.parseLong(times.get(0).split(" ")[0]) >= 8500, times.get(0));
      resource.await("Invoked Termination Condition Reached on Controller.", 5000);
      assertEquals("2", Files.readAllLines(new File(dir, "record.txt").toPath()).get(0));
    }
  }

  @Test
  void dynamicsplitGoesOnWhenTheTimesFolderIsMissing(@TempDir File dir) throws Exception {
    try (Cluster cluster = new Cluster()) {
      // The folder is one that does not exist; both days must still finish.
      Cluster.Program resource = cluster.resource(dir, "-Ddynamicsplit.outputDir=" + new File(dir, "missing"));
      run(cluster, resource, dir, "dynamicsplit.", "localhost", cluster.port(), "3", "10", "0", "0", "10",
          command("ds", ""));
      assertInOrder(resource.output(), "All done: Day 1", "All finished: Day 2");
    }
  }

  /** Infection attempts and destruction requests keep every field through marshalling. */
  @Test
  void eventsKeepEveryField() {
    // Each raw event, of types 10 and 9, must marshal back to the same bytes after the factory
    // parses it.
    for (byte[] event : new byte[][] {bytes(10, 1, 2, 3, 4, 5, 6, 7, 8, 9), bytes(9, 1, 2, 3, 4, 5)}) {
      assertArrayEquals(event, EventTypeFactory.createEventType(event).marshalling());
    }
    byte[] request = bytes(9, 2, 3, 4, 5, 6);
    // A destruction request must survive unmarshalling and marshalling byte for byte.
    assertArrayEquals(request, new RequestOfDestruction().unmarshalling(request).marshalling());
  }

  /**
   * owner is the class that declares the field, which may be a superclass of the object's class,
   * as with MapReduceBase below.
   */
  static Object field(Class<?> owner, Object object, String name) throws Exception {
    Field field = owner.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(object);
  }

  /** A Worker whose program cannot start throws and ends, instead of taking events for no program. */
  @Test
  void dynamicsplitWorkerWhoseProgramCannotStartEnds() throws Exception {
    ds.granules.naadsm.dynamicsplit.Worker worker = new ds.granules.naadsm.dynamicsplit.Worker();
    Properties props = new Properties();
    // Fills in the zone and worker number properties so that only the command path can make
    // execute fail.
    for (String name : new String[] {"Left", "Right", "Upper", "Down", "Worker Number"}) {
      props.put(name, "1");
    }
    props.put("cmdLine", "/nonexistent/naadsm");
    worker.setProcessingDirectives(props);
    // execute must throw ProcessingException and also set MapReduceBase's
    // terminationConditionReached.
    assertThrows(ProcessingException.class, worker::execute);
    assertEquals(true, field(MapReduceBase.class, worker, "terminationConditionReached"));
  }

  /** Every variant's LoadGenerator counts the exposures of a third worker too. */
  @ParameterizedTest
  @ValueSource(strings = {"", "staticsplit.", "dynamicsplit.", "dynamicmerge.", "portionaldynamicmerge.", "resplit."})
  void loadGeneratorCountsTheExposuresOfEveryWorker(String variant) throws Exception {
    // Builds the variant's LoadGenerator by reflection with empty Properties and feeds it one
    // result event directly, with no broker.
    NBEventListener generator = (NBEventListener) Class.forName("ds.granules.naadsm." + variant + "LoadGenerator")
      .getConstructor(Properties.class).newInstance(new Properties());
    Results results = new Results("test", false, false);
    results.setResultPayload(bytes(3, 2, 1, 5, 6, 1, new byte[] {1, 1}));
    generator.onEvent(new NBEvent("Sync/Result", results.getBytes()));
    // The asserted array {0, 0, 1} shows the exposure counted in a third slot, index 2.
    assertArrayEquals(new int[] {0, 0, 1}, (int[]) field(generator.getClass(), generator, "exposure"));
  }

  static byte[] payload(BlockingQueue<NBEvent> queue) throws Exception {
    // Waits up to 20 seconds; null means nothing arrived, which fails the test instead of throwing
    // on the payload.
    NBEvent event = queue.poll(20, TimeUnit.SECONDS);
    assertTrue(event != null, "nothing came");
    return ResultsFactory.getInstance().getResults(event.getContentPayload()).getResultPayload();
  }

  /**
   * Packs each Integer and Float as 4 big-endian bytes and each byte[] as it stands, in argument
   * order. Any other type fails the byte[] cast, and 200 bytes is the largest message it can
   * build.
   */
  static byte[] bytes(Object... fields) {
    ByteBuffer buffer = ByteBuffer.allocate(200);
    for (Object field : fields) {
      if (field instanceof Integer) {
        buffer.putInt((Integer) field);
      } else if (field instanceof Float) {
        buffer.putFloat((Float) field);
      } else {
        buffer.put((byte[]) field);
      }
    }
    // Copies out only the bytes written, so the length is the sum of the field sizes, e.g.
    // bytes(2) is 4 bytes.
    byte[] result = new byte[buffer.position()];
    buffer.flip().get(result);
    return result;
  }

  /**
   * Worker 1 of the base or dynamicsplit variant, with cat as its simulator so that what it sends
   * comes back to it: a Restore activates it on the zone 4..8, the day broadcast's trailer byte
   * decides what it forwards, and each split hands the right half of its zone on.
   */
  @ParameterizedTest
  @ValueSource(strings = {"", "dynamicsplit."})
  void workerForwardsByTheTrailerAndHandsTheRightHalfOnEachSplit(String variant, @TempDir File dir)
    throws Exception {
    // The Worker runs inside the Resource child process, and the test talks to it only through the
    // broker.
    try (Cluster cluster = new Cluster()) {
      Cluster.Program resource = cluster.resource(dir);
      Properties props = new Properties();
      props.put("hostname", "localhost");
      props.put("portnum", cluster.port());
      props.put("cmdLine", "cat");
      MapReduceBase worker;
      if (variant.isEmpty()) {
        // Anonymous subclass with an empty completedSuccessfully, since the test does not follow
        // job completion.
        Deployer deployer = new Deployer(props) {
            public void completedSuccessfully(String job, ProgressTracker tracker) {
            }
          };
        // Worker 1 of 2 with the zone arguments 10, 0, 0, 10, deployed to the Resource before any
        // message is published.
        worker = deployer.initializeWorker(1, 2, 10, 0, 0, 10);
        deployer.deployOperations(new MapReduceBase[] {worker});
      } else {
        ds.granules.naadsm.dynamicsplit.Deployer deployer = new ds.granules.naadsm.dynamicsplit.Deployer(props) {
            public void completedSuccessfully(String job, ProgressTracker tracker) {
            }
          };
        worker = deployer.initializeWorker(1, 2, 10, 0, 0, 10);
        deployer.deployOperations(new MapReduceBase[] {worker});
      }
      resource.await("Deployed ds.granules.naadsm." + variant + "Worker", 20000);

      // Client id 7 subscribes to the two topics the Worker publishes on and routes events into
      // two queues by synopsis.
      ClientService client = SessionService.getClientService(7);
      client.initializeBrokerCommunications(props, "niotcp");
      BlockingQueue<NBEvent> upStream = new LinkedBlockingQueue<NBEvent>();
      BlockingQueue<NBEvent> checkpoints = new LinkedBlockingQueue<NBEvent>();
      EventConsumer consumer = client.createEventConsumer(
        e -> (e.getContentSynopsis().equals("Sync/UpStream") ? upStream : checkpoints).add(e));
      consumer.subscribeTo(client.createProfile(1, "Sync/UpStream"));
      consumer.subscribeTo(client.createProfile(1, "Sync/Checkpoint"));
      EventProducer producer = client.createEventProducer();
      Results results = new Results("test", false, false);
      // Published in this order: the restore and split go to worker 1's own topic, and the rest to
      // the shared DownStream topic. Each message is wrapped in Results.
      String[][] sends = {
        {"Sync/DownStream/1", "restore"}, {"Sync/DownStream", "day"}, {"Sync/DownStream", "other"},
        {"Sync/DownStream/1", "split"}, {"Sync/DownStream", "checkpoint"}, {"Sync/DownStream", "checkpoint"},
        {"Sync/DownStream", "end"}};
      byte[] exposure = bytes(3, 0, 2, 5, 6, 1, new byte[] {1, 1});
      for (String[] send : sends) {
        byte[] message = switch (send[1]) {
          case "restore" -> bytes(13, 1, 3, "abc".getBytes(), 10f, 0f, 4f, 8f);
          case "day" -> bytes(exposure, 0, 0, 3, new byte[] {0});
          case "other" -> bytes(0, 0, 4, new byte[] {2});
          case "split" -> bytes(7, 1, 1, 0f);
          case "checkpoint" -> bytes(12, 1, 2, "xy".getBytes(), new byte[] {1});
          default -> bytes(2, new byte[] {1});
        };
        results.setResultPayload(message);
        producer.publishEvent(producer.generateEvent(1, send[0], results.getBytes()));
      }
      // Upstream replies, in order: the restore without its four floats, the day exposure with the
      // 0 after it turned into 1 and no trailer byte, the split with its float set to 6, and the
      // end message without its byte. The "other" broadcast produces no upstream event in between.
      assertArrayEquals(bytes(13, 1, 3, "abc".getBytes()), payload(upStream));
      assertArrayEquals(bytes(exposure, 0, 1, 3), payload(upStream));
      assertArrayEquals(bytes(7, 1, 1, 6f), payload(upStream));
      // Each checkpoint comes back with its trailer byte replaced by four floats: 10, 0, 6, 8 the
      // first time and 10, 0, 5, 6 the second.
      assertArrayEquals(bytes(12, 1, 2, "xy".getBytes(), 10f, 0f, 6f, 8f), payload(checkpoints));
      assertArrayEquals(bytes(12, 1, 2, "xy".getBytes(), 10f, 0f, 5f, 6f), payload(checkpoints));
      assertArrayEquals(bytes(2), payload(upStream));
      // The Resource's log shows the restore activated worker 1.
      assertTrue(resource.output().contains("************ Worker 1 is active!"));
      client.closeBrokerConnection();
    }
  }
}
