/*
 * Serializes a detection event as six 4-byte ints (type, worker ID, day, herd, means and test
 * result) in that order, and reads the last five back starting at offset 4. Each value passes
 * through temp, and the cursor index moves four bytes per value. Only worker, day and herd have
 * getters; means and testResult travel in the bytes without accessors.
 */
package ds.granules.naadsm.portionaldynamicmerge.event;

public class Detection extends EventType {
    int index;
    int worker_ID;
    int dayNumber;
    int herd;
    int means;
    int testResult;

    byte[] bytes;  /* whole event */
    byte[] temp;   /* current value */

    public Detection() {
        this.type = DETECTION;
        this.index = 0;
        bytes = new byte[EventSize[type]];
        temp = new byte[4];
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

    public byte[] marshalling() {
        // Offsets 0 to 23 are written, so EventSize[type] must be at least 24.
        bytes = new byte[EventSize[type]];
        temp = new byte[4];

        index = 0;
        temp = EventTypeFactory.int2bytes(type);
        getNextBytes(4);
        temp = EventTypeFactory.int2bytes(this.worker_ID);
        getNextBytes(4);
        temp = EventTypeFactory.int2bytes(this.dayNumber);
        getNextBytes(4);
        temp = EventTypeFactory.int2bytes(this.herd);
        getNextBytes(4);
        temp = EventTypeFactory.int2bytes(this.means);
        getNextBytes(4);
        temp = EventTypeFactory.int2bytes(this.testResult);
        getNextBytes(4);

        return bytes;
    }

    @Override
    public Detection unmarshalling(byte[] bytes) {

        /* no need to update 'type', cause it always should be 'DETECTION' */
        this.bytes = bytes;
        // Reading offsets 4 to 23 needs at least 24 bytes in the given array.
        index = 4;

        getNextValue(4);
        this.worker_ID = EventTypeFactory.bytes2int(temp);
        getNextValue(4);
        this.dayNumber = EventTypeFactory.bytes2int(temp);
        getNextValue(4);
        this.herd = EventTypeFactory.bytes2int(temp);
        getNextValue(4);
        this.means = EventTypeFactory.bytes2int(temp);
        getNextValue(4);
        this.testResult = EventTypeFactory.bytes2int(temp);

        return this;
    }

    public void getNextBytes(int size) {
        for (int i = 0; i < size; i++) {
            bytes[i + index] = temp[i];
        }
        index += size;
    }

    /**
     * Fills temp from bytes at the cursor; temp is four bytes, so a larger size would overflow it.
     */
    public void getNextValue(int size) {
        for (int i = 0; i < size; i++) {
            temp[i] = bytes[i + index];
        }
        index += size;
    }

    @Override
    public int getType() {
        return DETECTION;
    }
}
