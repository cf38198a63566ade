package ds.granules.naadsm.event;

/**
 * public announcement event class
 */
public class PublicAnnouncementEvent extends EventType {
    /**
     * Cursor shared by marshalling and unmarshalling; each resets it first.
     */
    int index;
    int worker_ID;
    int dayNumber;

    byte[] bytes;
    byte[] temp;

    public PublicAnnouncementEvent() {
        this.type = EventType.PUBLIC_ANNOUNCEMENT;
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
     * Returns a marshalled byte array of the PublicAnnouncementEvent.
     *
     * @return A marshalled byte array
     */
    public byte[] marshalling() {
        // Layout is type(4), worker_id(4), day_number(4), 12 bytes in all.
        bytes = new byte[this.EventSize[type]];
        temp = new byte[4];
        index = 0;

        temp = EventTypeFactory.int2bytes(this.type); getNextBytes(4);
        temp = EventTypeFactory.int2bytes(this.worker_ID); getNextBytes(4);
        temp = EventTypeFactory.int2bytes(this.dayNumber); getNextBytes(4);

        return bytes;
    }

    /**
     * Unmarshalls the byte array into a PublicAnnouncementEvent object.
     *
     * @param bytes The marshalled byte array.
     * @return The PublicAnnouncementEvent object.
     */
    public PublicAnnouncementEvent unmarshalling(byte[] bytes) {
        this.bytes = bytes;
        // Skips the 4-byte type field, which is not checked against this class.
        index = 4;

        getNextValue(4); worker_ID = EventTypeFactory.bytes2int(this.temp);
        getNextValue(4); dayNumber = EventTypeFactory.bytes2int(this.temp);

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
     * Return the type of this PublicAnnouncementEvent.
     * @return type of event
     */
    public int getType() {
        return PUBLIC_ANNOUNCEMENT;
    }
}
