/*
 * Connects to a broker as a command-line publisher for the checksum sample and sends a requested
 * number of random messages to "WorkerStreams/Checksum" for ChecksumMap instances to verify. Each
 * message is the SHA-1 digest of an 8192-byte payload followed by that payload. Broker
 * communications must be initialized before initializeProducer, and the producer must exist before
 * publishEvent.
 */
package ds.granules.samples.checksum;

import cgl.narada.event.NBEvent;
import cgl.narada.event.NBEventException;
import cgl.narada.service.ServiceException;
import cgl.narada.service.client.ClientService;
import cgl.narada.service.client.EventProducer;
import cgl.narada.service.client.SessionService;

import ds.granules.util.Checksum;

import java.util.Properties;
import java.util.Random;

public class Client {
  /**
   * Field initializers run before the constructor body, so the session is created from this random
   * id during construction.
   */
  private int entityId = new Random().nextInt();
  private ClientService clientService = SessionService.getClientService(entityId);
  private EventProducer producer;

  public Client() throws ServiceException {
  }

  public void initializeBrokerCommunications(Properties props,
                                             String commType)
	  throws ServiceException {
    clientService.initializeBrokerCommunications(props, commType);
  }

  public void closeBrokerConnection() throws ServiceException {
    clientService.closeBrokerConnection();
    clientService.terminateServices();

    try {
      // Short pause after shutdown; an interrupt is only printed.
      Thread.sleep(100);
    }
    catch (InterruptedException e) {
      e.printStackTrace();
    }
  }
  
  public void initializeProducer() throws ServiceException {
    producer = clientService.createEventProducer();
    producer.generateEventIdentifier(true);
    producer.setTemplateId(12345);
    producer.setDisableTimestamp(false);
    // Events get identifiers and timestamps, and the broker is asked not to send them back to this
    // client.
    producer.setSuppressRedistributionToSource(true);
  }
  
  public void publishEvent(byte[] transferBytes) throws ServiceException,
    NBEventException {
    NBEvent nbEvent = producer.generateEvent(1,
											 "WorkerStreams/Checksum",
											 transferBytes);
    producer.publishEvent(nbEvent);
  }
  
  public static void main( String args[]) throws Exception {
	if (args.length < 3) {
      String name = "ds.granules.samples.checksum.Client";
      String usage = "Usage: " + name + " <hostname> <port> <# messages>";
      System.out.println(usage);
      System.exit(1);
    }
	
	// Initialize the client
	Properties props = new Properties();
    props.put("hostname", args[0]);
    props.put("portnum", args[1]);
	// A count of 0 sends nothing and just closes the connection.
	int numMessages = Integer.parseInt(args[2]);

	Client client = new Client();
    client.initializeBrokerCommunications(props, "niotcp");
    client.initializeProducer();
	  
	// Initialize checksum utility
	Checksum SHA1 = new Checksum("SHA1");
	  
	// Generate numMessages messages and send them
	Random randomGenerator = new Random(System.nanoTime());
	for (int i = 0; i < numMessages; ++i) {
	  // Generate random 8KB payload
	  int payloadSize = 8192;
	  byte[] payload = new byte[payloadSize];
	  randomGenerator.nextBytes(payload);
	  
	  // Compute and prepend checksum of payload
	  byte[] checksum = SHA1.hash(payload);
	  // Digest first and payload after: a 20-byte SHA-1 digest plus 8192 bytes gives 8212 bytes,
	  // matching the 20-byte split in ChecksumMap.
	  byte[] message = new byte[checksum.length + payload.length];
	  System.arraycopy(checksum, 0, message, 0, checksum.length);
	  System.arraycopy(payload, 0, message, checksum.length, payload.length);  
	  
	  // Print checksum in hex
	  System.out.println(SHA1.hashToHexString(checksum));

	  // Send message to checksum operation via broker
	  client.publishEvent(message);
	}
	  
	// Close connection to broker
	client.closeBrokerConnection();
  }
}
