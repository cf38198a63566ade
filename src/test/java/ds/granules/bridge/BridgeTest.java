/*
 * Checks the byte framing between a JavaGenericComputation and an external program. cat is the
 * program, so each frame comes back unchanged to the handler. Two frames are tested: one with
 * input and a non-ASCII description, and one with neither. Each is checked both as raw bytes and
 * as a JavaByteMessage decoded from those bytes.
 */
package ds.granules.bridge;

import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class BridgeTest {

  /** cat sends every frame back as it got it, so what the handler gets is what was framed. */
  @Test
  void framesGoToTheProgramAndBackWithAndWithoutDescription() throws Exception {
    BlockingQueue<byte[]> frames = new LinkedBlockingQueue<byte[]>();
    JavaGenericComputation jc = new JavaGenericComputation("test");
    jc.startExecution("cat", 0, frames::add);
    try {
      JavaByteMessage described = new JavaByteMessage(5);
      described.setInput(new byte[] {1, 2, 3});
      described.setDescription("été");
      JavaByteMessage plain = new JavaByteMessage(7);
      jc.sendMessage(described);
      jc.sendMessage(plain);

      byte[] first = frames.poll(10, TimeUnit.SECONDS);
      ByteBuffer layout = ByteBuffer.wrap(first);
      // Layout traced: id 5, input length 3, the three input bytes ending at offset 11, then
      // description length 5 (two bytes for each é in UTF-8, one for t), then those 5 bytes, so 4
      // + 4 + 3 + 4 + 5 = 20 bytes.
      assertEquals(5, layout.getInt());
      assertEquals(3, layout.getInt());
      layout.position(11);
      assertEquals(5, layout.getInt());
      assertEquals(20, first.length);
      JavaByteMessage back = new JavaByteMessage(first);
      assertArrayEquals(new byte[] {1, 2, 3}, back.getInput());
      assertEquals("été", back.getDescription());

      byte[] second = frames.poll(10, TimeUnit.SECONDS);
      // With no input and no description, the frame is id 7 and two zero lengths, 12 bytes; a zero
      // description length decodes as null, not as an empty string.
      assertArrayEquals(new byte[] {0, 0, 0, 7, 0, 0, 0, 0, 0, 0, 0, 0}, second);
      assertEquals(0, new JavaByteMessage(second).getInput().length);
      assertNull(new JavaByteMessage(second).getDescription());
    } finally {
      // Ends the cat child launched by startExecution, found by its command path, so it does not
      // outlive the test.
      ProcessHandle.current().children()
        .filter(p -> p.info().command().orElse("").endsWith("/cat")).forEach(ProcessHandle::destroy);
    }
  }
}
