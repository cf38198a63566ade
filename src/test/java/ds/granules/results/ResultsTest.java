/*
 * Checks that Results survive getBytes and ResultsFactory, that five arbitrary bytes raise
 * MarshallingException, and that ResultPayload encodes numbers big-endian and strings reversibly.
 */
package ds.granules.results;

import ds.granules.exception.MarshallingException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ResultsTest {

  @Test
  void resultsSurviveMarshalling() throws Exception {
    Results results = new Results("instance-1", true, true);
    results.setResultType(7);
    results.setResultPayload(new byte[] {1, 0, -1});
    Results back = ResultsFactory.getInstance().getResults(results.getBytes());
    assertEquals("instance-1", back.getInstanceIdentifier());
    assertEquals(7, back.getResultType());
    assertArrayEquals(new byte[] {1, 0, -1}, back.getResultPayload());
    assertThrows(MarshallingException.class,
                 () -> ResultsFactory.getInstance().getResults(new byte[] {1, 2, 3, 4, 5}));
  }

  @Test
  void payloadsRoundTripBigEndian() throws Exception {
    ResultPayload payload = ResultPayload.getInstance();
    // 1000 is 0x03E8: bytes 0, 0, 3 and 0xE8, which as a signed byte is -24.
    assertArrayEquals(new byte[] {0, 0, 3, -24}, payload.getBytes(1000));
    assertEquals(-5, payload.getInt(payload.getBytes(-5)));
    // A long encodes to 8 bytes even for 1, and the Long.MIN_VALUE round trip checks the sign bit.
    assertEquals(8, payload.getBytes(1L).length);
    assertEquals(Long.MIN_VALUE, payload.getLong(payload.getBytes(Long.MIN_VALUE)));
    // The non-ASCII character checks that the string encoding survives the round trip.
    assertEquals("TERMINATE ü", payload.getString(payload.getBytes("TERMINATE ü")));
  }
}
