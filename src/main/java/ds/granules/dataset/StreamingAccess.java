package ds.granules.dataset;

import cgl.narada.event.NBEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A dataset fed by broker topics. On the Resource each input stream is subscribed and its events
 * queue here, in arrival order, until the operation reads them with getStreamingData.
 */
public class StreamingAccess implements Dataset, Serializable {
  private final String datasetIdentifier;
  private final String description;
  private final List<String> inputStreams = new ArrayList<String>();
  private final List<String> outputStreams = new ArrayList<String>();
  private transient ConcurrentLinkedQueue<NBEvent> queue;
  private transient Runnable dataListener;
  private transient boolean closed;

  StreamingAccess(String datasetIdentifier, String description) {
    this.datasetIdentifier = datasetIdentifier;
    this.description = description;
  }

  public String getDatasetIdentifier() {
    return datasetIdentifier;
  }

  public int getDatasetType() {
    return STREAMING;
  }

  public void addInputStream(String streamSynopsis, int type) throws DatasetException {
    inputStreams.add(streamSynopsis);
  }

  public void addOutputStream(String streamSynopsis, int type) throws DatasetException {
    outputStreams.add(streamSynopsis);
  }

  public List<String> getInputStreams() {
    return inputStreams;
  }

  public boolean isDataAvailable() {
    return !closed && !queue().isEmpty();
  }

  /** The next queued event of any input stream, or null when none is queued. */
  public NBEvent getStreamingData() throws DatasetException {
    return closed ? null : queue().poll();
  }

  /** Stops delivering: queued and later events are dropped and the input streams are left. */
  public void close() throws DatasetException {
    closed = true;
    queue().clear();
  }

  /** Called by the Resource for each event of an input stream. */
  public void addStreamingData(NBEvent event) {
    if (closed) {
      return;
    }
    queue().add(event);
    Runnable listener = dataListener;
    if (listener != null) {
      listener.run();
    }
  }

  public void setDataListener(Runnable dataListener) {
    this.dataListener = dataListener;
  }

  private synchronized ConcurrentLinkedQueue<NBEvent> queue() {
    if (queue == null) {
      queue = new ConcurrentLinkedQueue<NBEvent>();
    }
    return queue;
  }
}
