/*
 * Checks how a BrokerServer fans out events by topic. Three clients connect to a broker on an
 * ephemeral port and subscribe to topic "T", and one of them publishes. The test then compares
 * what each client received, including what happens when redistribution to the publishing client
 * is switched on and off.
 */
package cgl.narada.broker;

import cgl.narada.event.NBEvent;
import cgl.narada.service.client.ClientService;
import cgl.narada.service.client.EventProducer;
import cgl.narada.service.client.SessionService;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;

class BrokerServerTest {

  /**
   * Connects to the port the broker actually bound, subscribes to "T", and appends each event's
   * payload as a string to received; the callers pass CopyOnWriteArrayList so that appends and the
   * test's reads can overlap.
   */
  private static ClientService connect(BrokerServer broker, List<String> received)
    throws Exception {
    Properties props = new Properties();
    props.put("hostname", "localhost");
    props.put("portnum", String.valueOf(broker.getPort()));
    ClientService client = SessionService.getClientService(0);
    client.initializeBrokerCommunications(props, "niotcp");
    client.initializeBrokerCommunications(props, "niotcp");
    client.createEventConsumer((NBEvent e) -> received.add(new String(e.getContentPayload())))
      .subscribeTo(client.createProfile(1, "T"));
    return client;
  }

  @Test
  void everySubscriberGetsEachEventButASuppressingSourceDoesNot() throws Exception {
    // Port 0 is passed in, and connect reads the real port back through getPort.
    BrokerServer broker = new BrokerServer(0);
    try {
      List<String> a = new CopyOnWriteArrayList<String>();
      List<String> b = new CopyOnWriteArrayList<String>();
      List<String> c = new CopyOnWriteArrayList<String>();
      ClientService source = connect(broker, a);
      connect(broker, b);
      connect(broker, c);
      // Gives the three subscriptions time to take effect before publishing, so early events are
      // not missed.
      Thread.sleep(200);
      EventProducer producer = source.createEventProducer();
      // While suppression is on, the 100 events on "T" reach b and c but not the source a. The
      // "other" event matches no subscription, and "own", published after suppression is off,
      // reaches all three clients.
      producer.setSuppressRedistributionToSource(true);
      for (int i = 0; i < 100; i++) {
        producer.publishEvent(producer.generateEvent(1, "T", ("" + i).getBytes()));
      }
      producer.publishEvent(producer.generateEvent(1, "other", "x".getBytes()));
      producer.setSuppressRedistributionToSource(false);
      producer.publishEvent(producer.generateEvent(1, "T", "own".getBytes()));
      Thread.sleep(500);
      // Worked through: a holds only "own", and b holds 100 + 1 = 101 entries equal to c's. "0" is
      // first and "99" is at index 99, so publish order is kept.
      assertEquals(List.of("own"), a);
      assertEquals(101, b.size());
      assertEquals(b, c);
      assertEquals("99", b.get(99));
      assertEquals("0", b.get(0));
    } finally {
      // Stopping the broker in finally frees its port even when an assertion fails.
      broker.stop();
    }
  }
}
