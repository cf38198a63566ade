/*
 * Encodes a restore event as type, worker id and content length, four bytes each, followed by the
 * content bytes, and can append or read four float zone boundaries after that block. marshalling
 * and unmarshalling walk the byte array with the shared cursor index, moving four-byte chunks
 * through temp by way of getNextBytes and getNextValue. addBoundaries builds on marshalling and
 * getBoundaries on unmarshalling, which must run first because the boundary offsets depend on the
 * decoded length.
 */
package ds.granules.naadsm.event;

/**
 * Restore event carrying a content block, optionally followed by the
 * zone boundaries (up, down, left, right).
 */
public class Restore extends EventType {
    int index;
    public int worker_ID;
    /**
     * Number of content bytes; it sizes the encoded buffer and places the boundaries at offset
     * EventSize[type] + length.
     */
    int length;

    byte[] bytes;
    byte[] content;
    byte[] temp;
    /**
     * Zone boundaries, written only by addBoundaries and filled only by getBoundaries; marshalling
     * and unmarshalling ignore them.
     */
    public float up;
    public float down;
    public float left;
    public float right;

    public Restore() {
        this.type = EventType.RESTORE;
        this.index = 0;
        this.bytes = new byte[this.EventSize[this.type]];
        this.temp = new byte[4];
    }

    public int getWorkerID() {
        return this.worker_ID;
    }

    public byte[] addBoundaries() {
        // The result is sized before marshalling runs, but both use the same length, so the extra
        // 16 bytes hold exactly the four floats up, down, left and right in that order.
        byte[] newBytes = new byte[this.EventSize[this.type]+this.length+16];
        this.bytes = this.marshalling();
        for (int i=0; i<this.EventSize[this.type]+this.length; i++) newBytes[i] = this.bytes[i];
        byte[] t = EventTypeFactory.float2bytes(this.up);
        newBytes[this.EventSize[this.type]+this.length] = t[0];
        newBytes[this.EventSize[this.type]+this.length+1] = t[1];
        newBytes[this.EventSize[this.type]+this.length+2] = t[2];
        newBytes[this.EventSize[this.type]+this.length+3] = t[3];

        t = EventTypeFactory.float2bytes(this.down);
        newBytes[this.EventSize[this.type]+this.length+4] = t[0];
        newBytes[this.EventSize[this.type]+this.length+5] = t[1];
        newBytes[this.EventSize[this.type]+this.length+6] = t[2];
        newBytes[this.EventSize[this.type]+this.length+7] = t[3];

        t = EventTypeFactory.float2bytes(this.left);
        newBytes[this.EventSize[this.type]+this.length+8] = t[0];
        newBytes[this.EventSize[this.type]+this.length+9] = t[1];
        newBytes[this.EventSize[this.type]+this.length+10] = t[2];
        newBytes[this.EventSize[this.type]+this.length+11] = t[3];

        t = EventTypeFactory.float2bytes(this.right);
        newBytes[this.EventSize[this.type]+this.length+12] = t[0];
        newBytes[this.EventSize[this.type]+this.length+13] = t[1];
        newBytes[this.EventSize[this.type]+this.length+14] = t[2];
        newBytes[this.EventSize[this.type]+this.length+15] = t[3];

        return newBytes;
    }

    /**
     * unmarshalling must come first because it sets length, and every boundary offset below is
     * EventSize[type] + length plus 0, 4, 8 or 12; with a length of 10, up is read from
     * EventSize[type]+10 through +13.
     */
    public Restore getBoundaries(byte[] bytes) {
        this.unmarshalling(bytes);
        byte[] t = new byte[4];
        t[0] = bytes[this.EventSize[this.type]+this.length];
        t[1] = bytes[this.EventSize[this.type]+this.length+1];
        t[2] = bytes[this.EventSize[this.type]+this.length+2];
        t[3] = bytes[this.EventSize[this.type]+this.length+3];
        this.up = EventTypeFactory.bytes2float(t);

        t[0] = bytes[this.EventSize[this.type]+this.length+4];
        t[1] = bytes[this.EventSize[this.type]+this.length+5];
        t[2] = bytes[this.EventSize[this.type]+this.length+6];
        t[3] = bytes[this.EventSize[this.type]+this.length+7];
        this.down = EventTypeFactory.bytes2float(t);

        t[0] = bytes[this.EventSize[this.type]+this.length+8];
        t[1] = bytes[this.EventSize[this.type]+this.length+9];
        t[2] = bytes[this.EventSize[this.type]+this.length+10];
        t[3] = bytes[this.EventSize[this.type]+this.length+11];
        this.left = EventTypeFactory.bytes2float(t);

        t[0] = bytes[this.EventSize[this.type]+this.length+12];
        t[1] = bytes[this.EventSize[this.type]+this.length+13];
        t[2] = bytes[this.EventSize[this.type]+this.length+14];
        t[3] = bytes[this.EventSize[this.type]+this.length+15];
        this.right = EventTypeFactory.bytes2float(t);

        return this;
    }

    /**
     * Returns a marshalled byte array of the Restore.
     *
     * @return A byte array representing a marshalled Restore event
     */
    public byte[] marshalling() {
        // Resetting index and reallocating starts each call on a fresh buffer; content must hold
        // at least length bytes, and with a length of 0 only the header is written.
        bytes = new byte[this.EventSize[type]+this.length];
        temp = new byte[4];
        index = 0;

        temp = EventTypeFactory.int2bytes(this.type); getNextBytes(4);
        temp = EventTypeFactory.int2bytes(this.worker_ID); getNextBytes(4);
        temp = EventTypeFactory.int2bytes(this.length); getNextBytes(4);
        // Content starts right after the three header ints at offset 12, and index is not advanced
        // past it.
        for (int i=0; i<this.length; i++) this.bytes[i+index] = this.content[i];

        return bytes;
    }

    /**
     * Unmarshall the byte array to a Restore object.
     *
     * @param bytes The marshalled byte array to begin with
     * @return The Restore object
     */
    public Restore unmarshalling(byte[] bytes) {
        this.bytes = bytes;
        // Starting at 4 skips the type int, which is not decoded here.
        index = 4;

        getNextValue(4); worker_ID = EventTypeFactory.bytes2int(this.temp);
        getNextValue(4); length = EventTypeFactory.bytes2int(this.temp);
        // By now index is 12, so a negative length or one longer than the bytes left throws before
        // content is allocated.
        if (this.length < 0 || this.length > this.bytes.length - index) {
            throw new IllegalArgumentException("Invalid content length: " + this.length);
        }
        content = new byte[this.length];
        for (int i=0; i<this.length; i++) content[i] = this.bytes[index+i];

        return this;
    }

    /**
     * Copies size bytes of temp into bytes at index and advances the cursor; temp must hold at
     * least size bytes.
     */
    public void getNextBytes(int size) {
        for (int i=0; i<size; i++) this.bytes[i+index] = this.temp[i];
        index = index + size;
    }

    /**
     * Copies size bytes from bytes at index into temp and advances the cursor; reading past the
     * end of bytes throws ArrayIndexOutOfBoundsException.
     */
    public void getNextValue(int size) {
        for (int i=0; i<size; i++) this.temp[i] = this.bytes[i+index];
        index = index + size;
    }

    /**
     * Return the type of this Restore.
     * @return type of event
     */
    public int getType() {
        return RESTORE;
    }
}
