package ds.granules.naadsm.dynamicmerge;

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
import ds.granules.naadsm.dynamicmerge.event.EventType;
import ds.granules.naadsm.dynamicmerge.event.EventTypeFactory;
import ds.granules.naadsm.dynamicmerge.event.ExposureEvent;
import ds.granules.results.Results;
import ds.granules.results.ResultsFactory;

import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;
import java.util.Random;

/**
 * Publishes one bootstrap event, counts the exposure events that arrive on the result topic for
 * each worker, and prints the counts and the elapsed time when the end marker arrives.
 */
public class LoadGenerator implements NBEventListener{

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
    
    //variables for measurement
    int[] exposure;
    /**
     * Set when the object is constructed, so the elapsed time includes broker setup.
     */
    long startTime = System.currentTimeMillis();
    long endTime;
    public void initializeConsumer() throws ServiceException{
        profile = clientService.createProfile(1, topic);
        consumer = clientService.createEventConsumer(this);
        consumer.subscribeTo(profile);
    }



    public LoadGenerator(Properties property) throws ServiceException {
        entityId = new Random().nextInt();
        clientService = SessionService.getClientService(entityId);
        props = (Properties) property.clone();
        // Holds counts for workers 0 and 1 at first; onEvent grows it for higher worker IDs.
        exposure = new int[2];
    }

    public void initializeBrokerCommunications(Properties props, String commType) throws ServiceException {
        clientService.initializeBrokerCommunications(props, commType);
    }

    public void closeBrokerConnection() throws ServiceException {
        clientService.closeBrokerConnection();
        clientService.terminateServices();
        try {
            // A short pause after closing gives pending transfers time to finish.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            System.out.println(moduleName + "Problems sleeping while waiting for transfer completion");
        }
    }

    public void initializeProducer() throws ServiceException {
        producer = clientService.createEventProducer();
        /**
         * This allows the producer to generate a unique EventId for
         * this event. A true value tells the producer to generate
         * the Event identifier. If this is not required, a false value
         * could be passed.
         */
        producer.generateEventIdentifier (true);

	/**
	 * This allows the producer to set a template Id. This can be used
	 * to group events into a module.
	 */
	producer.setTemplateId (12345);

	/**
	 * This value is set to false by default and is used to
	 * specify whether the event should contain the creation
	 * time stamp. A value of false means a time stamp is
	 * added to the event.
	 */
	producer.setDisableTimestamp (false);

	/**
	 * This is used to indicate whether the published event
	 * should be re distributed to the source from which
	 * it was originally published. In case of a redistribution,
	 * this event will be delivered to the publisher as well if
	 * the profiles match.
	 */
	producer.setSuppressRedistributionToSource (true);
    }

    public void publishEvent(String publishTopic, byte[] msg) throws ServiceException, NBEventException{
        NBEvent nbEvent = producer.generateEvent(1, publishTopic, msg);
        producer.publishEvent(nbEvent);
    }
    /* (non-Javadoc)
     * @see cgl.narada.service.client.NBEventListener#onEvent(cgl.narada.event.NBEvent)
     */
    public void onEvent(NBEvent nbEvent) {
        
        ResultsFactory resultsFactory = ResultsFactory.getInstance();
        try {
            Results results = resultsFactory.getResults(nbEvent.getContentPayload());
            // a payload of length 3 marks the end of the run
            if(results.getResultPayload().length==3) {
            	for (int i=0;i<exposure.length;++i){
            		System.out.println("Worker "+i+" had "+exposure[i]+" exposures");
            	}
            	closeBrokerConnection();
            	endTime = System.currentTimeMillis();
            	System.out.println("Elapsed Time = " + (endTime-startTime));
            	// Ends the process right after the results are printed.
            	System.exit(0);
            }
            else{
            EventType event = EventTypeFactory.createEventType(results.getResultPayload());
            if (event.getType() == EventType.EXPOSURE){
            	ExposureEvent e = (ExposureEvent)event;
            	if (e.getWorkerID() >= exposure.length) exposure = Arrays.copyOf(exposure, e.getWorkerID() + 1);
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
    
    
    public void createEvent(String topic, byte[] message) throws ServiceException, NBEventException {
    	// Each call sets up broker communications and a new producer before publishing.
    	initializeBrokerCommunications(props,transport);
        initializeProducer();
        publishEvent(topic,message);
    }
    public static void main(String[] args) {
    	String hostname = args[0];
        String portnum = args[1];
        String transport = "niotcp";
        Properties props = new Properties ();
        props.put ("hostname", hostname);
        props.put ("portnum", portnum);
    	try{
    		LoadGenerator client = new LoadGenerator(props);
    		client.initializeBrokerCommunications(props,transport);
    		
    		// The consumer subscribes before the bootstrap event goes out, so results sent right
    		// after the start are received.
    		client.initializeConsumer();

            // The payload is a single byte. It goes to the bootstrap topic that the Controller's
            // dataset listens on.
            byte[] nothing = new byte[1];
    		client.createEvent("Sync/Bootstrap", nothing);
            
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	
    }
}
