/*
 * Encodes a trace result as seven four-byte ints, namely type, worker id, day number, exposing
 * index, exposed index, contact type and trace direction, and decodes the last six back into
 * fields. Both directions walk the byte array through the shared cursor index, moving one int at a
 * time through temp with getNextBytes and getNextValue.
 */
package ds.granules.naadsm.event;

/**
 * TraceResult class
 */
public class TraceResult extends EventType {
    int index = 0;
    int worker_ID;
    int day_number;
    int index_exposing;
    int index_exposed;
    int contact_type;
    int trace_direction;

    byte[] bytes;
    byte[] temp;

    public TraceResult() {
        this.type = EventType.TRACE_RESULT;
        this.bytes = new byte[this.EventSize[this.type]];
        this.temp = new byte[4];
    }

    /**
     * Writes 28 bytes at offsets 0, 4, up to 24, so EventSize[type] must be at least 28; index is
     * reset first because getNextBytes continues from wherever the cursor was left.
     */
    public byte[] marshalling() {
        index = 0;
        bytes = new byte[this.EventSize[type]];
        temp = new byte[4];

        temp = EventTypeFactory.int2bytes(this.type); getNextBytes(4);
        temp = EventTypeFactory.int2bytes(this.worker_ID); getNextBytes(4);
        temp = EventTypeFactory.int2bytes(this.day_number); getNextBytes(4);
        temp = EventTypeFactory.int2bytes(this.index_exposing); getNextBytes(4);
        temp = EventTypeFactory.int2bytes(this.index_exposed); getNextBytes(4);
        temp = EventTypeFactory.int2bytes(this.contact_type); getNextBytes(4);
        temp = EventTypeFactory.int2bytes(this.trace_direction); getNextBytes(4);

        return bytes;
    }

    /**
     * unmarshall the input byte-array to the object and returns the object
     *
     * @param bytes the byte array to be used for building the object
     * @return the resulting object from the byte array
     */
    public TraceResult unmarshalling(byte[] bytes) {
        // A null argument keeps the previous buffer, such as the one from the last marshalling
        // call, and decoding reads from that; reading begins at offset 4, past the type.
        if (bytes != null) this.bytes = bytes;
        index = 4;

        // A fresh scratch array keeps getNextValue from writing into the array last returned by
        // int2bytes.
        temp = new byte[4];

        getNextValue(4); worker_ID = EventTypeFactory.bytes2int(this.temp);
        getNextValue(4); day_number = EventTypeFactory.bytes2int(this.temp);
        getNextValue(4); index_exposing = EventTypeFactory.bytes2int(this.temp);
        getNextValue(4); index_exposed = EventTypeFactory.bytes2int(this.temp);
        getNextValue(4); contact_type = EventTypeFactory.bytes2int(this.temp);
        getNextValue(4); trace_direction = EventTypeFactory.bytes2int(this.temp);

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
     * Return the type of this TraceResult.
     * @return type of event
     */
    public int getType() {
        return TRACE_RESULT;
    }
}
