/*
 * Exercises the Python collaboration sample: a helper writes a 40x30 binary PPM whose pixels
 * follow from their coordinates and submits it with the Python map and reduce scripts, and a
 * checker compares the 80x60 output against each input pixel doubled in both directions. Three
 * tests use different deployer classes: one checks completion and status, one checks the image is
 * written again after Reducer/Initialize is published, and one spreads the boxes over two
 * Resources. A last test drives JavaPythonCommunication against a small echo script.
 */
package ds.granules.samples.pythonColl;

import cgl.narada.broker.Publish;

import ds.granules.Cluster;
import ds.granules.bridge.JavaByteMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class PyCollJobTest {
  @TempDir
  File dir;

  /**
   * Starts the deployer, types a submit whose box width is no number, then submits a 40x30 image
   * in 10x10 boxes, zoom 2.
   */
  private Cluster.Program submit(Cluster cluster, Class<?> deployerClass, int maps) throws Exception {
    File in = new File(dir, "in.ppm");
    // P6 header with a comment line; pixels follow row by row, 3 bytes each, so pixel (x, y)
    // starts at head.length + (y * 40 + x) * 3.
    byte[] head = "P6\n# test\n40 30\n255\n".getBytes(StandardCharsets.US_ASCII);
    byte[] image = new byte[head.length + 40 * 30 * 3];
    System.arraycopy(head, 0, image, 0, head.length);
    for (int y = 0; y < 30; y++) {
      for (int x = 0; x < 40; x++) {
        System.arraycopy(pixel(x, y), 0, image, head.length + (y * 40 + x) * 3, 3);
      }
    }
    Files.write(in.toPath(), image);
    Cluster.Program deployer = cluster.start(null, deployerClass.getName(), "localhost", cluster.port());
    deployer.await("List the set of commands", 20000);
    String programs = new File("src/main/python/mainMap.py").getAbsolutePath() + " "
      + new File("src/main/python/mainReduce.py").getAbsolutePath() + " " + in;
    // The malformed submit goes first, so the valid one after it only runs if the deployer keeps
    // reading commands.
    deployer.send("submit " + maps + " " + programs + " ten");
    // After the scripts and input come width and height 10, zoom 2, the output file, and the text
    // that becomes the output header's comment.
    deployer.send("submit " + maps + " " + programs + " 10 10 2 " + new File(dir, "out.ppm") + " car");
    return deployer;
  }

  private static byte[] pixel(int x, int y) {
    // Values wrap into bytes, e.g. x = 39 gives 234, read as -22; the red byte differs for every
    // x, so a misplaced box shows.
    return new byte[] {(byte) (x * 6), (byte) (y * 8), (byte) (x + y)};
  }

  /** out.ppm is the input zoomed by 2, with the description in a comment. */
  private void assertZoomedImage() throws Exception {
    byte[] out = Files.readAllBytes(new File(dir, "out.ppm").toPath());
    // Zoom 2 doubles 40x30 to 80x60.
    byte[] head = "P6\n# car\n80 60\n255\n".getBytes(StandardCharsets.US_ASCII);
    assertEquals(new String(head, StandardCharsets.US_ASCII),
                 new String(out, 0, head.length, StandardCharsets.US_ASCII));
    assertEquals(head.length + 80 * 60 * 3, out.length);
    for (int y = 0; y < 60; y++) {
      for (int x = 0; x < 80; x++) {
        int at = head.length + (y * 80 + x) * 3;
        // Output pixel (x, y) must equal input pixel (x / 2, y / 2): integer division maps each
        // 2x2 block to one source pixel, e.g. (5, 3) to (2, 1).
        assertArrayEquals(pixel(x / 2, y / 2), new byte[] {out[at], out[at + 1], out[at + 2]},
                          "pixel " + x + "," + y);
      }
    }
  }

  @Test
  void theMapsZoomTheBoxesAndTheReducerWritesTheImage() throws Exception {
    try (Cluster cluster = new Cluster()) {
      cluster.resource(null);
      Cluster.Program deployer = submit(cluster, PyCollDeployer.class, 2);
      deployer.await("completed.", 30000);
      deployer.send("status");
      // Three operations: the two maps and one reducer.
      deployer.await("3 deployed, 0 running, 3 complete", 5000);
      assertZoomedImage();
    }
  }

  @Test
  void theRepReducerWritesTheImageAgainOnEachInitializeMessage() throws Exception {
    try (Cluster cluster = new Cluster()) {
      Cluster.Program resource = cluster.resource(null);
      submit(cluster, PyCollDeployerRep.class, 2);
      resource.await("Wrote ", 30000);
      File out = new File(dir, "out.ppm");
      // Deleting the first output makes the final check see only the file written after the
      // re-publish; delete must succeed.
      assertEquals(true, out.delete());
      // Publishes on Reducer/Initialize through the broker as a separate program.
      cluster.start(null, Publish.class.getName(), "localhost", cluster.port(), "Reducer/Initialize");
      resource.await("again", 10000);
      long deadline = System.currentTimeMillis() + 20000;
      // Polls until a 'Wrote ' line appears after the first 'again', failing once 20 s have
      // passed.
      while (resource.output().indexOf("Wrote ", resource.output().indexOf("again")) < 0) {
        assertFalse(System.currentTimeMillis() > deadline, resource.output());
        Thread.sleep(50);
      }
      assertZoomedImage();
    }
  }

  @Test
  void eachMapTakesTheBoxesWhoseIndexModuloTheWorkersIsItsNumber() throws Exception {
    try (Cluster cluster = new Cluster()) {
      Cluster.Program first = cluster.resource(null);
      // Two Resources, and the output of both is searched together for the maps' log lines.
      Cluster.Program second = cluster.resource(null);
      submit(cluster, PyCollDeploy1Shot.class, 3).await("completed.", 30000);
      List<Integer> boxes = new ArrayList<Integer>();
      // Group 1 is the map number, a single digit, enough for 3 maps; group 2 is the box.
      Matcher zoomed = Pattern.compile("map \\((\\d)\\) of 3: zoomed box (\\d+)")
        .matcher(first.output() + second.output());
      while (zoomed.find()) {
        int box = Integer.parseInt(zoomed.group(2));
        // Box b must be zoomed by map b % 3, e.g. box 7 by map 1.
        assertEquals(box % 3, Integer.parseInt(zoomed.group(1)), "box " + box);
        boxes.add(box);
      }
      boxes.sort(null);
      // A 40x30 image in 10x10 boxes has 4 x 3 = 12 boxes, each zoomed once: a duplicate or a gap
      // breaks the equality.
      assertEquals(List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11), boxes);
    }
  }

  @Test
  void theSocketBridgeWaitsForTheScriptToListen() throws Exception {
    File script = new File(dir, "echo.py");
    // The script waits 0.5 s before listening, so the bridge must keep trying to connect; it
    // echoes one frame of 4 big-endian length bytes and that many following bytes.
    Files.writeString(script.toPath(), "import socket, sys, time\n"
                      + "time.sleep(0.5)\n"
                      + "server = socket.create_server(('127.0.0.1', int(sys.argv[1])))\n"
                      + "server.settimeout(20)\n"
                      + "stream = server.accept()[0].makefile('rwb')\n"
                      + "head = stream.read(4)\n"
                      + "stream.write(head + stream.read(int.from_bytes(head, 'big')))\n"
                      + "stream.flush()\n");
    int port;
    // Borrows a free port from the system and closes it at once so the script can bind it.
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    BlockingQueue<byte[]> answers = new LinkedBlockingQueue<byte[]>();
    try {
      JavaPythonCommunication program =
        new JavaPythonCommunication(script + " " + port, answers::add, port);
      JavaByteMessage message = new JavaByteMessage(2);
      message.setDescription("0 2");
      program.sendMessage(message);
      assertEquals("0 2", new JavaByteMessage(answers.poll(10, TimeUnit.SECONDS)).getDescription());
    } finally {
      // Stops the script if it is still running.
      ProcessHandle.current().children().forEach(ProcessHandle::destroy);
    }
  }
}
