/*
 * Drives a dynamic-split run from outside. main connects to a broker at the host and port given as
 * its two arguments, subscribes to the result topic, and then publishes a one-byte bootstrap
 * message. onEvent tallies exposure events per worker ID as results arrive. When a result with a
 * three-byte payload arrives, it prints the counts and the time elapsed since construction, then
 * ends the process. main subscribes before it publishes, so the listener is already in place when
 * results start to flow.
 */
package ds.granules.naadsm.dynamicsplit;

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
import ds.granules.naadsm.dynamicsplit.event.EventType;
import ds.granules.naadsm.dynamicsplit.event.EventTypeFactory;
import ds.granules.naadsm.dynamicsplit.event.ExposureEvent;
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
  /**
   * Exposure counts indexed by worker ID. The length starts at 2 and is only ever grown, so it
   * stays one more than the highest ID seen, or 2 if no ID above 1 has arrived.
   */
  int[] exposure;
  /**
   * Taken when the instance is built, so the printed elapsed time also covers broker setup and the
   * bootstrap publish.
   */
  long startTime = System.currentTimeMillis();
  long endTime;
   
 	/**
 	 * Subscribes this instance as listener on the topic field, so every matching event is
 	 * delivered to onEvent.
 	 */
 	public void initializeConsumer() throws ServiceException
	{
		 profile = clientService.createProfile(1, topic);
		 consumer = clientService.createEventConsumer(this);
		 consumer.subscribeTo(profile);
	}

  public LoadGenerator (Properties property) throws ServiceException {
    // random number that identifies this instance of the client
    entityId = new Random().nextInt();
    // create an interface to the narada service
    clientService = SessionService.getClientService(entityId);
    // keep a private copy of the connection properties
    props = (Properties)property.clone();
    // Two slots to start with; onEvent adds slots for higher worker IDs.
    exposure = new int[2];
    }

  public void initializeBrokerCommunications(Properties props, String commType)
      throws ServiceException {
    clientService.initializeBrokerCommunications(props, commType);
  }

  public void closeBrokerConnection() throws ServiceException {
    clientService.closeBrokerConnection();
    clientService.terminateServices();
    // An interrupt during the pause is only reported; the connection is already closed by this
    // point.
    try {
      Thread.sleep(100);
    } catch (InterruptedException e) {
      System.out.println(moduleName
          + "Problems sleeping while waiting for transfer completion");
    }
  }

 
  public void initializeProducer() throws ServiceException {
    producer = clientService.createEventProducer();
    producer.generateEventIdentifier(true);
    producer.setTemplateId(12345);
    producer.setDisableTimestamp(false);
    producer.setSuppressRedistributionToSource(true);
  }

  public void publishEvent(String publishTopic, byte[] msg)
      throws ServiceException, NBEventException {
    // create event
    NBEvent nbEvent = producer.generateEvent(1,
        publishTopic, msg);
    producer.publishEvent(nbEvent);
  }
  
  
  /**
   * A three-byte result payload acts as the end signal. Any other payload is decoded as an event,
   * and only exposure events change state.
   */
  public void onEvent (NBEvent nbEvent) {
    ResultsFactory resultsFactory = ResultsFactory.getInstance ();
    try {
      Results results = resultsFactory.getResults (nbEvent.getContentPayload ());
      if(results.getResultPayload().length == 3){
        for(int i=0;i<exposure.length;i++){
          System.out.println("Worker "+i+" had "+exposure[i]+" exposures");
        }
        this.closeBrokerConnection ();
        this.endTime = System.currentTimeMillis();
        System.out.println("Elapsed Time = "+(this.endTime-this.startTime));
        // The process exits from inside the callback, so no later event is counted.
        System.exit(0);
      }else{
        EventType event = EventTypeFactory.createEventType(results.getResultPayload());
        if(event.getType() == EventType.EXPOSURE){
          ExposureEvent exposureEvent = (ExposureEvent)event;
          // If worker 4 reports while the array holds 2 slots, it is copied to length 5, so slots
          // 2 to 4 start at 0 and slot 4 then becomes 1.
          if(exposureEvent.getWorkerID() >= exposure.length)
            exposure = Arrays.copyOf(exposure, exposureEvent.getWorkerID()+1);
          this.exposure[exposureEvent.getWorkerID()]++;
        }
      }
    } catch (IOException e) {
      e.printStackTrace ();
    } catch (MarshallingException e) {
      e.printStackTrace ();
    } catch (ServiceException e) {
      e.printStackTrace ();
    } catch (Throwable e) {
      e.printStackTrace ();
    } 
  }
  
  /**
   * Runs broker setup with the stored connection properties and transport field, creates the
   * producer, then publishes. It is called once from main, after the consumer is subscribed.
   */
  public void createEvent(String topic, byte[] message) throws ServiceException, NBEventException{
    this.initializeBrokerCommunications(props, transport);
    this.initializeProducer();
    this.publishEvent(topic, message);
  }
  public static void main(String[] args) {
    // Needs two arguments. With fewer, the array access throws before the try block and main
    // fails.
    String hostname = args[0];
    String portnum = args[1];
    String transport = "niotcp";
    Properties props = new Properties();  
    props.put ("hostname", hostname);
    props.put ("portnum", portnum);
    try {
      LoadGenerator client = new LoadGenerator(props);
      client.initializeBrokerCommunications(props, transport);
      client.initializeConsumer();
      // A single byte, left zero, is enough to trigger the bootstrap; its content is not read
      // here.
      byte[] nothing = new byte[1];
      client.createEvent ("Sync/Bootstrap", nothing);
    }catch (Exception e) {
      e.printStackTrace();
    }
  }
}
