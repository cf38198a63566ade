/*
 * Runs a driver client that connects to a message broker, subscribes to "Sync/Result" and
 * publishes a one-byte bootstrap event on "Sync/Bootstrap". It then tallies exposure events per
 * worker id from incoming results. A result whose payload is exactly three bytes ends the run: it
 * prints the tallies and the time since construction, closes the broker connection and exits. main
 * needs this order: broker communications, then the consumer, then createEvent, which sets up
 * communications and a producer again before publishing.
 */
package ds.granules.naadsm.portionaldynamicmerge;

import cgl.narada.event.NBEvent;
import cgl.narada.event.NBEventException;
import cgl.narada.matching.Profile;
import cgl.narada.service.ServiceException;
import cgl.narada.service.client.ClientService;
import cgl.narada.service.client.EventConsumer;
import cgl.narada.service.client.EventProducer;
import cgl.narada.service.client.NBEventListener;
import cgl.narada.service.client.SessionService;

import ds.granules.exception.MarshallingException;
import ds.granules.naadsm.portionaldynamicmerge.event.EventType;
import ds.granules.naadsm.portionaldynamicmerge.event.EventTypeFactory;
import ds.granules.naadsm.portionaldynamicmerge.event.ExposureEvent;
import ds.granules.results.Results;
import ds.granules.results.ResultsFactory;

import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;
import java.util.Random;

public class LoadGenerator implements NBEventListener {
	private int entityId;
	private ClientService clientService;

	private String moduleName = "SimpleClient: ";
	private EventProducer producer;
	private Profile profile;
	private EventConsumer consumer;

	Properties props;
	String transport = "niotcp";
	String topic = "Sync/Result";
	String topic2 = "ASync/Checkpoint";
	int exposure[];
	/**
	 * Set when the object is built, so the elapsed time printed at termination runs from
	 * construction to the end signal.
	 */
	long startTime = System.currentTimeMillis();
	long endTime;

	// For subscribing to the relevant topics
	public void initializeConsumer() throws ServiceException {
		// The consumer is created with this object as its listener, so every event matching the
		// profile arrives in onEvent.
		profile = clientService.createProfile(1, topic);
		consumer = clientService.createEventConsumer(this);
		consumer.subscribeTo(profile);
	}

	public LoadGenerator(Properties property) throws ServiceException {
		// Random id passed to the session service to get this client's service; any int value,
		// negative included, can be drawn.
		this.entityId = (new Random()).nextInt();
		clientService = SessionService.getClientService(this.entityId);
		// Hashtable.clone is shallow but gives a separate table, so later puts on the caller's
		// Properties do not reach this client.
		props = (Properties) property.clone();
		// Sized for worker ids 0 and 1 at first; onEvent grows it for a larger worker id.
		exposure = new int[2];
	}

	public void initializeBrokerCommunications(Properties props,
			String commType) throws ServiceException {
		clientService.initializeBrokerCommunications(props, commType);
	}

	public void closeBrokerConnection() throws ServiceException {
		// Connection is closed before services are terminated; the short sleep that follows gives
		// pending transfers time, and an interrupt during it is only logged.
		clientService.closeBrokerConnection();
		clientService.terminateServices();

		try {
			Thread.sleep(100);
		} catch (InterruptedException ie) {
			System.out.println(moduleName
					+ "Problems sleeping while waiting for transfer completion");
		}
	}

	// defines the various features of the produced events
	public void initializeProducer() throws ServiceException {
		producer = clientService.createEventProducer();
		// Events get generated identifiers and timestamps, and the broker is asked not to send
		// them back to this client.
		producer.generateEventIdentifier(true);
		producer.setTemplateId(12345);
		producer.setDisableTimestamp(false);
		producer.setSuppressRedistributionToSource(true);
	}

	public void publishEvent(String publishTopic, byte[] msg)
			throws ServiceException, NBEventException {
		NBEvent nbEvent = producer.generateEvent(1, publishTopic, msg);
		producer.publishEvent(nbEvent);

	}
	// Call back function for processing the Message received from the brokers
	public void onEvent(NBEvent nbEvent) {
		ResultsFactory resultsFactory = ResultsFactory.getInstance();
		try {
			Results results = resultsFactory
					.getResults(nbEvent.getContentPayload());
			byte[] resultPayload = results.getResultPayload();

			// Hardcode special payload as termination signal
			if (resultPayload.length == 3) {
				for (int i = 0; i < exposure.length; i++) {
					System.out.println("Worker " + i + " had " + exposure[i]
							+ " exposures");
				}
				closeBrokerConnection();
				endTime = System.currentTimeMillis();
				System.out.println("Elapsed Time = " + (endTime - startTime));
				// Ends the JVM, so no later event is counted after the tallies are printed.
				System.exit(0);

			} else {
				EventType event = EventTypeFactory.createEventType(resultPayload);
				if (event.getType() == EventType.EXPOSURE) {
					ExposureEvent e = (ExposureEvent) event;
					// Grows the tally array to fit the id while keeping existing counts; for
					// example, length 2 and worker id 4 gives a copy of length 5 with slots 2 to 4
					// at zero.
					if (e.getWorkerID() >= exposure.length)
						exposure = Arrays.copyOf(exposure, e.getWorkerID() + 1);
					exposure[e.getWorkerID()]++;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (MarshallingException e) {
			e.printStackTrace();
		} catch (ServiceException e) {
			e.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	// Connects, sets up the producer and publishes an event
	public void createEvent(String topic, byte[] message)
			throws ServiceException, NBEventException {
		// Each call sets up broker communications and a new producer before publishing.
		initializeBrokerCommunications(props, transport);
		initializeProducer();
		publishEvent(topic, message);
	}

	public static void main(String[] args) {
		// Expects the broker host as the first argument and the port as the second; fewer
		// arguments throw before the try block.
		String hostname = args[0];
		String portnum = args[1];
		String transport = "niotcp";
		Properties props = new Properties();
		props.put("hostname", hostname);
		props.put("portnum", portnum);
		try {
			LoadGenerator client = new LoadGenerator(props);
			client.initializeBrokerCommunications(props, transport);
			client.initializeConsumer();

			// bootstrap
			byte[] nothing = new byte[1];
			// One zero byte is sent on the bootstrap topic.
			client.createEvent("Sync/Bootstrap", nothing);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
