/*
 * Holds, once per process, the deployer's broker connection, the deployment streams of the
 * Resources that answered discovery, and one tracker per job. initialize connects, subscribes to a
 * private reply topic and then discovers; deploy spreads operations round-robin over the known
 * streams, waits for DEPLOYED acknowledgements and then publishes START. onEvent handles RESOURCE,
 * DEPLOYED and COMPLETE replies on the broker's thread and reports each job once its tracker is
 * complete. The resources, trackers and acknowledged collections are shared with that thread, each
 * guarded by its own lock.
 */
package ds.granules.operation;

import cgl.narada.event.NBEvent;
import cgl.narada.event.NBEventException;
import cgl.narada.service.ServiceException;
import cgl.narada.service.client.ClientService;
import cgl.narada.service.client.EventConsumer;
import cgl.narada.service.client.EventProducer;
import cgl.narada.service.client.NBEventListener;
import cgl.narada.service.client.SessionService;

import ds.granules.exception.CommunicationsException;
import ds.granules.exception.DeploymentException;
import ds.granules.exception.MarshallingException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

/**
 * The deployer side of the framework, one per process: the broker connection, the Resources that
 * answered the discovery, and the trackers of the jobs deployed on them.
 */
public class JobSubmission implements NBEventListener {
  /**
   * Answers arriving after this pause are still added by onEvent, but a deploy that already took
   * its snapshot won't use them.
   */
  private static final long DISCOVERY_WAIT_MS = 1000;
  /**
   * One deadline shared by all acknowledgements of a deploy call, not one per operation.
   */
  private static final long DEPLOYMENT_WAIT_MS = 15000;
  private static final JobSubmission instance = new JobSubmission();

  /**
   * Unique per process, so Resources' answers reach only this deployer.
   */
  private final String replyTopic = "Framework/Deployer/" + UUID.randomUUID();
  private final List<String> resources = new ArrayList<String>();
  private final Map<String, ProgressTracker> trackers = new LinkedHashMap<String, ProgressTracker>();
  private final Set<String> acknowledged = new HashSet<String>();
  private Properties brokerProperties;
  private ClientService clientService;
  private EventProducer producer;
  private InstanceDeployer deployer;
  /**
   * Kept across deploy calls, so round-robin resumes where the last call stopped.
   */
  private int nextResource;
  /**
   * Passed into each new tracker; setStartTime resets it.
   */
  private long startTime = System.currentTimeMillis();

  public static JobSubmission getInstance() {
    return instance;
  }

  /**
   * Connects to the broker and discovers the Resources; a later call with the same broker only
   * sets the deployer that is told of completed jobs (none when it is null).
   */
  public synchronized void initialize(InstanceDeployer deployer, int entityId,
                                      Properties streamingProperties, String commType)
    throws CommunicationsException {
    // A null deployer keeps the one set earlier, so completion callbacks keep their target.
    if (deployer != null) {
      this.deployer = deployer;
    }
    // Only host and port identify the broker; Properties rejects null values, so a missing
    // hostname or portnum throws NullPointerException here.
    Properties broker = new Properties();
    broker.put("hostname", streamingProperties.getProperty("hostname"));
    broker.put("portnum", streamingProperties.getProperty("portnum"));
    // Same broker as before: no reconnect and no new discovery.
    if (broker.equals(brokerProperties)) {
      return;
    }
    try {
      // Switching brokers closes the old connection first.
      if (clientService != null) {
        clientService.closeBrokerConnection();
      }
      clientService = SessionService.getClientService(entityId);
      clientService.initializeBrokerCommunications(broker, commType);
      producer = clientService.createEventProducer();
      EventConsumer consumer = clientService.createEventConsumer(this);
      consumer.subscribeTo(clientService.createProfile(1, replyTopic));
      // Recorded only after connecting and subscribing succeed, so a failed attempt is retried by
      // the next call for that broker.
      brokerProperties = broker;
    } catch (ServiceException e) {
      throw new CommunicationsException(e.getMessage());
    }
    discoverResource();
  }

