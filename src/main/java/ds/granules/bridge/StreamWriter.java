package ds.granules.bridge;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Writes frames to an external program: a 4-byte big-endian length, then the bytes. */
public class StreamWriter {
  private final DataOutputStream out;

  public StreamWriter(OutputStream stream) {
    out = new DataOutputStream(new BufferedOutputStream(stream));
  }

  public synchronized void sendMessage(byte[] message) {
    try {
      out.writeInt(message.length);
      out.write(message);
      out.flush();
    } catch (IOException e) {
      System.out.println("Could not write to the external program: " + e.getMessage());
    }
  }
}
