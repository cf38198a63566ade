/*
 * Serializes an end-of-day report (worker ID, day and a finished flag) after the type int. The
 * layout is three 4-byte ints followed by one flag byte, 13 bytes in all, read back from offset 4.
 */
package ds.granules.naadsm.portionaldynamicmerge.event;

public class EndOfDayEvent extends EventType {
    int index;
    int worker_ID;
    int dayNumber;
    boolean finished;

    byte[] bytes;    /* whole event */
    byte[] temp;    /* current value */

    public EndOfDayEvent() {
        this.type = END_OF_DAY;
        this.index = 0;
        bytes = new byte[EventSize[type]];
        temp = new byte[4];
    }

    public boolean isFinished() {
        return this.finished;
    }

    public int getWorkerID() {
        return this.worker_ID;
    }

    public int getDayNumber() {
        return this.dayNumber;
    }

    public byte[] marshalling() {
        // EventSize[type] must be at least 13 to fit the three ints and the flag byte.
        bytes = new byte[EventSize[type]];
        temp = new byte[4];

        index = 0;
        temp = EventTypeFactory.int2bytes(type);
        getNextBytes(4);
        temp = EventTypeFactory.int2bytes(this.worker_ID);
        getNextBytes(4);
        temp = EventTypeFactory.int2bytes(this.dayNumber);
        getNextBytes(4);
        // The flag goes into the first byte of the array that held the day number, and only that
        // one byte is copied, at offset 12.
        if (finished) {
            temp[0] = 1;
        } else {
            temp[0] = 0;
        }
        getNextBytes(1);

        return bytes;
    }

    public EndOfDayEvent unmarshalling(byte[] bytes) {
        // no need to update 'type', cause it always should be 'END_OF_DAY'
        this.bytes = bytes;
        index = 4;

        getNextValue(4);
        this.worker_ID = EventTypeFactory.bytes2int(temp);
        getNextValue(4);
        this.dayNumber = EventTypeFactory.bytes2int(temp);
        // Any nonzero byte reads as finished, so the 1 written by marshalling and any other
        // nonzero value both map to true.
        getNextValue(1);
        if (temp[0] == 0) {
            this.finished = false;
        } else {
            this.finished = true;
        }

        return this;
    }

    public void getNextBytes(int size) {
        for (int i = 0; i < size; i++) {
            bytes[i + index] = temp[i];
        }
        index += size;
    }

    public void getNextValue(int size) {
        for (int i = 0; i < size; i++) {
            temp[i] = bytes[i + index];
        }
        index += size;
    }

    @Override
    public int getType() {
        return END_OF_DAY;
    }
}
