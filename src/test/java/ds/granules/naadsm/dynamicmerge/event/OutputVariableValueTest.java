package ds.granules.naadsm.dynamicmerge.event;

import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;

import static org.junit.jupiter.api.Assertions.assertEquals;

class OutputVariableValueTest {

  static OutputVariableValue decode(int code, byte dataType, ByteBuffer value) {
    ByteBuffer event = ByteBuffer.allocate(21).putInt(15).putInt(3).putInt(code).put(dataType);
    event.put(value.flip());
    return (OutputVariableValue) EventTypeFactory.createEventType(event.array());
  }

  @Test
  void floatAndIntegerValuesDecodeToTheirValues() {
    OutputVariableValue share = decode(2, (byte) 1, ByteBuffer.allocate(4).putFloat(0.35f));
    assertEquals(0.35f, share.getFValue());
    assertEquals(2, share.getVarCode());
    assertEquals(14, decode(3, (byte) 0, ByteBuffer.allocate(4).putInt(14)).getIValue());
  }
}
