/*
 * Verifies messages from the checksum stream, where each message is a 20-byte SHA-1 digest
 * followed by the payload it covers, as built by Client. initialize creates the hasher once.
 * execute drains every available event from the "ChecksumDataset" stream and passes each to
 * processStreamPacket, which recomputes the digest, counts matches and mismatches in fields kept
 * across executions, and prints the totals every 10000 messages.
 */
package ds.granules.samples.checksum;

import cgl.narada.event.NBEvent;

import ds.granules.dataset.Dataset;
import ds.granules.dataset.DatasetCollection;
import ds.granules.dataset.DatasetException;
import ds.granules.dataset.StreamingAccess;
import ds.granules.operation.MapReduceBase;
import ds.granules.operation.MapReduceException;
import ds.granules.operation.ProcessingException;
import ds.granules.util.Checksum;

import java.math.BigInteger;
import java.util.Properties;

public class ChecksumMap extends MapReduceBase {
  private Checksum SHA1;
  /**
   * These counters persist for the life of the instance, across every execute call.
   */
  int messagesReceived = 0;
  int goodMessages = 0;
  int badMessages = 0;
	  
  public ChecksumMap() {
    setDomain("Generic");
    setVersionInformation(200);
    setOperationIdentifier("ChecksumID");
    // Asks for initialize to be called, which then reports completion through
    // setInitializationComplete.
    setInitializationNeeded(true);
  }

  @Override
  public void initialize(Properties processingDirectives) {
    try {
      SHA1 = new Checksum("SHA1");
    } catch(Exception e) {
      System.out.println("Could not initialize Checksum utility!");
    }
    setInitializationComplete();
  }

  @Override
  public void execute() throws ProcessingException {
    String datasetIdentifier = "ChecksumDataset";
    DatasetCollection datasetCollection = getDatasetCollection();
    StreamingAccess access = null;
    try {
      Dataset dataset = datasetCollection.getDataset(datasetIdentifier);
      // Only a streaming dataset is read; any other type is reported and skipped.
      if (dataset.getDatasetType() == Dataset.STREAMING) {
        access = (StreamingAccess) dataset;

        if (access != null) {
          // Drains the stream, so one execute call may process many events.
          while (dataset.isDataAvailable()) {
            NBEvent nbEvent = access.getStreamingData();

            // Process the NBEvent.
            processStreamPacket(nbEvent);
          }
        }
      }
      else {
        System.out.println("Incorrect datatset: " + dataset.getDatasetType() +
                           " initialized. Returning ...");
      }
    } catch (DatasetException e) {
      e.printStackTrace();
    } catch (MapReduceException e) {
      System.out.println("Problems writing Results: " + e.getMessage());
      e.printStackTrace();
    }	
  }	

  private void processStreamPacket(NBEvent nbEvent)
	  throws MapReduceException {
    // Null events are skipped and not counted.
    if(nbEvent == null) {
      return;
    }

    // Extract the checksum and payload
    byte[] message = nbEvent.getContentPayload();
    byte[] remoteChecksum = new byte[20];
    // Messages must be at least 20 bytes long; Client's 8212-byte message gives an 8192-byte
    // payload.
    byte[] payload = new byte[message.length - 20];
    System.arraycopy(message, 0, remoteChecksum, 0, 20);
    System.arraycopy(message, 20, payload, 0, payload.length);
    byte[] localChecksum = SHA1.hash(payload);

    // Compare brokered and locally computed checksums
    BigInteger remoteVal = new BigInteger(1,remoteChecksum);
    BigInteger localVal = new BigInteger(1,localChecksum);
    if (remoteVal.equals(localVal)) {
      goodMessages++;
    }
    else {
      badMessages++;
      System.out.println(localVal.toString(16) + " =/= " + remoteVal.toString(16));
    }

    messagesReceived++;

    // Print statistics after receiving every 10000 events
    if ((messagesReceived % 10000) == 0) {
	  System.out.println("Stats: " + goodMessages + " good, " + badMessages + " corrupted");
    }
  }
}
