/*
 * Checks that EventTypeFactory decodes each raw event and that marshalling the decoded event gives
 * back the identical byte array.
 */
package ds.granules.naadsm.resplit.event;

import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

class EventRoundTripTest {

  /** A received event decodes from the given bytes and marshals back to the same bytes. */
  @Test
  void vaccinationAndTraceEventsDecodeAndMarshalBackUnchanged() {
    // Each buffer is sized exactly to its puts, 4 bytes per int and 1 per byte: the first holds 7
    // ints and one byte, so 29; the leading int differs per event.
    byte[][] events = {
      ByteBuffer.allocate(29).putInt(16).putInt(2).putInt(5).putInt(7).putInt(1).putInt(3).put((byte) 1).putInt(4).array(),
      ByteBuffer.allocate(20).putInt(17).putInt(2).putInt(5).putInt(7).putInt(3).array(),
      ByteBuffer.allocate(16).putInt(18).putInt(2).putInt(5).putInt(7).array(),
      ByteBuffer.allocate(28).putInt(8).putInt(2).putInt(5).putInt(7).putInt(9).putInt(1).putInt(2).array()};
    for (byte[] event : events) {
      assertArrayEquals(event, EventTypeFactory.createEventType(event).marshalling());
    }
  }
}
