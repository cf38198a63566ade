package ds.granules.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/** Runs an external command and waits for it. */
public class SystemCommand {

  /**
   * Runs the command in the directory with the environment (null: this process's), echoing its
   * output when debug is true, and returns its exit code.
   */
  public int executeCommand(String command, String[] environment, File workingDirectory,
                            boolean debug) throws IOException, InterruptedException {
    ProcessBuilder builder = new ProcessBuilder(command.trim().split("\\s+"));
    builder.directory(workingDirectory).redirectErrorStream(true);
    if (environment != null) {
      builder.environment().clear();
      for (String variable : environment) {
        int equals = variable.indexOf('=');
        builder.environment().put(variable.substring(0, equals), variable.substring(equals + 1));
      }
    }
    Process process = builder.start();
    process.getOutputStream().close();
    BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
    String line;
    while ((line = output.readLine()) != null) {
      if (debug) {
        System.out.println(line);
      }
    }
    return process.waitFor();
  }
}
