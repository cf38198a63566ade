/*
 * Serializes an infection-attempt event to a fixed byte layout and reads it back. marshalling
 * writes nine 4-byte ints in order: type, worker ID, day, infecting herd, infected herd, contact
 * type, and the latent, subclinical and clinical periods. unmarshalling reads the same order
 * starting at offset 4, skipping the type. Both walk the shared cursor index through bytes, with
 * temp as the staging buffer for getNextBytes and getNextValue.
 */
package ds.granules.naadsm.portionaldynamicmerge.event;

public class AttemptToInfect extends EventType {
  /**
   * Cursor into bytes; marshalling resets it to 0, unmarshalling sets it to 4, and each copy
   * helper advances it.
   */
  int index;
  int worker_ID;
  int dayNumber;
  int indexOfInfectingHerd;
  int indexOfInfectedHerd;
  int contactType;
  int latentPeriod;
  int infectiousSubclinicalPeriod;
  int infectiousClinicalPeriod;
  int immunePeriod;

  byte[] bytes; // whole event
  byte[] temp; //current value

  public AttemptToInfect() {
      this.type = ATTEMPT_TO_INFECT;
      this.index = 0;
      bytes = new byte[EventSize[type]];
      temp = new byte[4];
  }

  public int getWorkerID() {
      return worker_ID;
  }

  public int getDayNumber() {
      return dayNumber;
  }

  @Override
  public byte[] marshalling() {
      // A fresh buffer is made on each call; the nine ints fill offsets 0 to 35, so
      // EventSize[type] must be at least 36 or a copy throws ArrayIndexOutOfBoundsException.
      bytes = new byte[EventSize[type]];
      temp = new byte[4];

      index = 0;
      temp = EventTypeFactory.int2bytes(type);
      getNextBytes(4);
      temp = EventTypeFactory.int2bytes(this.worker_ID);
      getNextBytes(4);
      temp = EventTypeFactory.int2bytes(this.dayNumber);
      getNextBytes(4);
      temp = EventTypeFactory.int2bytes(this.indexOfInfectingHerd);
      getNextBytes(4);
      temp = EventTypeFactory.int2bytes(this.indexOfInfectedHerd);
      getNextBytes(4);
      temp = EventTypeFactory.int2bytes(this.contactType);
      getNextBytes(4);
      temp = EventTypeFactory.int2bytes(this.latentPeriod);
      getNextBytes(4);
      temp = EventTypeFactory.int2bytes(this.infectiousSubclinicalPeriod);
      getNextBytes(4);
      temp = EventTypeFactory.int2bytes(this.infectiousClinicalPeriod);
      getNextBytes(4);

      return bytes;
  }

  @Override
  public AttemptToInfect unmarshalling(byte[] bytes) {
      // no need to update 'type', cause it always should be 'ATTEMPT_TO_INFECT'
      this.bytes = bytes;
      // Offset 4 skips the type int; the given array must hold at least 36 bytes.
      index = 4;

      getNextValue(4);
      this.worker_ID = EventTypeFactory.bytes2int(temp);
      getNextValue(4);
      this.dayNumber = EventTypeFactory.bytes2int(temp);
      getNextValue(4);
      this.indexOfInfectingHerd = EventTypeFactory.bytes2int(temp);
      getNextValue(4);
      this.indexOfInfectedHerd = EventTypeFactory.bytes2int(temp);
      getNextValue(4);
      this.contactType = EventTypeFactory.bytes2int(temp);
      getNextValue(4);
      this.latentPeriod = EventTypeFactory.bytes2int(temp);
      getNextValue(4);
      this.infectiousSubclinicalPeriod = EventTypeFactory.bytes2int(temp);
      getNextValue(4);
      this.infectiousClinicalPeriod = EventTypeFactory.bytes2int(temp);

      return this;
  }

  /**
   * Copies the first size bytes of temp into bytes at index, then advances index; temp must hold
   * at least size bytes.
   */
  public void getNextBytes(int size) {
      for (int i = 0; i < size; i++) {
          bytes[i + index] = temp[i];
      }
      index += size;
  }

  /**
   * Reverse of getNextBytes: fills temp from bytes at index; temp is four bytes long, so size must
   * not exceed 4.
   */
  public void getNextValue(int size) {
      for (int i = 0; i < size; i++) {
          temp[i] = bytes[i + index];
      }
      index += size;
  }

  @Override
  public int getType() {
      return ATTEMPT_TO_INFECT;
  }
}
