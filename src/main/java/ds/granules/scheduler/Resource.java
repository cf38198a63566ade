/*
 * Subscribes to the discovery topic and to a deployment stream of its own, then dispatches each
 * JobMessage in handle. DISCOVER is answered with that stream name. DEPLOY builds an
 * OperationRunner per operation, subscribes its streaming datasets and starts its thread. START
 * releases the runners whose wiring is deployed, and KILL stops the runners of a job. Runners of
 * all jobs share one list guarded by its own monitor, because broker callbacks and runner
 * completions both change it. Every reply goes to the reply topic the request named.
 */
package ds.granules.scheduler;

import cgl.narada.event.NBEvent;
import cgl.narada.service.ServiceException;
import cgl.narada.service.client.ClientService;
import cgl.narada.service.client.EventConsumer;
import cgl.narada.service.client.EventProducer;
import cgl.narada.service.client.NBEventListener;
import cgl.narada.service.client.SessionService;

import ds.granules.dataset.DatasetException;
import ds.granules.dataset.StreamingAccess;
import ds.granules.operation.JobMessage;
import ds.granules.operation.MapReduceBase;
import ds.granules.operation.OperationRunner;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.UUID;

/**
 * The framework's host process: it connects to the broker, answers discovery with its deployment
 * stream, and runs the operations deployed to it.
 * Usage: java ds.granules.scheduler.Resource <broker host> <broker port>
 */
public class Resource {
  /**
   * Set at the end of the constructor, so getInstance returns null before a Resource is built, and
   * a second Resource replaces it.
   */
  private static Resource instance;

  private final ClientService clientService;
  private final EventProducer producer;
  private final ResourceDiagnostics diagnostics;
  private final List<OperationRunner> runners = new ArrayList<OperationRunner>();

  public Resource(String hostname, String portnum) throws Exception {
    String host = InetAddress.getLocalHost().getHostName();
    // The random UUID keeps this stream distinct between processes on the same host.
    String deploymentStream = "Framework/Resource/" + host + "/" + UUID.randomUUID();
    diagnostics = new ResourceDiagnostics(new ResourceMetrics(deploymentStream));
    Properties props = new Properties();
    props.put("hostname", hostname);
    props.put("portnum", portnum);
    clientService = SessionService.getClientService(new Random().nextInt());
    // Connects to the given broker over the niotcp transport.
    clientService.initializeBrokerCommunications(props, "niotcp");
    producer = clientService.createEventProducer();
    // Broker events arrive through this listener; handle catches every exception, so a bad message
    // is printed and does not escape the callback.
    NBEventListener listener = new NBEventListener() {
        public void onEvent(NBEvent nbEvent) {
          handle(nbEvent);
        }
      };
    EventConsumer consumer = clientService.createEventConsumer(listener);
    consumer.subscribeTo(clientService.createProfile(1, JobMessage.DISCOVERY_TOPIC));
    consumer.subscribeTo(clientService.createProfile(1, deploymentStream));
    instance = this;
  }

  /** The Resource of this process. */
  public static Resource getInstance() {
    return instance;
  }

  public ResourceDiagnostics getDiagnostics() {
    return diagnostics;
  }

