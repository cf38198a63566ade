package ds.granules.naadsm.event;

/**
 * quarantine event class
 */
public class QuarantineEvent extends EventType {
    /**
     * Cursor shared by marshalling and unmarshalling; each resets it first.
     */
    int index;
    int worker_ID;
    int dayNumber;
    int herd;

    byte[] bytes;
    byte[] temp;

    public QuarantineEvent() {
        this.type = EventType.QUARANTINE;
        this.index = 0;
        this.bytes = new byte[this.EventSize[this.type]];
        this.temp = new byte[4];
    }

    public int getWorkerID() {
        return this.worker_ID;
    }

    public int getDayNumber() {
        return this.dayNumber;
    }

    public int getHerd() {
        return this.herd;
    }

    /**
     * @return Returns a marshalled byte array of the QuarantineEvent.
     */
    public byte[] marshalling() {
        // Layout is type(4), worker_id(4), day_number(4), herd(4), 16 bytes in all.
        bytes = new byte[this.EventSize[type]];
        temp = new byte[4];
        index = 0;

        temp = EventTypeFactory.int2bytes(this.type); getNextBytes(4);
        temp = EventTypeFactory.int2bytes(this.worker_ID); getNextBytes(4);
        temp = EventTypeFactory.int2bytes(this.dayNumber); getNextBytes(4);
        temp = EventTypeFactory.int2bytes(this.herd); getNextBytes(4);

        return bytes;
    }

    /**
     * Unmarshalls the byte array into an QuarantineEvent object.
     *
     * @param bytes The marshalled byte array.
     * @return The QuarantineEvent object.
     */
    public QuarantineEvent unmarshalling(byte[] bytes) {
        this.bytes = bytes;
        // Skips the 4-byte type field; the type set in the constructor is kept.
        index = 4;

        getNextValue(4); worker_ID = EventTypeFactory.bytes2int(this.temp);
        getNextValue(4); dayNumber = EventTypeFactory.bytes2int(this.temp);
        getNextValue(4); herd = EventTypeFactory.bytes2int(this.temp);

        return this;
    }

    public void getNextBytes(int size) {
        for (int i=0; i<size; i++) this.bytes[i+index] = this.temp[i];
        index = index + size;
    }

    public void getNextValue(int size) {
        for (int i=0; i<size; i++) this.temp[i] = this.bytes[i+index];
        index = index + size;
    }

    /**
     * Return the type of this QuarantineEvent.
     * @return type of event
     */
    public int getType() {
        return QUARANTINE;
    }
}
