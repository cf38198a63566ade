/*
 * Builds the end-of-simulation message: type, worker ID and a shutdown flag packed as two 4-byte
 * ints and one byte, 9 bytes in all. The one-argument constructor defaults shutdown to true; the
 * no-argument one leaves workerId at 0 and shutdown false.
 */
package ds.granules.naadsm.portionaldynamicmerge.event;

public class EndOfSimulationEvent extends EventType {
int index;
byte[] bytes; // whole event
byte[] temp; // current value

int workerId;
boolean shutdown;


    public EndOfSimulationEvent() {
        this.type = END_OF_SIMULATION;
        this.index = 0;
        bytes = new byte[EventSize[type]];
        temp = new byte[4];
    }

    public EndOfSimulationEvent(int workerId) {
        this.type = END_OF_SIMULATION;
        this.workerId = workerId;
        this.shutdown = true;

        this.index = 0;
        bytes = new byte[EventSize[type]];
        temp = new byte[4];
    }

    public EndOfSimulationEvent(int workerId, boolean shutdown) {
        this.type = END_OF_SIMULATION;
        this.workerId = workerId;
        this.shutdown = shutdown;

        this.index = 0;
        bytes = new byte[EventSize[type]];
        temp = new byte[4];
    }

    @Override
    public byte[] marshalling() {
        index = 0;
        bytes = new byte[EventSize[type]];
        temp = new byte[4];

        temp = EventTypeFactory.int2bytes(type);
        getNextBytes(4);

        temp = EventTypeFactory.int2bytes(this.workerId);
        getNextBytes(4);

        // Only the flag byte is copied, at offset 8, taken from the first byte of temp after it
        // held the worker ID.
        if (shutdown) {
            temp[0] = 1;
        } else {
            temp[0] = 0;
        }
        getNextBytes(1);

        return bytes;
    }

    /**
     * Returns this unchanged, so workerId and shutdown stay as the constructor set them, and the
     * given array is not stored.
     */
    @Override
    public EndOfSimulationEvent unmarshalling(byte[] bytes) {
        // the payload is not read back
        return this;
    }

    @Override
    public void getNextBytes(int size) {
        for (int i = 0; i < size; i++) {
            bytes[i + index] = temp[i];
        }
        index += size;
    }

    @Override
    public void getNextValue(int size) {
        for (int i = 0; i < size; i++) {
            temp[i] = bytes[i + index];
        }
        index += size;
    }

    @Override
    public int getType() {
        return END_OF_SIMULATION;
    }
}
