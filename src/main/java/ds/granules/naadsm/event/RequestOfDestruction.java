package ds.granules.naadsm.event;

/**
 * this event is sent as a request to start destruction
 */
public class RequestOfDestruction extends EventType {
    int index = 0;
    int worker_ID;
    int day_number;
    int index_of_herds;
    int priority;
    int reason;

    byte[] bytes;
    byte[] temp;

    public RequestOfDestruction(){
        this.type = EventType.REQUEST_OF_DESTRUCTION;
        this.bytes = new byte[this.EventSize[this.type]];
        this.temp = new byte[4];
    }

    /**
     * @return Returns a byte-array of the marshalled type
     *
     */
    public byte[] marshalling(){
        index = 0;
        bytes = new byte[this.EventSize[type]];
        temp = new byte[4];

        // Writes type, worker_ID, day_number, index_of_herds, priority, reason.
        temp = EventTypeFactory.int2bytes(this.type); getNextBytes(4);
        temp = EventTypeFactory.int2bytes(this.worker_ID); getNextBytes(4);
        temp = EventTypeFactory.int2bytes(this.day_number); getNextBytes(4);
        temp = EventTypeFactory.int2bytes(this.index_of_herds); getNextBytes(4);
        temp = EventTypeFactory.int2bytes(this.priority); getNextBytes(4);
        temp = EventTypeFactory.int2bytes(this.reason); getNextBytes(4);

        return bytes;
    }

    /**
     * unmarshall the byte-array to the object and returns the object
     *
     * @param bytes the marshalled byte array
     */
    public RequestOfDestruction unmarshalling(byte[] bytes){
        // A null argument keeps the previously held buffer and decodes that instead.
        if (bytes != null) this.bytes = bytes;
        index = 4;

        // Fresh temp so decoding does not write into an array returned by int2bytes.
        temp = new byte[4];

        // Reads five ints after the type, so the input must be at least 24 bytes long.
        getNextValue(4); worker_ID =  EventTypeFactory.bytes2int(this.temp);
        getNextValue(4); day_number =  EventTypeFactory.bytes2int(this.temp);
        getNextValue(4); index_of_herds = EventTypeFactory.bytes2int(this.temp);
        getNextValue(4); priority = EventTypeFactory.bytes2int(this.temp);
        getNextValue(4); reason = EventTypeFactory.bytes2int(this.temp);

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
     * Return the type of this RequestOfDestruction.
     * @return type of event
     */
    public int getType() {
        return REQUEST_OF_DESTRUCTION;
    }
}
