/*
 * Drives one run from the client side. main connects to a broker at the host and port given as the
 * first two arguments, subscribes to "Sync/Result" through initializeConsumer, and then publishes
 * a one-byte bootstrap event on "Sync/Bootstrap" through createEvent. Each result then arrives in
 * onEvent, which counts exposure events per worker ID in a growing array. When a result whose
 * payload is exactly three bytes long arrives, onEvent prints the counts and the time since
 * construction, closes the broker connection and ends the JVM.
 */
package ds.granules.naadsm;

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
import ds.granules.naadsm.event.EventType;
import ds.granules.naadsm.event.EventTypeFactory;
import ds.granules.naadsm.event.ExposureEvent;
import ds.granules.results.Results;
import ds.granules.results.ResultsFactory;

import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;
import java.util.Random;

/**
 * Registered as the event listener in initializeConsumer, so the client service calls onEvent for
 * events matching the subscribed profile.
 */
public class LoadGenerator implements NBEventListener {

    private int entityId;

    private ClientService clientService;

    private String moduleName = "SimpleClient: ";

    private EventProducer producer;

    private Profile profile;

    private EventConsumer consumer;

    /**
     * Private copy of the constructor's properties, reused by createEvent when it sets up broker
     * communications again.
     */
    Properties props;

    String transport = "niotcp";

    String topic = "Sync/Result";

    int[] exposure;
    /**
     * Set when the object is built, so the printed elapsed time also covers broker setup and the
     * bootstrap publish.
     */
    long startTime = System.currentTimeMillis();
    long endTime;

    /**
     * main calls this after initializeBrokerCommunications and before createEvent, so the
     * subscription exists before the bootstrap event goes out.
     */
    public void initializeConsumer() throws ServiceException {
        // create the profile for the result topic
        profile = clientService.createProfile(1, topic);

        /// this is where we actually create the consumer
        consumer = clientService.createEventConsumer(this);

        consumer.subscribeTo(profile);
    }

    public LoadGenerator(Properties property) throws ServiceException {

        // Random entity ID for this client session; it is passed to SessionService to obtain the
        // client service.
        entityId = new Random().nextInt();

        // clientService is our interface to initialize and configure the broker connections
        clientService = SessionService.getClientService(entityId);

        props = (Properties) property.clone();
        // Counts workers 0 and 1 from the start; onEvent widens it for a higher worker ID.
        exposure = new int[2];

    }


    public void initializeBrokerCommunications(Properties props, String commType)
        throws ServiceException {
        clientService.initializeBrokerCommunications(props, commType);
    }


    /**
     * Closes the connection, terminates the services and then pauses 100 ms; an interrupt during
     * the pause is only logged.
     */
    public void closeBrokerConnection() throws ServiceException {

        clientService.closeBrokerConnection();
        clientService.terminateServices();

        /// waiting to see transfer has completed
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            System.out.println(moduleName +
                "Problems sleeping while waiting for transfer completion");
        }
    }


    /**
     * Must run before publishEvent, which uses the producer field and would fail on a null
     * producer.
     */
    public void initializeProducer() throws ServiceException {
        // fetch the EventProducer from the clientService
        producer = clientService.createEventProducer();

        // this enables the broker generating the event identifier for us
        producer.generateEventIdentifier(true);

        // setting the templateId. it can be used to determine the contents of the payload.
        producer.setTemplateId(12345);

        // this means we enable the timestamp setting
        producer.setDisableTimestamp(false);

        /// do not redistribute our own events back to us
        producer.setSuppressRedistributionToSource(true);

    }


    public void publishEvent(String publishTopic, byte[] msg)
        throws ServiceException, NBEventException {

        // generate an event [with the event identifier generated automatically]
        NBEvent nbEvent = producer.generateEvent(1, publishTopic, msg);

        // now we publish to the broker
        producer.publishEvent(nbEvent);
    }


    /**
     * Any failure, including a Throwable, is printed and swallowed, so no exception escapes back
     * to the client service.
     */
    public void onEvent(NBEvent nbEvent) {
        String synopsis = (String) nbEvent.getContentSynopsis();
        ResultsFactory resultsFactory = ResultsFactory.getInstance();

        try {
            Results results = resultsFactory.getResults(nbEvent.getContentPayload());
            // A three-byte result payload is the end-of-run signal; every other payload is parsed
            // as an event type.
            if (results.getResultPayload().length == 3) {
                for (int i = 0; i < exposure.length; i++) {
                    System.out.println("Worker " + i + " had " + exposure[i] + " exposures");
                }
                closeBrokerConnection();
                endTime = System.currentTimeMillis();
                System.out.println("Elapsed Time = " + (endTime-startTime));
                // Exits the whole JVM, so nothing after this line runs.
                System.exit(0);
            } else {
                EventType event = EventTypeFactory.createEventType(results.getResultPayload());

                if (event.getType() == EventType.EXPOSURE) {
                    ExposureEvent exposureEvent = (ExposureEvent) event;
                    // Example: the array has length 2 and worker 4 reports; copyOf gives length 5,
                    // with slots 2 to 4 starting at zero before slot 4 is incremented.
                    if (exposureEvent.getWorkerID() >= exposure.length)
                        exposure = Arrays.copyOf(exposure, exposureEvent.getWorkerID() + 1);
                    exposure[exposureEvent.getWorkerID()]++;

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

    /**
     * Runs broker setup, producer creation and publishing in that order on every call.
     */
    public void createEvent(String topic, byte[] message)
        throws ServiceException, NBEventException {
        initializeBrokerCommunications(props, transport);
        initializeProducer();
        publishEvent(topic, message);
    }


    /**
     * With fewer than two arguments, args[0] or args[1] throws before the try block is reached.
     */
    public static void main(String[] args) {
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
            // The bootstrap payload is a single zero byte.
            byte[] b = new byte[1];
            //send initial event
            client.createEvent("Sync/Bootstrap", b);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
