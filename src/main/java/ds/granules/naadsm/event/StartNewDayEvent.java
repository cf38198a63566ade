package ds.granules.naadsm.event;

/**
 * This event is sent as a request to start a new day.
 */
public class StartNewDayEvent extends EventType {
    /**
     * Cursor shared by marshalling and unmarshalling; each resets it first.
     */
    int index;
    int worker_ID;
    int dayNumber;

    byte[] bytes;
    byte[] temp;

    public StartNewDayEvent(int worker, int day) {
        this.type = START_NEW_DAY;
        this.index = 0;
        this.bytes = new byte[this.EventSize[this.type]];
        this.temp = new byte[4];
        this.worker_ID = worker;
        this.dayNumber = day;
    }

    public void setWorker(int worker) {
        this.worker_ID = worker;
    }

    /**
     * Plain increment, so it wraps to a negative day past Integer.MAX_VALUE.
     */
    public void nextDay() {
        dayNumber ++;
    }

    /**
     * Does not assign type, so the field keeps whatever default EventType gives it; marshalling
     * then writes that value.
     */
    public StartNewDayEvent() {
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
     * Return a Marshalled byte array of the StartEvent.
     * @return Returns the Marshalled byte array of the StartEvent
     */
    public byte[] marshalling() {
        index = 0;
        // Layout is type(4), worker_id(4), day_number(4), 12 bytes in all.
        bytes = new byte[this.EventSize[type]];
        temp = new byte[4];

        temp = EventTypeFactory.int2bytes(this.type); getNextBytes(4);
        temp = EventTypeFactory.int2bytes(this.worker_ID); getNextBytes(4);
        temp = EventTypeFactory.int2bytes(this.dayNumber); getNextBytes(4);

        return bytes;
    }

    /**
     * Unmarshalls the input byte array and returns the StartNewDayEvent object.
     * @param bytes a byte array from a marshalling() method.
     * @return StartNewDayEvent object
     */
    public StartNewDayEvent unmarshalling(byte[] bytes) {
        this.bytes = bytes;
        // Skips the 4-byte type field without reading it back.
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
     * Return the type of this StartNewDayEvent.
     * @return type of event
     */
    public int getType() {
        return START_NEW_DAY;
    }
}