  /** Asks every Resource for its deployment stream and waits briefly for the answers. */
  public void discoverResource() throws CommunicationsException {
    // Clearing first drops Resources that no longer answer.
    synchronized (resources) {
      resources.clear();
    }
    // Resources answer on replyTopic with RESOURCE messages whose text is their deployment stream;
    // publish needs the producer that initialize creates.
    publish(JobMessage.DISCOVERY_TOPIC,
            new JobMessage(JobMessage.DISCOVER, null, replyTopic, null));
    try {
      Thread.sleep(DISCOVERY_WAIT_MS);
    } catch (InterruptedException e) {
      // Restores the interrupt flag; discovery then ends early with whatever has answered.
      Thread.currentThread().interrupt();
    }
  }

  synchronized ProgressTracker deploy(InstanceDeployer owner, MapReduceBase[] operations,
                                      String jobIdentifier)
    throws CommunicationsException, DeploymentException, MarshallingException {
    List<String> streams;
    // A snapshot, so answers arriving mid-deployment don't shift the round-robin.
    synchronized (resources) {
      streams = new ArrayList<String>(resources);
    }
    if (streams.isEmpty()) {
      throw new DeploymentException("No Resource answered the discovery");
    }
    ProgressTracker tracker;
    if (jobIdentifier == null) {
      // A new job gets a random identifier and is registered before any message is sent.
      tracker = new ProgressTracker(UUID.randomUUID().toString(), owner, startTime);
      synchronized (trackers) {
        trackers.put(tracker.getIdentifier(), tracker);
      }
    } else {
      synchronized (trackers) {
        tracker = trackers.get(jobIdentifier);
      }
      if (tracker == null) {
        throw new DeploymentException("Unknown job " + jobIdentifier);
      }
    }
    String job = tracker.getIdentifier();

    Map<String, JobMessage> deployments = new LinkedHashMap<String, JobMessage>();
    for (MapReduceBase operation : operations) {
      // Example: with three streams and nextResource at 0, four operations go to streams 0, 1, 2,
      // 0 and the next call starts at stream 1; operations bound for one stream share a single
      // DEPLOY message.
      String stream = streams.get(nextResource++ % streams.size());
      JobMessage message = deployments.get(stream);
      if (message == null) {
        message = new JobMessage(JobMessage.DEPLOY, job, replyTopic, null);
        deployments.put(stream, message);
      }
      // A serialization failure ends the call before anything is published.
      try {
        message.getOperations().add(JobMessage.serialize(operation));
      } catch (IllegalArgumentException e) {
        throw new MarshallingException(e.getMessage() + ": " + e.getCause());
      }
      message.getInstances().add(operation.getInstanceIdentifier());
    }

    // Publishing while holding this lock makes a DEPLOYED reply wait in onEvent until wait
    // releases the lock, so no acknowledgement slips in unseen.
    synchronized (acknowledged) {
      for (Map.Entry<String, JobMessage> deployment : deployments.entrySet()) {
        publish(deployment.getKey(), deployment.getValue());
      }
      long deadline = System.currentTimeMillis() + DEPLOYMENT_WAIT_MS;
      for (JobMessage message : deployments.values()) {
        for (String instance : message.getInstances()) {
          // Instances acknowledged earlier, even by another call, pass at once, since entries are
          // never removed.
          while (!acknowledged.contains(instance)) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
              throw new DeploymentException("No Resource took operation " + instance);
            }
            try {
              // wait releases the lock so onEvent can add acknowledgements and notify.
              acknowledged.wait(left);
            } catch (InterruptedException e) {
              throw new DeploymentException("Interrupted while deploying");
            }
          }
        }
      }
    }

    // START names every instance deployed for the job so far, across calls, and goes to every
    // known stream, not only those that received operations.
    JobMessage start = new JobMessage(JobMessage.START, job, replyTopic, null);
    synchronized (tracker) {
      for (JobMessage message : deployments.values()) {
        tracker.deployed.addAll(message.getInstances());
      }
      start.getInstances().addAll(tracker.deployed);
    }
    for (String stream : streams) {
      publish(stream, start);
    }
    return tracker;
  }

  /**
   * Sends KILL to every known Resource; the job's tracker is left as it is.
   */
  synchronized void killJob(String jobIdentifier) throws CommunicationsException {
    List<String> streams;
    synchronized (resources) {
      streams = new ArrayList<String>(resources);
    }
    for (String stream : streams) {
      publish(stream, new JobMessage(JobMessage.KILL, jobIdentifier, replyTopic, null));
    }
  }

  String getStatus() {
    StringBuilder status = new StringBuilder();
    synchronized (trackers) {
      for (ProgressTracker tracker : trackers.values()) {
        status.append(tracker.getStatus()).append('\n');
      }
    }
    // trim drops the last newline; with no trackers the text is "No jobs".
    return status.length() == 0 ? "No jobs" : status.toString().trim();
  }

  void resetTrackers() {
    synchronized (trackers) {
      for (Iterator<ProgressTracker> it = trackers.values().iterator(); it.hasNext();) {
        // Only trackers whose isComplete is true are dropped; running jobs keep theirs.
        if (it.next().isComplete()) {
          it.remove();
        }
      }
    }
  }

  synchronized void setStartTime() {
    startTime = System.currentTimeMillis();
  }

  /**
   * Publishes an event of type 1 carrying the serialized message; broker errors become
   * CommunicationsException with their message.
   */
  private void publish(String topic, JobMessage message) throws CommunicationsException {
    try {
      producer.publishEvent(producer.generateEvent(1, topic, message.toBytes()));
    } catch (ServiceException e) {
      throw new CommunicationsException(e.getMessage());
    } catch (NBEventException e) {
      throw new CommunicationsException(e.getMessage());
    }
  }

  /**
   * Runs on the broker's delivery thread.
   */
  public void onEvent(NBEvent nbEvent) {
    JobMessage message;
    try {
      message = (JobMessage) JobMessage.deserialize(nbEvent.getContentPayload());
    } catch (IOException e) {
      // Payloads that don't deserialize are ignored.
      return;
    } catch (ClassNotFoundException e) {
      return;
    }
    if (JobMessage.RESOURCE.equals(message.getKind())) {
      synchronized (resources) {
        // A Resource that answers twice is listed once.
        if (!resources.contains(message.getText())) {
          resources.add(message.getText());
        }
      }
    } else if (JobMessage.DEPLOYED.equals(message.getKind())) {
      synchronized (acknowledged) {
        acknowledged.addAll(message.getInstances());
        // Wakes any deploy waiting for acknowledgements.
        acknowledged.notifyAll();
      }
    } else if (JobMessage.COMPLETE.equals(message.getKind())) {
      completed(message.getJobIdentifier(), message.getText());
    }
  }

  private void completed(String jobIdentifier, String instanceIdentifier) {
    ProgressTracker tracker;
    synchronized (trackers) {
      tracker = trackers.get(jobIdentifier);
    }
    // Completions of unknown or reset jobs are ignored.
    if (tracker == null) {
      return;
    }
    synchronized (tracker) {
      tracker.completed.add(instanceIdentifier);
      // reported is checked and set under the tracker's lock, so only one completion reports the
      // job; later duplicates are recorded and ignored.
      if (!tracker.isComplete() || tracker.reported) {
        return;
      }
      tracker.reported = true;
    }
    // The callback runs outside the lock, going to the job's own deployer or else to the one from
    // initialize.
    InstanceDeployer owner = tracker.deployer != null ? tracker.deployer : deployer;
    if (owner != null) {
      owner.completedSuccessfully(jobIdentifier, tracker);
    }
  }
}
