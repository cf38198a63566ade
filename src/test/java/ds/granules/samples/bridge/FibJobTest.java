/*
 * Runs the Fibonacci bridge sample: a Resource, the FibDeployer and its LoadGenerator client as
 * separate programs, driven by typing into the client's console and matching its output. The
 * second test drives JavaGenericComputation alone against a Python program, sending numbers and
 * reading the answers from a queue.
 */
package ds.granules.samples.bridge;

import ds.granules.Cluster;
import ds.granules.bridge.JavaByteMessage;
import ds.granules.bridge.JavaGenericComputation;
import ds.granules.results.ResultPayload;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class FibJobTest {

  @Test
  void theLoadGeneratorGetsFibonacciNumbersWhileSubscribed() throws Exception {
    try (Cluster cluster = new Cluster()) {
      Cluster.Program resource = cluster.resource(null);
      cluster.start(null, FibDeployer.class.getName(), "localhost", cluster.port());
      resource.await("Deployed ds.granules.samples.bridge.FibMap", 20000);
      Cluster.Program client =
        cluster.start(null, LoadGenerator.class.getName(), "localhost", cluster.port());
      // Waits for the client's command help before typing anything.
      client.await("quit the system", 20000);
      client.send("10");
      client.await("result: 55", 10000);
      client.send("p");
      client.send("20 3");
      String again = "result: 6765\nGot: 20\ngenerating event\nPublishing event\n"
        + "SimpleClient: Received results on {WorkerStream/Result}\n";
      // The '20 3' line yields three results of 6765, fib(20); the awaited text is the first
      // result followed twice by the logs of another send and its result.
      client.await(again + again + "result: 6765", 10000);
      client.send("u");
      client.send("10");
      Thread.sleep(1000);
      client.send("s");
      client.send("10");
      String sent = "Got: 10\ngenerating event\nPublishing event\n";
      // Between u and s no result arrives: the awaited text shows the sends of both 10s and only
      // then a single received result of 55.
      client.await(sent + sent + "SimpleClient: Received results on {WorkerStream/Result}\n"
                   + "result: 55", 10000);
      client.send("q");
      assertEquals(0, client.waitFor(10000));
      client.await("exiting, sent 4 numbers to fib", 0);
    }
  }

  @Test
  void theProgramAnswersTheEdgesOfTheLong() throws Exception {
    BlockingQueue<byte[]> answers = new LinkedBlockingQueue<byte[]>();
    JavaGenericComputation jc = new JavaGenericComputation("FibJobTest");
    // Each answer the program sends back is added to the queue as raw bytes.
    jc.startExecution("python3 " + new File("stubs/fib/fib.py").getAbsolutePath(), 0, answers::add);
    try {
      // Pairs of n and fib(n): 0 and 1 are the base cases, and fib(92) is the largest Fibonacci
      // number that fits in a signed long.
      long[][] cases = {{0, 0}, {1, 1}, {92, 7540113804746346429L}};
      for (long[] c : cases) {
        JavaByteMessage request = new JavaByteMessage(0);
        request.setInput(ResultPayload.getInstance().getBytes(c[0]));
        jc.sendMessage(request);
        byte[] answer = new JavaByteMessage(answers.poll(5, TimeUnit.SECONDS)).getInput();
        // The answer is read as a big-endian long, matching how ResultPayload encoded the request.
        assertEquals(c[1], ByteBuffer.wrap(answer).getLong(), "fib(" + c[0] + ")");
      }
    } finally {
      // Destroys child processes, the Python program among them, even when an assertion failed.
      ProcessHandle.current().children().forEach(ProcessHandle::destroy);
    }
  }
}
