package ds.granules.naadsm.event;

/**
 * this event is sent as a request to begin a zone focus mode.
 */
public class RequestForZoneFocus extends EventType {
    /**
     * Cursor shared by marshalling and unmarshalling; each resets it first.
     */
    int index;
    int worker_ID;
    int dayNumber;
    int indexOfHerdAtCenter;

    byte[] bytes;
    byte[] temp;

    public RequestForZoneFocus() {
        this.type = EventType.REQUEST_FOR_ZONE_FOCUS;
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

    /**
     * Returns a marshalled byte array of the RequestForZoneFocus.
     *
     * @return A byte array representing a RequestForZoneFocus
     */
    public byte[] marshalling() {
        // Layout is type(4), worker_id(4), day_number(4), indexOfHerdAtCenter(4), 16 bytes in all.
        bytes = new byte[this.EventSize[type]];
        temp = new byte[4];
        index = 0;

        temp = EventTypeFactory.int2bytes(this.type); getNextBytes(4);
        temp = EventTypeFactory.int2bytes(this.worker_ID); getNextBytes(4);
        temp = EventTypeFactory.int2bytes(this.dayNumber); getNextBytes(4);
        temp = EventTypeFactory.int2bytes(this.indexOfHerdAtCenter); getNextBytes(4);

        return bytes;
    }

    /**
     * Unmarshall the byte array into a RequestForZoneFocus object.
     *
     * @param bytes The marshalled byte array.
     * @return The RequestForZoneFocus object.
     */
    public RequestForZoneFocus unmarshalling(byte[] bytes) {
        this.bytes = bytes;
        // Skips the 4-byte type field; the type is not checked.
        index = 4;

        getNextValue(4); worker_ID = EventTypeFactory.bytes2int(this.temp);
        getNextValue(4); dayNumber = EventTypeFactory.bytes2int(this.temp);
        getNextValue(4); indexOfHerdAtCenter = EventTypeFactory.bytes2int(this.temp);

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
     * Return the type of this RequestForZoneFocus.
     * @return type of event
     */
    public int getType() {
        return REQUEST_FOR_ZONE_FOCUS;
    }
}
