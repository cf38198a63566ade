/*
 * Runs operations end to end in one JVM: a broker on a free port, one Resource connected to it,
 * and a Deployer that deploys MapReduceBase instances through it. Tests publish byte events to
 * topics through a client producer, and the operations append what they saw to the shared events
 * list, which each test clears first. The broker, props and producer are set up once in start and
 * shared by all tests, and each test uses its own topic.
 */
package ds.granules.operation;

import cgl.narada.broker.BrokerServer;
import cgl.narada.service.client.ClientService;
import cgl.narada.service.client.EventProducer;
import cgl.narada.service.client.SessionService;

import ds.granules.dataset.DatasetFactory;
import ds.granules.dataset.StreamingAccess;
import ds.granules.exception.DeploymentException;
import ds.granules.scheduler.Resource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The framework runtime with the broker, one Resource and a deployer in this JVM. */
class RuntimeTest {
  /**
   * A CopyOnWriteArrayList because operations append from runtime threads while the test thread
   * reads and compares it.
   */
  static final List<String> events = new CopyOnWriteArrayList<String>();
  static BrokerServer broker;
  /**
   * The broker address used by the producer client and by every Deployer; filled in by start.
   */
  static Properties props = new Properties();
  static EventProducer producer;

  /** Drains its input; the first execute sleeps, so input arrives while it runs. */
  static class Drainer extends MapReduceBase {
    /**
     * Set by initialize and written into each recorded event, so a test can see that initialize
     * ran before execute.
     */
    boolean initialized;
    /**
     * Counts execute calls; the first call sleeps so that later input lands while it is still
     * running.
     */
    int executions;

    Drainer() {
      // Makes the runtime call initialize before any execute.
      setInitializationNeeded(true);
      setAsExecuteWhenDataAvailable();
    }

    public void initialize(Properties directives) {
      initialized = true;
      // Tells the runtime initialization is done; without it the tests expecting 'true' in each
      // event could not pass.
      setInitializationComplete();
    }

    public void execute() {
      executions++;
      try {
        StreamingAccess input = (StreamingAccess) getDatasetCollection().getDataset("in");
        // Drains until the stream is empty, so one execute can record several events, as b and c
        // in the first test.
        while (input.isDataAvailable()) {
          events.add(getProcessingDirectives().getProperty("name") + " " + initialized + " "
                     + executions + " " + new String(input.getStreamingData().getContentPayload()));
        }
        // Only the first run sleeps, giving the test 500 ms to publish while execute is busy.
        if (executions == 1) {
          Thread.sleep(500);
        }
      } catch (Exception e) {
        // execute declares no checked exceptions, so they are wrapped.
        throw new IllegalStateException(e);
      }
    }
  }

  /**
   * Records one event per execute; the second test expects exactly one call per instance.
   */
  static class Once extends MapReduceBase {
    public void execute() {
      events.add("once");
    }
  }

  /**
   * Counts completedSuccessfully callbacks so a test can check a job is reported complete exactly
   * once.
   */
  static class Deployer extends InstanceDeployer {
    final AtomicInteger completed = new AtomicInteger();

    Deployer() throws Exception {
      // Connects with the shared props, so start must have run first.
      initialize(props);
    }

    public void completedSuccessfully(String jobIdentifier, ProgressTracker tracker) {
      completed.incrementAndGet();
    }
  }

  /**
   * Builds a Drainer whose 'in' dataset reads the given topic; the name directive prefixes every
   * event it records.
   */
  static Drainer drainer(String name, String topic) throws Exception {
    Drainer drainer = new Drainer();
    Properties directives = new Properties();
    directives.put("name", name);
    drainer.setProcessingDirectives(directives);
    StreamingAccess input = DatasetFactory.getInstance().createStreamingDataset("in", "input");
    input.addInputStream(topic, 1);
    drainer.getDatasetCollection().addDataset(input);
    return drainer;
  }

  static void publish(String topic, String text) throws Exception {
    producer.publishEvent(producer.generateEvent(1, topic, text.getBytes()));
  }

  /**
   * Polls up to 100 times at 50 ms, about 5 s, and returns without failing; the assertion that
   * follows reports any shortfall.
   */
  static void awaitEvents(int count) throws InterruptedException {
    for (int i = 0; i < 100 && events.size() < count; i++) {
      Thread.sleep(50);
    }
  }

  @BeforeAll
  static void start() throws Exception {
    // Port 0 lets the system pick a free port, read back with getPort.
    broker = new BrokerServer(0);
    props.put("hostname", "localhost");
    props.put("portnum", String.valueOf(broker.getPort()));
    ClientService client = SessionService.getClientService(1);
    client.initializeBrokerCommunications(props, "niotcp");
    producer = client.createEventProducer();
    // The single Resource on this broker that runs the deployed operations in this JVM.
    new Resource("localhost", String.valueOf(broker.getPort()));
  }

  @AfterAll
  static void stop() throws Exception {
    broker.stop();
  }

  @Test
  void inputArrivingDuringExecuteIsDrainedByAnotherExecuteAfterInitialize() throws Exception {
    events.clear();
    new Deployer().deployOperations(new MapReduceBase[] {drainer("d", "RuntimeTest/drain")});
    publish("RuntimeTest/drain", "a");
    // The pause lets the first execute take a and start its sleep; b and c arrive during it and
    // are drained together by execution 2.
    Thread.sleep(200);
    publish("RuntimeTest/drain", "b");
    publish("RuntimeTest/drain", "c");
    awaitEvents(3);
    assertEquals(List.of("d true 1 a", "d true 2 b", "d true 2 c"), events);
  }

  @Test
  void aJobOfRunOnceOperationsCompletesOnce() throws Exception {
    events.clear();
    Deployer deployer = new Deployer();
    ProgressTracker tracker = deployer.deployOperations(new MapReduceBase[] {new Once(), new Once()});
    // Waits up to about 5 s for completion; the extra 300 ms then gives a second, unwanted
    // completion callback time to show up.
    for (int i = 0; i < 100 && !tracker.isComplete(); i++) {
      Thread.sleep(50);
    }
    Thread.sleep(300);
    assertTrue(tracker.isComplete());
    assertEquals(1, deployer.completed.get());
    assertEquals(List.of("once", "once"), events);
    assertTrue(deployer.getStatus().contains(tracker.getIdentifier() + ": 2 deployed, 0 running, 2 complete"));
  }

  @Test
  void aKilledOperationStopsExecuting() throws Exception {
    events.clear();
    Deployer deployer = new Deployer();
    ProgressTracker tracker =
      deployer.deployOperations(new MapReduceBase[] {drainer("k", "RuntimeTest/kill")});
    publish("RuntimeTest/kill", "a");
    awaitEvents(1);
    deployer.killJob(tracker.getIdentifier());
    // After the kill and a pause, b must not be recorded, so the list still holds only a.
    Thread.sleep(800);
    publish("RuntimeTest/kill", "b");
    Thread.sleep(300);
    assertEquals(List.of("k true 1 a"), events);
  }

  @Test
  void deployingWithoutAResourceFails() throws Exception {
    // A second broker with no Resource attached; deploying through it must throw
    // DeploymentException.
    BrokerServer empty = new BrokerServer(0);
    try {
      Properties other = new Properties();
      other.put("hostname", "localhost");
      other.put("portnum", String.valueOf(empty.getPort()));
      InstanceDeployer deployer = new InstanceDeployer();
      deployer.initialize(other);
      assertThrows(DeploymentException.class,
                   () -> deployer.deployOperations(new MapReduceBase[] {new Once()}));
    } finally {
      empty.stop();
    }
  }
}
