package ds.granules;

import cgl.narada.broker.BrokerServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the broker in this JVM and the framework's programs (Resources, deployers, clients) as
 * child processes, as a user would; close() ends every process and the broker.
 */
public class Cluster implements AutoCloseable {
  private final BrokerServer broker;
  private final List<Program> programs = new ArrayList<Program>();

  public Cluster() throws IOException {
    broker = new BrokerServer(0);
  }

  public String port() {
    return String.valueOf(broker.getPort());
  }

  /** A Resource connected to this cluster's broker, ready for discovery; JVM options such as -D. */
  public Program resource(File workingDirectory, String... jvmOptions) throws Exception {
    Program resource = start(workingDirectory, List.of(jvmOptions), "ds.granules.scheduler.Resource",
                             "localhost", port());
    resource.await("Resource ready", 20000);
    return resource;
  }

  /** Runs a main class with the given arguments, e.g. a deployer with "localhost", port(). */
  public Program start(File workingDirectory, String mainClass, String... args)
    throws IOException {
    return start(workingDirectory, List.of(), mainClass, args);
  }

  public Program start(File workingDirectory, List<String> jvmOptions, String mainClass,
                       String... args) throws IOException {
    List<String> command = new ArrayList<String>();
    command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
    command.add("-Xmx512m");
    command.addAll(jvmOptions);
    command.add("-cp");
    command.add(System.getProperty("java.class.path"));
    command.add(mainClass);
    command.addAll(List.of(args));
    return start(workingDirectory, command);
  }

  public Program start(File workingDirectory, List<String> command) throws IOException {
    ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
    if (workingDirectory != null) {
      builder.directory(workingDirectory);
    }
    Program program = new Program(builder.start());
    synchronized (programs) {
      programs.add(program);
    }
    return program;
  }

  public void close() throws IOException {
    synchronized (programs) {
      for (Program program : programs) {
        program.stop();
      }
    }
    broker.stop();
  }

  /** A child process whose output (stdout and stderr) is collected. */
  public static class Program {
    private final Process process;
    private final StringBuffer output = new StringBuffer();
    private final Writer input;

    Program(Process process) {
      this.process = process;
      this.input = new OutputStreamWriter(process.getOutputStream());
      Thread reader = new Thread(new Runnable() {
          public void run() {
            try (BufferedReader lines =
                   new BufferedReader(new InputStreamReader(process.getInputStream()))) {
              String line;
              while ((line = lines.readLine()) != null) {
                output.append(line).append('\n');
                if (System.getProperty("showOutput") != null) {
                  System.out.println("[" + process.pid() + "] " + line);
                }
              }
            } catch (IOException e) {
              // The process ended.
            }
          }
        });
      reader.setDaemon(true);
      reader.start();
    }

    public String output() {
      return output.toString();
    }

    /** Waits until the output holds the text; fails with the output so far when it does not. */
    public void await(String text, long timeoutMillis) throws InterruptedException {
      long deadline = System.currentTimeMillis() + timeoutMillis;
      while (output.indexOf(text) < 0) {
        if (System.currentTimeMillis() > deadline) {
          throw new AssertionError("No \"" + text + "\" within " + timeoutMillis + " ms in:\n"
                                   + output);
        }
        Thread.sleep(50);
      }
    }

    /** Types a line on the program's standard input. */
    public void send(String line) throws IOException {
      input.write(line + "\n");
      input.flush();
    }

    public int waitFor(long timeoutMillis) throws InterruptedException {
      if (!process.waitFor(timeoutMillis, java.util.concurrent.TimeUnit.MILLISECONDS)) {
        throw new AssertionError("Still running after " + timeoutMillis + " ms:\n" + output);
      }
      return process.exitValue();
    }

    /** Ends the process and every process it started. */
    public void stop() {
      process.descendants().forEach(ProcessHandle::destroyForcibly);
      process.destroyForcibly();
      try {
        process.waitFor();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }
}
