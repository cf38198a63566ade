/*
 * Starts a simulation run from outside and tallies what it reports. main opens a broker
 * connection, subscribes to Sync/Result and publishes a one-byte message on Sync/Bootstrap, which
 * the controller treats as its bootstrap. onEvent decodes each Results payload. A three-byte
 * payload, matching the controller's "END", prints per-worker exposure counts and exits the
 * process; other payloads are decoded as events, and each exposure is counted against its worker
 * ID.
 */
package ds.granules.naadsm.staticsplit;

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
import ds.granules.naadsm.staticsplit.event.EventType;
import ds.granules.naadsm.staticsplit.event.EventTypeFactory;
import ds.granules.naadsm.staticsplit.event.ExposureEvent;
import ds.granules.results.Results;
import ds.granules.results.ResultsFactory;

import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;
import java.util.Random;

public class LoadGenerator implements NBEventListener {

	/**
	 * A random ID is used to obtain this client's service from SessionService.
	 */
	private int entityId;

	private ClientService clientService;

	private String moduleName = "SimpleClient: ";

	private EventProducer producer;
	
	private Profile profile;
	
	private EventConsumer consumer;
	
	Properties props;
	
	String transport = "niotcp";

	/**
	 * Subscribed to by initializeConsumer; the controller writes its "END" payload here.
	 */
	String topic = "Sync/Result";
	/**
	 * Counts are indexed by worker ID: two slots at first, widened in onEvent for a higher ID.
	 */
	int[] exposure;
	/**
	 * Taken at construction, so the elapsed time printed at exit covers the whole run.
	 */
	long startTime = System.currentTimeMillis();
	long endTime;

	/**
	 * main calls this after broker communications are opened.
	 */
	public void initializeConsumer() throws ServiceException{
		profile = clientService.createProfile(1,topic);
		consumer = clientService.createEventConsumer(this);
		consumer.subscribeTo(profile);
	}
	
	public LoadGenerator(Properties props) throws ServiceException {
		Random random = new Random();
		entityId = random.nextInt();
		clientService = SessionService.getClientService(entityId);
		// Cloned so that createEvent can later reopen communications with the same settings.
		this.props = (Properties) props.clone();
		exposure = new int[2];
	}

	/**
	 * Creates a broker communications channel
	 * 
	 * @param props
	 *            the properties for this client
	 * @param transport
	 *            the transport used to create the channel
	 */
	public void initializeBrokerCommunications(Properties props,
			String transport) throws ServiceException {
		clientService.initializeBrokerCommunications(props, transport);
	}

	/**
	 * Closes the broker communications channel
	 */
	public void closeBrokerConnection() throws ServiceException {
		clientService.closeBrokerConnection();
		clientService.terminateServices();
		try {
			// After terminating services the client waits 100 ms; an interruption is only logged.
			Thread.sleep(100);
		} catch (InterruptedException e) {
			System.out
					.println(moduleName
							+ "Problems sleeping while waiting for transfer completion");
		}
	}

	/**
	 * Initializes the event producer
	 */
	public void initializeProducer() throws ServiceException {
		producer = clientService.createEventProducer();
		producer.generateEventIdentifier(true);
		producer.setTemplateId(12345);
		producer.setDisableTimestamp(false);
		producer.setSuppressRedistributionToSource(true);
	}

	/**
	 * Publishes an event to NB
	 */
	public void publishEvent(String publishTopic, byte[] msg)
			throws ServiceException, NBEventException {
		// The event is created and published on the given topic with the producer set up in
		// initializeProducer.
		NBEvent nbEvent = producer.generateEvent(1,
				publishTopic, msg);
		producer.publishEvent(nbEvent);
	}

	/**
	 * Callback to the onEvent method.
	 */
	public void onEvent(NBEvent nbEvent) {
		ResultsFactory resultsFactory = ResultsFactory.getInstance();
		try {
			Results results = resultsFactory.getResults(nbEvent
					.getContentPayload());
			// a three-byte payload is the controller's end message
			if(results.getResultPayload().length == 3){
				// Slots for worker IDs never seen print zero; after printing, the connection is
				// closed and the process exits.
				for(int i=0;i<exposure.length;i++){
					System.out.println("Worker "+i+" had "+exposure[i]+" exposures");
				}
				closeBrokerConnection();
				endTime = System.currentTimeMillis();
				System.out.println("Elapsed Time = "+(endTime-startTime));
				System.exit(0);
			}else{
				// Payloads of any other length are decoded as event types, and only EXPOSURE
				// events are counted.
				EventType event =  EventTypeFactory.createEventType(results.getResultPayload());
				if(event.getType() == EventType.EXPOSURE){
					ExposureEvent exposureEvent = (ExposureEvent)event;
					// The array widens to fit a higher ID: ID 5 against a length of 2 copies it to
					// length 6, with the new slots zeroed.
					if(exposureEvent.getWorkerID() >= exposure.length)
						exposure = Arrays.copyOf(exposure, exposureEvent.getWorkerID() + 1);
					exposure[exposureEvent.getWorkerID()] ++;
				}
					
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (MarshallingException e) {
			e.printStackTrace();
		} catch (ServiceException e) {
			e.printStackTrace();
		}catch (Throwable e) {
			// Any other failure, including an index error from a negative worker ID, is printed
			// and the listener returns for the next event.
			e.printStackTrace();
		}
	}

	/**
	 * Connects to the broker, sets up the producer and publishes one event.
	 */
	public void createEvent(String topic, byte[] message)
			throws ServiceException, NBEventException {
		// Opens the channel with the stored properties and default transport before the producer
		// is built, so createEvent can publish without other setup.
		initializeBrokerCommunications(props, transport);
		initializeProducer();
		publishEvent(topic, message);
	}

	public static void main(String args[]) {
		String hostname = args[0];
		String portnum = args[1];
		String transport = "niotcp"; // default

		Properties props = new Properties();
		props.put("hostname", hostname);
		props.put("portnum", portnum);

		try {
			LoadGenerator client = new LoadGenerator(props);
			client.initializeBrokerCommunications(props, transport);
			client.initializeConsumer();
			// bootstrapProcess never reads the payload, so its single byte only has to be present.
			byte[] nothing = new byte[1];

			client.createEvent("Sync/Bootstrap", nothing);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
