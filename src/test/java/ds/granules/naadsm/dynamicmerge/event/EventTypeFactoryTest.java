/*
 * Builds OutputVariableValue events byte by byte and decodes them through EventTypeFactory,
 * checking both the float and the integer value paths. It also marshals several other event types
 * and decodes them again. The encoded length must match the type's EventSize entry, and the
 * decoded fields must match the ones that were set.
 */
package ds.granules.naadsm.dynamicmerge.event;

import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EventTypeFactoryTest {

  /**
   * The buffer is big-endian, ByteBuffer's default: three ints, the data-type byte, then the
   * 4-byte value. That fills 17 of the 21 bytes and leaves the rest zero.
   */
  static OutputVariableValue decode(int code, byte dataType, ByteBuffer value) {
    ByteBuffer event = ByteBuffer.allocate(21).putInt(15).putInt(3).putInt(code).put(dataType);
    // flip sets the value buffer's limit to the 4 bytes written and its position to 0, so put
    // copies exactly those bytes.
    event.put(value.flip());
    // array returns the whole 21-byte backing array whatever the buffer's position is.
    return (OutputVariableValue) EventTypeFactory.createEventType(event.array());
  }

  @Test
  void floatAndIntegerValuesDecodeToTheirValues() {
    // Data type 1 carries a float, read back through getFValue.
    OutputVariableValue share = decode(2, (byte) 1, ByteBuffer.allocate(4).putFloat(0.35f));
    assertEquals(0.35f, share.getFValue());
    assertEquals(2, share.getVarCode());
    // Data type 0 carries an int, read back through getIValue.
    assertEquals(14, decode(3, (byte) 0, ByteBuffer.allocate(4).putInt(14)).getIValue());
  }

  /** Each event, marshalled at its EventSize, decodes to the fields it was given. */
  @Test
  void eventsSurviveMarshalling() {
    // Each field gets a distinct non-default value, so a field that is dropped or swapped during
    // marshalling shows up.
    RequestForVaccination vaccinate = new RequestForVaccination();
    vaccinate.worker_ID = 2;
    vaccinate.day_number = 3;
    vaccinate.reason = 6;
    vaccinate.flag = true;
    vaccinate.minDay = 7;
    vaccinate = (RequestForVaccination) roundTrip(vaccinate);
    assertEquals(2, vaccinate.worker_ID);
    assertEquals(3, vaccinate.day_number);
    assertEquals(6, vaccinate.reason);
    assertTrue(vaccinate.flag);
    assertEquals(7, vaccinate.minDay);

    RequestOfDestruction destroy = new RequestOfDestruction();
    destroy.worker_ID = 2;
    destroy.index_of_herds = 4;
    destroy.reason = 6;
    destroy = (RequestOfDestruction) roundTrip(destroy);
    assertEquals(2, destroy.worker_ID);
    assertEquals(4, destroy.index_of_herds);
    assertEquals(6, destroy.reason);

    Vaccination vaccination = new Vaccination();
    vaccination.worker_ID = 2;
    vaccination.index_of_herds = 4;
    vaccination = (Vaccination) roundTrip(vaccination);
    assertEquals(2, vaccination.worker_ID);
    assertEquals(4, vaccination.index_of_herds);

    VaccinationCanceled canceled = new VaccinationCanceled();
    canceled.worker_ID = 2;
    canceled.day_requested = 5;
    canceled = (VaccinationCanceled) roundTrip(canceled);
    assertEquals(2, canceled.worker_ID);
    assertEquals(5, canceled.day_requested);

    TraceResult trace = new TraceResult();
    trace.worker_ID = 2;
    trace.trace_direction = 1;
    trace = (TraceResult) roundTrip(trace);
    assertEquals(2, trace.worker_ID);
    assertEquals(1, trace.trace_direction);

    AttemptToInfect attempt = new AttemptToInfect();
    attempt.infectiousClinicalPeriod = 4;
    attempt.immunePeriod = 9;
    attempt = (AttemptToInfect) roundTrip(attempt);
    assertEquals(4, attempt.infectiousClinicalPeriod);
    assertEquals(9, attempt.immunePeriod);
  }

  /**
   * The length check against EventSize[getType()] fails on a size-table mismatch before the bytes
   * are ever decoded.
   */
  static EventType roundTrip(EventType event) {
    byte[] bytes = event.marshalling();
    assertEquals(EventType.EventSize[event.getType()], bytes.length);
    return EventTypeFactory.createEventType(bytes);
  }
}
