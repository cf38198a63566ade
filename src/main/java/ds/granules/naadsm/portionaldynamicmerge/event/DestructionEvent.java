/*
 * Serializes a herd-destruction event as four 4-byte ints (type, worker ID, day and herd) at
 * offsets 0, 4, 8 and 12, and restores worker, day and herd from offset 4 on. The cursor index and
 * the staging array temp carry each value between the fields and the buffer.
 */
package ds.granules.naadsm.portionaldynamicmerge.event;

public class DestructionEvent extends EventType {
    int index;
    int worker_ID;
    int dayNumber;
    int herd;


    byte[] bytes;/* whole event */
    byte[] temp;/* current value */

    public DestructionEvent() {
        this.type = DESTRUCTION;
        this.index = 0;
        bytes = new byte[EventSize[type]];
        temp = new byte[4];
    }

    public int getWorkerID() {
        return worker_ID;
    }

    public int getDayNumber() {
        return dayNumber;
    }

    public int getHerd() {
        return herd;
    }


    public byte[] marshalling() {
        // The 16 bytes written need EventSize[type] to be at least 16.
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

        return bytes;
    }

    @Override
    public DestructionEvent unmarshalling(byte[] bytes) {
        /* no need to update 'type', cause it always should be 'DESTRUCTION' */
        this.bytes = bytes;
        // The type at offset 0 is skipped; the caller's array is kept as bytes and must hold 16
        // bytes.
        index = 4;

        getNextValue(4);
        this.worker_ID = EventTypeFactory.bytes2int(temp);
        getNextValue(4);
        this.dayNumber = EventTypeFactory.bytes2int(temp);
        getNextValue(4);
        this.herd = EventTypeFactory.bytes2int(temp);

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
        return DESTRUCTION;
    }
}
