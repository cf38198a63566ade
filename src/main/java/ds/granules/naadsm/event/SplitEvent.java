package ds.granules.naadsm.event;

/**
 * This event is sent as a request to split a zone.
 * The following two parameters are needed:
 *    howToSplit: int: the direction to split
 *    coordinate: float: the coordinate to split
 */
public class SplitEvent extends EventType {
    /**
     * Cursor shared by marshalling and unmarshalling; each resets it first.
     */
    int index;
    public int worker_ID;
    public int howToSplit;
    public float coordinate;
    byte[] bytes;
    byte[] temp;

    public SplitEvent() {
        this.type = EventType.SPLIT;
        this.index = 0;
        this.bytes = new byte[this.EventSize[this.type]];
        this.temp = new byte[4];
    }

    /**
     * Sets the fields in one step; howToSplit and coordinate are carried as given, with no range
     * check.
     */
    public SplitEvent(int worker, int way, float where) {
        this.type = EventType.SPLIT;
        this.index = 0;
        this.bytes = new byte[this.EventSize[this.type]];
        this.temp = new byte[4];

        this.worker_ID = worker;
        this.howToSplit = way;
        this.coordinate = where;
    }

    public int getWorkerID() {
        return this.worker_ID;
    }

    /**
     * Returns a marshalled byte array of the SplitEvent.
     *
     * @return Returns a byte array for the SplitEvent of this type.
     */
    public byte[] marshalling() {
        // Layout is type(4), worker_id(4), howToSplit(4), coordinate(4 as float), 16 bytes in all.
        bytes = new byte[this.EventSize[type]];
        temp = new byte[4];
        index = 0;

        temp = EventTypeFactory.int2bytes(this.type); getNextBytes(4);
        temp = EventTypeFactory.int2bytes(this.worker_ID); getNextBytes(4);
        temp = EventTypeFactory.int2bytes(this.howToSplit); getNextBytes(4);
        temp = EventTypeFactory.float2bytes(this.coordinate); getNextBytes(4);

        return bytes;
    }

    /**
     * Unmarshall the byte array to a SplitEvent object.
     *
     * @param bytes the marshalled byte array to begin with
     * @return SplitEvent object
     */
    public SplitEvent unmarshalling(byte[] bytes) {
        this.bytes = bytes;
        index = 4;

        getNextValue(4); worker_ID = EventTypeFactory.bytes2int(this.temp);
        getNextValue(4); howToSplit = EventTypeFactory.bytes2int(this.temp);
        // The last field is decoded as a float, matching float2bytes in marshalling.
        getNextValue(4); coordinate = EventTypeFactory.bytes2float(this.temp);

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
     * Return the type of this SplitEvent.
     * @return type of event
     */
    public int getType() {
        return SPLIT;
    }

}