  private void handle(NBEvent nbEvent) {
    try {
      // Each message on either topic must be a serialized JobMessage; anything else throws and is
      // printed by the catch below.
      JobMessage message = (JobMessage) JobMessage.deserialize(nbEvent.getContentPayload());
      String kind = message.getKind();
      if (JobMessage.DISCOVER.equals(kind)) {
        reply(message, JobMessage.RESOURCE, getDiagnostics().getResourceMetrics().getDeploymentStream(), null);
      } else if (JobMessage.DEPLOY.equals(kind)) {
        deploy(message);
      } else if (JobMessage.START.equals(kind)) {
        for (OperationRunner runner : runnersOf(message.getJobIdentifier())) {
          // Each runner checks its own wiring against the instances this message lists; runners
          // whose wiring is incomplete keep waiting for a later START.
          runner.startIfWired(message.getInstances());
        }
      } else if (JobMessage.KILL.equals(kind)) {
        // runnersOf returns a copy, so finish can remove runners from the shared list during this
        // loop.
        for (OperationRunner runner : runnersOf(message.getJobIdentifier())) {
          finish(runner);
          System.out.println("Killed " + runner.getOperation().getClass().getName());
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void deploy(final JobMessage message) throws Exception {
    List<String> deployed = new ArrayList<String>();
    for (byte[] bytes : message.getOperations()) {
      MapReduceBase operation = (MapReduceBase) JobMessage.deserialize(bytes);
      // The completion listener must reach the runner it is passed to, which does not exist yet,
      // so this one-element array is filled right after construction.
      final OperationRunner[] holder = new OperationRunner[1];
      OperationRunner runner = new OperationRunner(message.getJobIdentifier(), operation, producer,
        new Runnable() {
          public void run() {
            try {
              finish(holder[0]);
              // Sent after finish, so the runner is already out of the list when COMPLETE reports
              // its instance identifier.
              reply(message, JobMessage.COMPLETE, holder[0].getOperation().getInstanceIdentifier(), null);
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        });
      holder[0] = runner;
      for (final StreamingAccess dataset : runner.getStreamingDatasets()) {
        // One consumer per streaming dataset copies each event into that dataset, and the
        // dataset's listener wakes the runner.
        EventConsumer consumer = clientService.createEventConsumer(new NBEventListener() {
            public void onEvent(NBEvent nbEvent) {
              dataset.addStreamingData(nbEvent);
            }
          });
        for (String stream : dataset.getInputStreams()) {
          consumer.subscribeTo(clientService.createProfile(1, stream));
        }
      }
      // Added before the thread starts, so a START or KILL handled later finds it.
      synchronized (runners) {
        runners.add(runner);
      }
      // The thread only waits until START arrives or the runner stops, so starting it here runs
      // nothing yet.
      new Thread(runner, operation.getClass().getSimpleName()).start();
      System.out.println("Deployed " + operation.getClass().getName() + " of job "
                         + message.getJobIdentifier());
      deployed.add(operation.getInstanceIdentifier());
    }
    // One DEPLOYED reply, sent after every operation in the message, lists all their instance
    // identifiers.
    reply(message, JobMessage.DEPLOYED, null, deployed);
  }

  /** Stops the operation and drops what its datasets receive from now on. */
  private void finish(OperationRunner runner) throws DatasetException {
    // stop wakes the runner so it returns; the datasets are closed next, so events still arriving
    // are dropped.
    runner.stop();
    for (StreamingAccess dataset : runner.getStreamingDatasets()) {
      dataset.close();
    }
    synchronized (runners) {
      runners.remove(runner);
    }
  }

  private List<OperationRunner> runnersOf(String jobIdentifier) {
    List<OperationRunner> found = new ArrayList<OperationRunner>();
    // The copy is taken under the list's lock, so callers can iterate it without holding the lock.
    synchronized (runners) {
      for (OperationRunner runner : runners) {
        if (runner.getJobIdentifier().equals(jobIdentifier)) {
          found.add(runner);
        }
      }
    }
    return found;
  }

  private void reply(JobMessage request, String kind, String text, List<String> instances)
    throws Exception {
    // The answer carries the request's job identifier and no operations, with text such as the
    // deployment stream or an instance identifier.
    JobMessage answer = new JobMessage(kind, request.getJobIdentifier(), null, text);
    if (instances != null) {
      answer.getInstances().addAll(instances);
    }
    producer.publishEvent(producer.generateEvent(1, request.getReplyTopic(), answer.toBytes()));
  }

  public static void main(String[] args) throws Exception {
    // Both broker host and port are required; extra arguments are ignored.
    if (args.length < 2) {
      System.out.println("Usage: ds.granules.scheduler.Resource <broker host> <broker port>");
      System.exit(1);
    }
    Resource resource = new Resource(args[0], args[1]);
    System.out.println("Resource ready, deployment stream "
                       + resource.getDiagnostics().getResourceMetrics().getDeploymentStream());
  }
}
