package ds.granules.samples.bridge;

import cgl.narada.event.NBEvent;

import ds.granules.bridge.JavaByteMessage;
import ds.granules.bridge.JavaGenericComputation;
import ds.granules.bridge.JavaMessageHandler;
import ds.granules.dataset.DatasetException;
import ds.granules.dataset.StreamingAccess;
import ds.granules.operation.MapReduceBase;
import ds.granules.operation.MapReduceException;
import ds.granules.operation.ProcessingException;
import ds.granules.results.Results;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * Hands each n that arrives on "WorkerStreams/Fib" to the external Fibonacci program and writes
 * each answer it sends back on "WorkerStream/Result". The program's command line is the system
 * property fibCommand of the Resource, by default python3 with stubs/fib/fib.py under the
 * Resource's working directory.
 */
public class FibMap extends MapReduceBase implements JavaMessageHandler {
  private JavaGenericComputation jc;

  public FibMap() {
    setDomain("Generic");
    setVersionInformation(200);
    setOperationIdentifier("FibID");
    setInitializationNeeded(true);
    jc = new JavaGenericComputation("Fib");
  }

  @Override
  public void initialize(Properties processingDirectives) {
    String command = System.getProperty("fibCommand",
      "python3 " + new File("stubs/fib/fib.py").getAbsolutePath());
    try {
      jc.startExecution(command, 0, this);
    } catch (IOException e) {
      System.out.println("Could not start the Fibonacci program: " + e.getMessage());
    }
    setInitializationComplete();
  }

  @Override
  public void execute() throws ProcessingException {
    try {
      StreamingAccess access =
        (StreamingAccess) getDatasetCollection().getDataset("FibDataset");
      while (access.isDataAvailable()) {
        NBEvent nbEvent = access.getStreamingData();
        JavaByteMessage message = new JavaByteMessage(0);
        message.setInput(nbEvent.getContentPayload());
        jc.sendMessage(message);
      }
    } catch (DatasetException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Receives fib(n) from the program as an 8-byte big-endian long, the bytes of
   * ResultPayload.getBytes(long), and writes it on "WorkerStream/Result".
   */
  public void handleMessage(byte[] msg) {
    Results results = createResults(true, false);
    results.setResultPayload(new JavaByteMessage(msg).getInput());
    try {
      writeResults("WorkerStream/Result", results);
    } catch (MapReduceException e) {
      e.printStackTrace();
    }
  }
}
