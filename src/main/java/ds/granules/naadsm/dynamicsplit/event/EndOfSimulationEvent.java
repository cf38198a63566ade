/*
 * Encodes the end-of-simulation signal as a four-byte record holding only its type code.
 */
package ds.granules.naadsm.dynamicsplit.event;

public class EndOfSimulationEvent extends EventType {

        int index;

        byte[] bytes;

        byte[] temp;

        public EndOfSimulationEvent() {
                type = EventType.END_OF_SIMULATION;
                index = 0;
                bytes = new byte[EventSize[type]];
                temp = new byte[4];
        }

        public byte[] marshalling() {
                index = 0;
                // EventSize[2] is 4, so the buffer holds just the type code written below.
                bytes = new byte[EventSize[type]];
                temp = new byte[4];
                temp = EventTypeFactory.int2bytes(type);
                getNextBytes(4);

                return bytes;
        }

        /**
         * There is nothing to read beyond the type code, which the dispatcher has already
         * consumed, so the input is ignored and this instance is returned as is.
         */
        public EndOfSimulationEvent unmarshalling(byte[] bytes) {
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
                return END_OF_SIMULATION;
        }
}
