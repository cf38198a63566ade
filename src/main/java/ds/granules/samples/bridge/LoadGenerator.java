/*
 * Runs a console client that publishes a number to the "WorkerStreams/Fib" topic through a broker
 * and listens on "WorkerStream/Result" for replies. main connects, creates the producer and then
 * the consumer, and reads commands from standard input. A numeric line "<n> [times]" sets the
 * fields running, toHit and currCount, then publishes n once. Each reply, handled in onEvent on
 * the broker's callback, raises currCount and publishes running again until currCount reaches
 * toHit, so one typed line produces up to times requests in turn. Those three fields are written
 * by the input loop and read by the callback.
 */
package ds.granules.samples.bridge;

import cgl.narada.event.EventProperties;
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
import ds.granules.results.ResultPayload;
import ds.granules.results.Results;
import ds.granules.results.ResultsFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.Random;

public class LoadGenerator implements NBEventListener
{
  /**
   * Random id for this client: it keys the broker session and is the value of the optional event
   * property.
   */
  private int entityId;
  private ClientService clientService;
  private String moduleName = "SimpleClient: ";
  private EventConsumer consumer;
  private EventProducer producer;
  private Profile profile;
  /**
   * When true, publishEvent(long) attaches a mutable property carrying entityId to each event it
   * sends.
   */
  private boolean addEventProperty = false;
  /**
   * Subscription topic for replies, also used by publishEvent(byte[]); requests go to
   * "WorkerStreams/Fib" instead.
   */
  private String topic = "WorkerStream/Result";

  // Number of requests republished from onEvent
  private int tracker = 0;
  private ResultPayload resultPayload;
  /**
   * Replies counted since the last numeric command; main resets it to 0.
   */
  private int currCount = 0;
  /**
   * Reply target for one command: input "10 3" sets 3, main publishes once, replies 1 and 2 each
   * publish again, and reply 3 stops the chain, giving 3 requests in all.
   */
  private long toHit;
  /**
   * The n that onEvent publishes again for each reply below the target.
   */
  long running;

  public LoadGenerator() throws ServiceException
  {
    entityId = new Random().nextInt();
    clientService = SessionService.getClientService(entityId);
    // Shared instance that turns a long into bytes and back for request and reply payloads.
    resultPayload = ResultPayload.getInstance();
  }

  public void initializeBrokerCommunications(Properties props,
                                             String commType) throws ServiceException
  {
    clientService.initializeBrokerCommunications(props, commType);
  }

  public void closeBrokerConnection() throws ServiceException
  {
    // Needs the consumer and profile created by initializeConsumer, since it unsubscribes before
    // closing.
    unsubscribe();
    clientService.closeBrokerConnection();
    clientService.terminateServices();

    // Give pending transfers time to complete.
    try {
      Thread.sleep(100);
    }
    catch(InterruptedException ex) {
    System.out.println(moduleName + 
        "Problems sleeping while waiting for transfer completion");
    }
  }

  public void initializeProducer() throws ServiceException
  {
    producer = clientService.createEventProducer();
    // Events get identifiers and timestamps, and the broker is asked not to send this client's own
    // events back to it.
    producer.generateEventIdentifier(true);
    producer.setTemplateId(12345);
    producer.setDisableTimestamp(false);
    producer.setSuppressRedistributionToSource(true);
  }

  public void initializeConsumer() throws ServiceException
  {
    profile = clientService.createProfile(1, topic);
    // Registering this object makes onEvent the handler for every event matching the profile.
    consumer = clientService.createEventConsumer(this);
    consumer.subscribeTo(profile);
  }

  public void unsubscribe() throws ServiceException
  {
    // Uses the profile saved by the latest initializeConsumer call.
    consumer.unSubscribe(profile);
  }

  public void publishEvent(long num)
    throws ServiceException, NBEventException, MarshallingException
  {
    String publishTopic = "WorkerStreams/Fib";
    System.out.println("generating event");
    // The payload is n marshalled by ResultPayload.
    NBEvent nbEvent = producer.generateEvent(1, publishTopic,
            resultPayload.getBytes(num));
    if (addEventProperty) {
      EventProperties properties = nbEvent.getEventProperties();
      properties.setMutableProperty(
        "Tennis", "US Open", new Integer(this.entityId));
    }
    System.out.println("Publishing event");
    producer.publishEvent(nbEvent);
  }

