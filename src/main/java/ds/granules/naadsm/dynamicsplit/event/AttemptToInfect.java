/*
 * Serializes one infection attempt between two herds as a fixed 40-byte record of ten big-endian
 * ints, and reads it back. marshalling and unmarshalling both move a shared cursor (index) and a
 * four-byte scratch array (temp) through getNextBytes and getNextValue, so fields must be written
 * and read in the same order. unmarshalling is normally reached through the type-code dispatch in
 * EventType or EventTypeFactory, which has already read the leading type code.
 */
package ds.granules.naadsm.dynamicsplit.event;

public class AttemptToInfect extends EventType {

        /**
         * Byte offset of the next read or write; getNextBytes and getNextValue each advance it by
         * their size argument.
         */
        int index;

        int worker_ID;

        int dayNumber;

        int indexOfInfectingHerd;

        int indexOfInfectedHerd;

        int contactType;

        int latentPeriod;

        int infectiousSubclinicalPeriod;

        int infectiousClinicalPeriod;

        int immunePeriod;

        byte[] bytes;

        byte[] temp;

        public AttemptToInfect() {
                type = EventType.ATTEMPT_TO_INFECT;
                index = 0;
                // EventSize[10] is 4 * 10 = 40 bytes, room for exactly the ten ints marshalling
                // writes.
                bytes = new byte[EventSize[type]];
                temp = new byte[4];
        }

        public int getWorkerID() {
                return worker_ID;
        }

        public int getDayNumber() {
                return dayNumber;
        }

        /**
         * Rebuilds the buffer and resets the cursor on every call, so repeated calls do not append
         * to earlier output. Layout: type, worker, day, infecting herd, infected herd, contact
         * type, then the four period fields.
         */
        public byte[] marshalling() {
                bytes = new byte[EventSize[type]];
                temp = new byte[4];
                index = 0;

                // Offsets run 0 for the type, 4 for the worker, 8 for the day and so on, up to 36
                // for the immune period, so the cursor ends at 40, the buffer's full length.
                temp = EventTypeFactory.int2bytes(type);
                getNextBytes(4);

                temp = EventTypeFactory.int2bytes(worker_ID);
                getNextBytes(4);

                temp = EventTypeFactory.int2bytes(dayNumber);
                getNextBytes(4);

                temp = EventTypeFactory.int2bytes(indexOfInfectingHerd);
                getNextBytes(4);

                temp = EventTypeFactory.int2bytes(indexOfInfectedHerd);
                getNextBytes(4);

                temp = EventTypeFactory.int2bytes(contactType);
                getNextBytes(4);

                temp = EventTypeFactory.int2bytes(latentPeriod);
                getNextBytes(4);

                temp = EventTypeFactory.int2bytes(infectiousSubclinicalPeriod);
                getNextBytes(4);

                temp = EventTypeFactory.int2bytes(infectiousClinicalPeriod);
                getNextBytes(4);

                temp = EventTypeFactory.int2bytes(immunePeriod);
                getNextBytes(4);

                return bytes;
        }

        public AttemptToInfect unmarshalling(byte[] bytes) {

                // The caller's array is kept, not copied, and its length is not checked; fewer
                // than 40 bytes ends in an ArrayIndexOutOfBoundsException from getNextValue.
                this.bytes = bytes;
                // Starts past the four-byte type code; type is not read back and keeps the
                // constructor's value.
                index = 4;

                getNextValue(4);
                worker_ID = EventTypeFactory.bytes2int(temp);

                getNextValue(4);
                dayNumber = EventTypeFactory.bytes2int(temp);

                getNextValue(4);
                indexOfInfectingHerd = EventTypeFactory.bytes2int(temp);

                getNextValue(4);
                indexOfInfectedHerd = EventTypeFactory.bytes2int(temp);

                getNextValue(4);
                contactType = EventTypeFactory.bytes2int(temp);

                getNextValue(4);
                latentPeriod = EventTypeFactory.bytes2int(temp);

                getNextValue(4);
                infectiousSubclinicalPeriod = EventTypeFactory.bytes2int(temp);

                getNextValue(4);
                infectiousClinicalPeriod = EventTypeFactory.bytes2int(temp);

                getNextValue(4);
                immunePeriod = EventTypeFactory.bytes2int(temp);

                return this;
        }

        public void getNextBytes(int size) {

                for (int i = 0; i < size; i++) {
                        bytes[i + index] = temp[i];
                }
                index = index + size;
        }

        /**
         * Each call overwrites temp, so the value must be decoded before the next read.
         */
        public void getNextValue(int size) {
                for (int i = 0; i < size; i++) {
                        temp[i] = bytes[i + index];
                }
                index = index + size;
        }

        public int getType() {
                return ATTEMPT_TO_INFECT;
        }
}
