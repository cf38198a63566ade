package ds.granules.results;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * What an operation writes: a payload with a type tag, carrying the identifier of the operation
 * instance that created it. ResultsFactory turns the marshalled form back into a Results.
 */
public class Results implements Serializable {
  private final String instanceIdentifier;
  private final boolean completeResult;
  private final boolean processingComplete;
  private int resultType;
  private byte[] resultPayload = new byte[0];

  public Results(String instanceIdentifier, boolean completeResult, boolean processingComplete) {
    this.instanceIdentifier = instanceIdentifier;
    this.completeResult = completeResult;
    this.processingComplete = processingComplete;
  }

  public void setResultPayload(byte[] resultPayload) {
    this.resultPayload = resultPayload;
  }

  public byte[] getResultPayload() {
    return resultPayload;
  }

  public void setResultType(int resultType) {
    this.resultType = resultType;
  }

  public int getResultType() {
    return resultType;
  }

  public String getInstanceIdentifier() {
    return instanceIdentifier;
  }

  public boolean isProcessingComplete() {
    return processingComplete;
  }

  /** The form that writeResults publishes and ResultsFactory.getResults reads. */
  public byte[] getBytes() {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeInt(ResultsFactory.MAGIC);
      out.writeUTF(instanceIdentifier);
      out.writeBoolean(completeResult);
      out.writeBoolean(processingComplete);
      out.writeInt(resultType);
      out.writeInt(resultPayload.length);
      out.write(resultPayload);
      return bytes.toByteArray();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }
}
