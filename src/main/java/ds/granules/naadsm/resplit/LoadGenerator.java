/*
 * Connects to a broker as a client with a random entity id, subscribes to "Sync/Result", then
 * publishes a one-byte event on "Sync/Bootstrap" to start a run. Each incoming result is decoded:
 * a payload of exactly three bytes ends the run by printing the per-worker exposure counts,
 * closing the connection, printing elapsed milliseconds since construction and exiting, while
 * other payloads decoded as exposure events raise the reporting worker's count. createEvent sets
 * up broker communications and a new producer on every call before publishing.
 */
package ds.granules.naadsm.resplit;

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
import ds.granules.naadsm.resplit.event.EventType;
import ds.granules.naadsm.resplit.event.EventTypeFactory;
import ds.granules.naadsm.resplit.event.ExposureEvent;
import ds.granules.results.Results;
import ds.granules.results.ResultsFactory;

import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;
import java.util.Random;

/**
 * Publishes the bootstrap event and counts the exposure events reported per worker.
 *
 */
public class LoadGenerator implements NBEventListener{

	/**
	 * Random id under which the client service is obtained from SessionService.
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
	 * Topic the consumer subscribes to for results.
	 */
	String topic = "Sync/Result";
	String topic2 = "ASync/Checkpoint";

	/**
	 * Exposure counts indexed by worker id; starts with two slots and grows as higher ids arrive.
	 */
	int[] exposure;
	/**
	 * Set at construction, so the printed elapsed time includes broker setup.
	 */
	long startTime = System.currentTimeMillis(); 
	long endTime;
	
	/**
	 * main calls this after initializeBrokerCommunications, with this object as the listener so
	 * results reach onEvent.
	 */
	public void initializeConsumer() throws ServiceException {

		// Subscribe to a topic using real-time streaming
		profile = clientService.createProfile(1, topic);
		consumer  = clientService.createEventConsumer(this);
		consumer.subscribeTo(profile);
	}
	
	public LoadGenerator(Properties property) throws ServiceException {

		entityId = new Random().nextInt();
		clientService = SessionService.getClientService(entityId);
		// A copy, so createEvent reconnects with the settings given here even if the caller's
		// object later changes.
		props = (Properties)property.clone();
		exposure = new int[2];
	}

	public void initializeBrokerCommunications(Properties props, String commType) 
	throws ServiceException {
		clientService.initializeBrokerCommunications(props, commType);
	}

	/**
	 * Closes the connection and terminates services, then sleeps 100 ms to let transfers finish;
	 * an interrupted sleep is only reported.
	 */
	public void closeBrokerConnection() throws ServiceException {
		clientService.closeBrokerConnection();
		clientService.terminateServices();
		try {
			Thread.sleep(100);
		}catch(InterruptedException e) {
			System.out.println(moduleName+"Problems sleeping while waiting for transfer completion");
		}
	}

	public void initializeProducer()  throws ServiceException {

		producer = clientService.createEventProducer();
		// Enable sequence numbering
		producer.generateEventIdentifier(true);
		// Enable template tagging. 
		producer.setTemplateId(12345);
		// Keep timestamping enabled.
		producer.setDisableTimestamp(false);

		// Flag this producer so that it doesn't republish the events it receives.
		producer.setSuppressRedistributionToSource(true);
	}
	 
	// assumes that initializeProducer is called.  This method creates an NBEvent, sets its topic and its message, and uses the event producer to publish the message
	public void publishEvent(String publishTopic, byte[] msg) throws ServiceException, NBEventException {

		NBEvent nbEvent = producer.generateEvent(1,publishTopic,msg);
		producer.publishEvent(nbEvent);
	}

	public void onEvent(NBEvent nbEvent) { // Called for incoming events
		ResultsFactory resultsFactory = ResultsFactory.getInstance();
		try {

    		Results results = resultsFactory.getResults(nbEvent.getContentPayload());
    		// A three-byte payload is the end-of-run marker and is checked before any attempt to
    		// decode an event type.
    		if (results.getResultPayload().length == 3){
    			for (int i = 0; i < exposure.length; i++){
    				System.out.println("Worker "+i+" had "+exposure[i]+" exposures");
    			}
    			closeBrokerConnection();
    			endTime = System.currentTimeMillis(); //Record the end Time
    			System.out.println("Elapsed Time = "+(endTime - startTime));
    			System.exit(0);
    		}
    		else {
	    		EventType event = EventTypeFactory.createEventType(results.getResultPayload());
	    		if (event.getType() == EventType.EXPOSURE){
	    			ExposureEvent exposureEvent = (ExposureEvent) event;
	    			// Grows the array to workerID+1 slots, new ones starting at zero; an id of 4
	    			// with two slots gives five.
	    			if (exposureEvent.getWorkerID() >= exposure.length)
	    				exposure = Arrays.copyOf(exposure, exposureEvent.getWorkerID()+1);
	    			exposure[exposureEvent.getWorkerID()]++;
	    		}
    		}
    	}
    	catch (IOException e) {
    		e.printStackTrace();
    	}
    	catch (MarshallingException e) {
    		e.printStackTrace();
    	}
        catch (ServiceException e) {
            e.printStackTrace();
        }
    	catch (Throwable e){
    		e.printStackTrace();
    	}
	}
	
	/**
	 * Each call sets up broker communications and a fresh producer from the stored properties
	 * before publishing.
	 */
	public void createEvent(String topic, byte[] message) throws ServiceException, NBEventException {
		
		initializeBrokerCommunications(props, transport);
		initializeProducer(); 
		publishEvent(topic, message);
	}

	/**
	 * Expects host and port as the first two arguments.
	 */
	public static void main(String args[]){

		// Currently provide host:port information via command line.
		String hostname = args[0];
		String portnum  = args[1];

		String transport = "niotcp";
		
		Properties props = new Properties(); //Properties object used to set up connections to broker
		props.put("hostname", hostname);
		props.put("portnum", portnum);
		
		try {
			
			LoadGenerator client = new LoadGenerator(props);
			client.initializeBrokerCommunications(props,transport);
			client.initializeConsumer();
			
			// The bootstrap payload is a single zero byte; its content is not read here.
			byte[] nothing = new byte[1];
			client.createEvent("Sync/Bootstrap",nothing);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

}
