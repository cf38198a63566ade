package ds.granules.bridge;

import java.io.IOException;
import java.io.Serializable;

/**
 * Runs an external program and exchanges frames with it: its standard input takes what
 * sendMessage writes, each frame on its standard output goes to the handler, and its standard
 * error is echoed.
 */
public class JavaGenericComputation implements Serializable {
  private final String name;
  private transient Process process;
  private transient StreamWriter writer;

  public JavaGenericComputation(String name) {
    this.name = name;
  }

  /** Starts the command line; mode 0 talks to the program through its standard streams. */
  public void startExecution(String commandLine, int mode, JavaMessageHandler handler)
    throws IOException {
    process = new ProcessBuilder(commandLine.trim().split("\\s+")).start();
    writer = new StreamWriter(process.getOutputStream());
    new StreamReader(process.getInputStream(), handler);
    new StreamStringReader(process.getErrorStream());
  }

  public void sendMessage(JavaByteMessage message) throws IOException {
    if (writer == null) {
      throw new IOException(name + ": no program was started");
    }
    writer.sendMessage(message.toByteArray());
  }
}
