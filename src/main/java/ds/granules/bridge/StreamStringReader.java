package ds.granules.bridge;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/** Echoes the text lines an external program writes, on a thread of its own. */
public class StreamStringReader extends Thread {
  private final BufferedReader in;

  public StreamStringReader(InputStream stream) {
    in = new BufferedReader(new InputStreamReader(stream));
    setDaemon(true);
    start();
  }

  public void run() {
    try {
      String line;
      while ((line = in.readLine()) != null) {
        System.out.println(line);
      }
    } catch (IOException e) {
      // The program closed its output.
    }
  }
}
