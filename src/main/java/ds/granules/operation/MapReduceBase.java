package ds.granules.operation;

import ds.granules.dataset.DatasetCollection;
import ds.granules.dataset.DatasetException;
import ds.granules.dataset.DatasetFactory;
import ds.granules.dataset.StreamingAccess;
import ds.granules.results.Results;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

/**
 * An operation that a deployer sends to a Resource. The Resource runs initialize once first where
 * initialization is needed, then execute: once, whenever one of its datasets has data, or
 * periodically, as the operation's execution criterion says.
 */
public abstract class MapReduceBase implements Serializable {
  static final int EXECUTE_ONCE = 0;
  static final int EXECUTE_WHEN_DATA_AVAILABLE = 1;
  static final int EXECUTE_PERIODICALLY = 2;

  private final String instanceIdentifier = UUID.randomUUID().toString();
  private String domain;
  private long versionInformation;
  private String operationIdentifier;
  private Properties processingDirectives = new Properties();
  private DatasetCollection datasetCollection = new DatasetCollection();
  boolean initializationNeeded;
  private boolean initializationComplete;
  volatile int executionCriterion = EXECUTE_ONCE;
  long executionInterval;
  volatile boolean terminationConditionReached;
  /** Instance identifiers of the operations this one writes its results to, and is fed by. */
  final List<String> reducers = new ArrayList<String>();
  final List<String> feeders = new ArrayList<String>();
  StreamingAccess mapReduceDataset;
  private transient Set<String> receivedOutputs;
  transient OperationRunner runner;

  public void setDomain(String domain) {
    this.domain = domain;
  }

  public void setVersionInformation(long versionInformation) {
    this.versionInformation = versionInformation;
  }

  public void setOperationIdentifier(String operationIdentifier) {
    this.operationIdentifier = operationIdentifier;
  }

  public String getInstanceIdentifier() {
    return instanceIdentifier;
  }

  public Properties getProcessingDirectives() {
    return processingDirectives;
  }

  public void setProcessingDirectives(Properties processingDirectives) {
    this.processingDirectives = processingDirectives;
  }

  public DatasetCollection getDatasetCollection() {
    return datasetCollection;
  }

  public void setDatasetCollection(DatasetCollection datasetCollection) {
    this.datasetCollection = datasetCollection;
  }

  public void setInitializationNeeded(boolean initializationNeeded) {
    this.initializationNeeded = initializationNeeded;
  }

  /** Runs once on the Resource before the first execute, where initialization is needed. */
  public void initialize(Properties processingDirectives) {
    setInitializationComplete();
  }

  public void setInitializationComplete() {
    initializationComplete = true;
  }

  public abstract void execute() throws ProcessingException;

  public void setAsExecuteWhenDataAvailable() {
    executionCriterion = EXECUTE_WHEN_DATA_AVAILABLE;
  }

  public void changeToExecuteWhenDataAvailable() {
    setAsExecuteWhenDataAvailable();
  }

  public void setAsExecutePeriodically(long intervalMillis) {
    executionInterval = intervalMillis;
    executionCriterion = EXECUTE_PERIODICALLY;
  }

  /** The operation completes once the execute that calls this returns. */
  public void setTeminationConditionReached() {
    terminationConditionReached = true;
  }

  public Results createResults(boolean completeResult, boolean processingComplete) {
    return new Results(instanceIdentifier, completeResult, processingComplete);
  }

  /** Publishes the results on the topic. */
  public void writeResults(String streamSynopsis, Results results) throws MapReduceException {
    if (runner == null) {
      throw new MapReduceException("The operation is not deployed on a Resource");
    }
    runner.publish(streamSynopsis, results.getBytes());
  }

  /** Sends the results to each operation added with addReduce. */
  public void writeResults(Results results) throws MapReduceException {
    for (String reducer : reducers) {
      writeResults(OperationRunner.REDUCE_TOPIC + reducer, results);
    }
  }

  /** Wires this operation's writeResults(Results) to the reducer's map-reduce dataset. */
  public void addReduce(MapReduceBase reducer) {
    reducers.add(reducer.instanceIdentifier);
    reducer.feeders.add(instanceIdentifier);
    if (reducer.mapReduceDataset == null) {
      reducer.mapReduceDataset = DatasetFactory.getInstance().createStreamingDataset(
        "MapReduceDataset-" + reducer.instanceIdentifier, "Results of the feeding operations");
      try {
        reducer.mapReduceDataset.addInputStream(
          OperationRunner.REDUCE_TOPIC + reducer.instanceIdentifier, 1);
      } catch (DatasetException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  /** What the operations feeding this one wrote with writeResults(Results). */
  public StreamingAccess getMapReduceDataset() throws DatasetException {
    if (mapReduceDataset == null) {
      throw new DatasetException("No operation feeds " + instanceIdentifier);
    }
    return mapReduceDataset;
  }

  public void setReceivedOutputFrom(String instanceIdentifier) {
    receivedOutputs().add(instanceIdentifier);
  }

  /** True until every distinct operation feeding this one was marked since the last reset. */
  public boolean isAwaitingOutputs() {
    return !receivedOutputs().containsAll(feeders);
  }

  public void resetOutputTracker() {
    receivedOutputs().clear();
  }

  private synchronized Set<String> receivedOutputs() {
    if (receivedOutputs == null) {
      receivedOutputs = new HashSet<String>();
    }
    return receivedOutputs;
  }
}
