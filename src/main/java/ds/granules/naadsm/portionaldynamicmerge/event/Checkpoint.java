/*
 * Wraps a worker's opaque checkpoint payload in a length-prefixed frame. The header is three
 * 4-byte ints (type, worker ID and content length) followed by the content. unmarshalling rebuilds
 * the fields from offset 4 and copies the payload out.
 */
package ds.granules.naadsm.portionaldynamicmerge.event;

public class Checkpoint extends EventType {
    int index;
    int worker_ID;
    int length;

    byte[] bytes;// whole event
    byte[] content;
    byte[] temp; // current value

    public Checkpoint() {
        this.type = CHECKPOINT;
        this.index = 0;
        bytes = new byte[EventSize[type]];
        temp = new byte[4];
    }

    public int getWorkerID() {
        return this.worker_ID;
    }

    public void setWorker_ID(int num) {
        this.worker_ID = num;
    }

    /**
     * Stores the caller's array itself, not a copy, and length follows it; a null content throws
     * NullPointerException.
     */
    public void setContent(byte[] content) {
        this.length = content.length;
        this.content = content;
    }

    public byte[] getContent() {
        return this.content;
    }

    public int getLength() {
        return this.length;
    }

    public byte[] marshalling() {
        // The buffer is sized EventSize[type] plus the payload; if setContent was never called,
        // length is 0 and content is never read.
        bytes = new byte[EventSize[type] + this.length];
        temp = new byte[4];

        index = 0;
        temp = EventTypeFactory.int2bytes(type);
        getNextBytes(4);
        temp = EventTypeFactory.int2bytes(this.worker_ID);
        getNextBytes(4);
        temp = EventTypeFactory.int2bytes(this.length);
        getNextBytes(4);
        for (int i = 0; i < this.length; i++) {
            bytes[i + index] = content[i];
        }
        return bytes;
    }

    public Checkpoint unmarshalling(byte[] bytes) {
        this.bytes = bytes;
        index = 4;

        getNextValue(4);
        this.worker_ID = EventTypeFactory.bytes2int(temp);
        getNextValue(4);
        this.length = EventTypeFactory.bytes2int(temp);
        // Rejects a negative length or one longer than the bytes after the 12-byte header; for
        // example, a 20-byte array allows at most 8.
        if (this.length < 0 || this.length > bytes.length - index) {
            throw new IllegalArgumentException("Invalid checkpoint length: " + this.length);
        }
        this.content = new byte[this.length];
        for (int i = 0; i < this.length; i++) {
            this.content[i] = bytes[index + i];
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
        return CHECKPOINT;
    }
}
