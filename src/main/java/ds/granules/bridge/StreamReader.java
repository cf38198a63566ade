package ds.granules.bridge;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the frames an external program writes, on a thread of its own, and hands each to the
 * handler.
 */
public class StreamReader extends Thread {
  private final DataInputStream in;
  private final JavaMessageHandler handler;

  public StreamReader(InputStream stream, JavaMessageHandler handler) {
    this.in = new DataInputStream(new BufferedInputStream(stream));
    this.handler = handler;
    setDaemon(true);
    start();
  }

  public void run() {
    try {
      while (true) {
        byte[] frame = new byte[in.readInt()];
        in.readFully(frame);
        try {
          handler.handleMessage(frame);
        } catch (RuntimeException e) {
          e.printStackTrace();
        }
      }
    } catch (IOException e) {
      // The program closed its output.
    }
  }
}
