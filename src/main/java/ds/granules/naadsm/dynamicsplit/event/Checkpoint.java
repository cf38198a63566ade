/*
 * Packs a worker's checkpoint as a variable-length record: a twelve-byte header of type code,
 * worker id and content length, then length bytes of content. addBoundaries can append four floats
 * after that, and getBoundaries reads them back from the same offset, so the two must be used as a
 * pair. marshalling sizes its buffer from length, so length and content must agree before it is
 * called; unmarshalling sets both from the header.
 */
package ds.granules.naadsm.dynamicsplit.event;

public class Checkpoint extends EventType {

    int index;

    int worker_ID;

    /**
     * Number of content bytes; added to EventSize[12], which is 12, it gives the record size
     * before any boundary floats.
     */
    int length;

    byte[] bytes;

    byte[] content;

    byte[] temp;

    /**
     * The four edges travel only through addBoundaries and getBoundaries; marshalling and
     * unmarshalling ignore them.
     */
    public float up;

    public float down;

    public float left;

    public float right;

    public Checkpoint() {
        type = EventType.CHECKPOINT;
        index = 0;
        bytes = new byte[EventSize[type]];
        temp = new byte[4];
    }

    public int getWorkerID() {
        return worker_ID;
    }

    public byte[] addBoundaries() {
        // With length 100 the result has 12 + 100 + 16 = 128 bytes, and up, down, left and right
        // sit at offsets 112, 116, 120 and 124.
        byte[] newBytes = new byte[EventSize[type] + length + 4 * 4];
        // marshalling rebuilds bytes from the current fields, and its first 12 + length bytes are
        // copied ahead of the floats.
        bytes = marshalling();
        for (int i = 0; i < EventSize[type] + length; i++) {
            newBytes[i] = bytes[i];
        }
        byte[] t = EventTypeFactory.float2bytes(up);
        newBytes[EventSize[type] + length] = t[0];
        newBytes[EventSize[type] + length + 1] = t[1];
        newBytes[EventSize[type] + length + 2] = t[2];
        newBytes[EventSize[type] + length + 3] = t[3];
        t = EventTypeFactory.float2bytes(down);
        newBytes[EventSize[type] + length + 4] = t[0];
        newBytes[EventSize[type] + length + 5] = t[1];
        newBytes[EventSize[type] + length + 6] = t[2];
        newBytes[EventSize[type] + length + 7] = t[3];
        t = EventTypeFactory.float2bytes(left);
        newBytes[EventSize[type] + length + 8] = t[0];
        newBytes[EventSize[type] + length + 9] = t[1];
        newBytes[EventSize[type] + length + 10] = t[2];
        newBytes[EventSize[type] + length + 11] = t[3];
        t = EventTypeFactory.float2bytes(right);
        newBytes[EventSize[type] + length + 12] = t[0];
        newBytes[EventSize[type] + length + 13] = t[1];
        newBytes[EventSize[type] + length + 14] = t[2];
        newBytes[EventSize[type] + length + 15] = t[3];
        return newBytes;
    }

    public Checkpoint getBoundaries(byte[] bytes) {
        // Runs first because it sets length, which fixes the float offsets; the input must hold at
        // least 12 + length + 16 bytes or the reads below throw ArrayIndexOutOfBoundsException.
        unmarshalling(bytes);
        byte[] t = new byte[4];
        t[0] = bytes[EventSize[type] + length];
        t[1] = bytes[EventSize[type] + length + 1];
        t[2] = bytes[EventSize[type] + length + 2];
        t[3] = bytes[EventSize[type] + length + 3];
        up = EventTypeFactory.bytes2float(t);
        t[0] = bytes[EventSize[type] + length + 4];
        t[1] = bytes[EventSize[type] + length + 5];
        t[2] = bytes[EventSize[type] + length + 6];
        t[3] = bytes[EventSize[type] + length + 7];
        down = EventTypeFactory.bytes2float(t);
        t[0] = bytes[EventSize[type] + length + 8];
        t[1] = bytes[EventSize[type] + length + 9];
        t[2] = bytes[EventSize[type] + length + 10];
        t[3] = bytes[EventSize[type] + length + 11];
        left = EventTypeFactory.bytes2float(t);
        t[0] = bytes[EventSize[type] + length + 12];
        t[1] = bytes[EventSize[type] + length + 13];
        t[2] = bytes[EventSize[type] + length + 14];
        t[3] = bytes[EventSize[type] + length + 15];
        right = EventTypeFactory.bytes2float(t);
        return this;
    }

    public byte[] marshalling() {
        bytes = new byte[EventSize[type] + length];
        temp = new byte[4];
        index = 0;

        temp = EventTypeFactory.int2bytes(type);
        getNextBytes(4);

        temp = EventTypeFactory.int2bytes(worker_ID);
        getNextBytes(4);

        temp = EventTypeFactory.int2bytes(length);
        getNextBytes(4);

        // Content starts at offset 12, right after the three header ints; content must have at
        // least length entries.
        for (int i = 0; i < length; i++) {
            bytes[i + index] = content[i];
        }

        return bytes;
    }

    public Checkpoint unmarshalling(byte[] bytes) {

        this.bytes = bytes;
        index = 4;

        getNextValue(4);
        worker_ID = EventTypeFactory.bytes2int(temp);

        getNextValue(4);
        length = EventTypeFactory.bytes2int(temp);

        // Rejects a negative length or one larger than what remains after the 12-byte header,
        // keeping the copy below inside the array; a 20-byte input allows length up to 8.
        if (length < 0 || length > bytes.length - index) {
            throw new IllegalArgumentException("Invalid checkpoint length: "
                    + length);
        }

        // The content gets its own array, so it does not share storage with the input.
        content = new byte[length];
        for (int i = 0; i < length; i++) {
            content[i] = bytes[index + i];
        }

        return this;
    }

    public void getNextBytes(int size) {

        for (int i = 0; i < size; i++) {
            bytes[i + index] = temp[i];
        }
        index = index + size;
    }

    public void getNextValue(int size) {
        for (int i = 0; i < size; i++) {
            temp[i] = bytes[i + index];
        }
        index = index + size;
    }

    public int getType() {
        return CHECKPOINT;
    }
}