  public void publishEvent(byte[] transferBytes) throws ServiceException,
    NBEventException
  {
    // Sends raw bytes to the reply topic, not to the request topic.
    NBEvent nbEvent = producer.generateEvent(1, topic,
            transferBytes);
    producer.publishEvent(nbEvent);
  }

  public void onEvent(NBEvent nbEvent)
  {
    String synopsis = (String) nbEvent.getContentSynopsis();
    System.out.println(moduleName + "Received results on {"+ synopsis + "}");
    ResultsFactory resultsFactory = ResultsFactory.getInstance();
    try {
      // The reply is decoded as Results, whose own payload is a marshalled long.
      Results results =
        resultsFactory.getResults(nbEvent.getContentPayload());
      long result = resultPayload.getLong(results.getResultPayload());
      currCount += 1;
      System.out.println("result: " + result);
      // With toHit 1 the first reply gives currCount 1, so nothing is sent again.
      if (currCount < toHit) {
          this.tracker += 1;
          System.out.println("Got: " + running);
          publishEvent(running);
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
    catch (NBEventException e) {
      e.printStackTrace();
    }
  }

  public static void main( String args[])
  {
    String module = "SimpleClient.main() ->";
    String transport = "niotcp";

    // With fewer than two arguments it prints usage and exits with status 0.
    if(args.length<2) {
      String errorReport = new StringBuilder().append(module).
          append("The Correct arguments are \n").
        append("java ds.granules.samples.fibCPP.LoadGenerator <hostname>").
          append("<portnum>").toString();
      System.out.println(errorReport);
      System.exit(0);
    }

    Properties props = new Properties();
    props.put("hostname", args[0]);
    props.put("portnum", args[1]);


    String helpInfo =
            "\nThis is meant to demonstrate some basic functionality of Granules C++ bridging. The various options currently available include\n" +
            "LONG     : any long parseable string, n this is sent to the fibonacci program to be computed - the nth fibonacci number will be returned\n" +
            "u        : Perform an unsubscribe operation.\n" +
            "i        : Initialize consumer.\n" +
            "p        : Toggle for the generation of event properties" +
            "h        : Displays HELP options\n" +
            "q        : Close broker connections and quit the system\n";

    try {
      LoadGenerator client = new LoadGenerator();
      client.initializeBrokerCommunications(props, transport);
      client.initializeProducer();
      client.initializeConsumer();

      InputStreamReader isr = new InputStreamReader(System.in);
      BufferedReader commandLine = new BufferedReader(isr);

      System.out.println(helpInfo);
      int tracker = 0;
      // Runs until end of input or "q".
      while(true) {
        String s = commandLine.readLine();
        if(s == null) {
          System.out.println(module + "String is null!!!");
          break;
        }
        else if(s.equals("h")) {
          System.out.println(helpInfo);
        }
        else if(s.equals("q")) {
          client.closeBrokerConnection();
          System.out.print(module + "Closed Broker Connection");
          break;
        }
        else if(s.equals("u")) {
          client.unsubscribe();
        }
        else if(s.equals("s")) {
          // "s" creates a new consumer and subscribes again, for example after "u".
          client.initializeConsumer();
        }
        else {
          try {
            // Input is "<n> [times]"
            String[] nums = s.split(" ");
            // "7 3" gives n 7 and times 3, "7" gives times 1, and tokens after the second are
            // ignored. An empty or non-numeric first token throws NumberFormatException.
            long n = Long.parseLong(nums[0]);
            // Set before publishing so the replies to this request are counted against the new
            // target.
            client.running = n;
            long times;
            if (nums.length == 1) {
                times = 1;
            } else {
                times = Long.parseLong(nums[1]);
            }
            client.toHit = times;
            client.currCount = 0;
            // Counts typed numbers only; republished requests are counted in the client's own
            // tracker.
            tracker += 1;
            System.out.println("Got: " + n);
            client.publishEvent(n);
          }
          catch(NumberFormatException e) {
            // Not a number: this line is rejected and the next one is read.
            System.out.println(module + e);
          }
        }
      }
      System.out.println(module + "exiting, sent " + tracker + " numbers to fib");
    }
    catch(Exception e) {
      System.out.println(module + e.getMessage());
      e.printStackTrace();
    }
  }
}
