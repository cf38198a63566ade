package ds.granules.operation;

import cgl.narada.event.NBEventException;
import cgl.narada.service.ServiceException;
import cgl.narada.service.client.EventProducer;

import ds.granules.dataset.Dataset;
import ds.granules.dataset.StreamingAccess;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Runs one deployed operation on a Resource, on a thread of its own: it waits until every
 * operation wired to it with addReduce is deployed, runs initialize where needed, then execute as
 * the execution criterion says, one execute at a time, until the operation completes or is
 * stopped.
 */
public class OperationRunner implements Runnable {
  static final String REDUCE_TOPIC = "Framework/Reduce/";

  private final String jobIdentifier;
  private final MapReduceBase operation;
  private final EventProducer producer;
  private final Runnable completionListener;
  private final List<StreamingAccess> streams = new ArrayList<StreamingAccess>();
  private boolean started;
  private boolean stopped;

  public OperationRunner(String jobIdentifier, MapReduceBase operation, EventProducer producer,
                         Runnable completionListener) {
    this.jobIdentifier = jobIdentifier;
    this.operation = operation;
    this.producer = producer;
    this.completionListener = completionListener;
    operation.runner = this;
    for (Dataset dataset : operation.getDatasetCollection().getDatasets()) {
      if (dataset instanceof StreamingAccess) {
        streams.add((StreamingAccess) dataset);
      }
    }
    if (operation.mapReduceDataset != null) {
      streams.add(operation.mapReduceDataset);
    }
    for (StreamingAccess stream : streams) {
      stream.setDataListener(new Runnable() {
          public void run() {
            wake();
          }
        });
    }
  }

  public String getJobIdentifier() {
    return jobIdentifier;
  }

  public MapReduceBase getOperation() {
    return operation;
  }

  /** The streaming datasets whose input streams the Resource subscribes. */
  public List<StreamingAccess> getStreamingDatasets() {
    return streams;
  }

  /** Starts the operation once every operation wired to it is among the deployed ones. */
  public synchronized void startIfWired(Collection<String> deployedInstances) {
    Set<String> wired = new HashSet<String>(operation.reducers);
    wired.addAll(operation.feeders);
    if (deployedInstances.containsAll(wired)) {
      started = true;
      notifyAll();
    }
  }

  public synchronized void stop() {
    stopped = true;
    notifyAll();
  }

  private synchronized void wake() {
    notifyAll();
  }

  void publish(String topic, byte[] bytes) throws MapReduceException {
    try {
      producer.publishEvent(producer.generateEvent(1, topic, bytes));
    } catch (ServiceException e) {
      throw new MapReduceException(e.getMessage());
    } catch (NBEventException e) {
      throw new MapReduceException(e.getMessage());
    }
  }

  public void run() {
    long nextRun = 0;
    boolean ranOnce = false;
    try {
      synchronized (this) {
        while (!started && !stopped) {
          wait();
        }
      }
      if (operation.initializationNeeded && !stopped) {
        operation.initialize(operation.getProcessingDirectives());
      }
      while (true) {
        synchronized (this) {
          long waitFor;
          while (!stopped && (waitFor = untilDue(ranOnce, nextRun)) != 0) {
            wait(Math.max(waitFor, 0));
          }
          if (stopped) {
            return;
          }
        }
        ranOnce = true;
        nextRun = System.currentTimeMillis() + operation.executionInterval;
        try {
          operation.execute();
        } catch (Exception e) {
          e.printStackTrace();
        }
        if (operation.terminationConditionReached
            || operation.executionCriterion == MapReduceBase.EXECUTE_ONCE) {
          break;
        }
      }
    } catch (InterruptedException e) {
      return;
    }
    completionListener.run();
  }

  /** 0 when execute is due now, the milliseconds to wait otherwise, -1 to wait for data. */
  private long untilDue(boolean ranOnce, long nextRun) {
    switch (operation.executionCriterion) {
    case MapReduceBase.EXECUTE_WHEN_DATA_AVAILABLE:
      for (StreamingAccess stream : streams) {
        if (stream.isDataAvailable()) {
          return 0;
        }
      }
      return -1;
    case MapReduceBase.EXECUTE_PERIODICALLY:
      return Math.max(nextRun - System.currentTimeMillis(), 0);
    default:
      return ranOnce ? -1 : 0;
    }
  }
}
