/*
 * Stand-in for a broker client that publishes one event from the command line (stubs/broker):
 * publishes the text (empty when left out) on the topic and exits.
 * Usage: java cgl.narada.broker.Publish <broker host> <broker port> <topic> [text]
 */
package cgl.narada.broker;

import cgl.narada.service.client.ClientService;
import cgl.narada.service.client.EventProducer;
import cgl.narada.service.client.SessionService;

import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class Publish {
  public static void main(String[] args) throws Exception {
    if (args.length < 3) {
      System.out.println("Usage: cgl.narada.broker.Publish <broker host> <broker port> <topic> [text]");
      System.exit(1);
    }
    Properties props = new Properties();
    props.put("hostname", args[0]);
    props.put("portnum", args[1]);
    ClientService clientService = SessionService.getClientService(0);
    clientService.initializeBrokerCommunications(props, "niotcp");
    EventProducer producer = clientService.createEventProducer();
    byte[] text = (args.length > 3 ? args[3] : "").getBytes(StandardCharsets.UTF_8);
    producer.publishEvent(producer.generateEvent(1, args[2], text));
    System.out.println("Published on " + args[2]);
    System.exit(0);
  }
}
