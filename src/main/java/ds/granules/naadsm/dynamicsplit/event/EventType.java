/*
 * Defines the event wire format: the type codes, a fixed record size for each code, and two
 * switches that map a code to its event class. Every record begins with its type code as a
 * four-byte big-endian int. unmarshalling reads that code and passes the whole array to a new
 * instance of the matching class, which starts reading at offset 4. marshalling goes the other
 * way, choosing the encoder by the type field. The class implements Serializable, so events can
 * also pass through standard Java serialization.
 */
package ds.granules.naadsm.dynamicsplit.event;

import java.io.Serializable;

public class EventType implements Serializable {

        /**
         * Each code is also an index into EventSize and a case label in both switches below, so a
         * code, its EventSize slot and its case must stay in step.
         */
        public static int START_NEW_DAY = 0;

        public static int END_OF_DAY = 1;

        public static int END_OF_SIMULATION = 2;

        public static int EXPOSURE = 3;

        public static int PUBLIC_ANNOUNCEMENT = 4;

        public static int QUARANTINE = 5;

        public static int DESTRUCTION = 6;

        public static int SPLIT = 7;

        public static int TRACE_RESULT = 8;

        public static int REQUEST_OF_DESTRUCTION = 9;

        public static int ATTEMPT_TO_INFECT = 10;

        public static int REQUEST_FOR_ZONE_FOCUS = 11;

        public static int CHECKPOINT = 12;

        public static int RESTORE = 13;

        /**
         * Record length in bytes for each type code: ATTEMPT_TO_INFECT (10) gives 4 * 10 = 40 for
         * ten ints, and END_OF_DAY (1) gives 13 for three ints and a flag byte. For CHECKPOINT
         * (12) the 12 covers only the header; Checkpoint adds its content length on top.
         */
        public static int[] EventSize = { 4 * 3, 4 * 3 + 1, 4, 4 * 6 + 2, 4 * 3,
                        4 * 4, 4 * 4, 4 * 4, 4 * 4 + 3 * 4, 4 * 6,
                        4 * 10, 4 * 4, 4 * 3, 4 * 3 };

        /**
         * Set by each subclass constructor. The marshalling switch casts by this value, so a value
         * that does not match the object's class fails with ClassCastException.
         */
        int type;

        public int getType() {
                return type;
        }

        /**
         * The subclasses here override marshalling, so calls on them go straight to their own
         * encoders; this switch runs only when the method is reached on EventType itself.
         */
        public byte[] marshalling() {
                switch (type) {
                case 0:
                        StartNewDayEvent startNewDayEvent = (StartNewDayEvent) this;

                        return startNewDayEvent.marshalling();
                case 1:
                        EndOfDayEvent endOfDayEvent = (EndOfDayEvent) this;

                        return endOfDayEvent.marshalling();
                case 2:
                        EndOfSimulationEvent endOfSimulationEvent = (EndOfSimulationEvent) this;

                        return endOfSimulationEvent.marshalling();
                case 3:
                        ExposureEvent exposureEvent = (ExposureEvent) this;

                        return exposureEvent.marshalling();
                case 4:
                        PublicAnnouncementEvent publicAnnoucementEvent = (PublicAnnouncementEvent) this;

                        return publicAnnoucementEvent.marshalling();
                case 5:
                        QuarantineEvent quarantineEvent = (QuarantineEvent) this;

                        return quarantineEvent.marshalling();
                case 6:
                        DestructionEvent destructionEvent = (DestructionEvent) this;

                        return destructionEvent.marshalling();
                case 7:
                        SplitEvent splitEvent = (SplitEvent) this;

                        return splitEvent.marshalling();
                case 8:
                        TraceResult traceResult = (TraceResult) this;

                        return traceResult.marshalling();
                case 9:
                        RequestOfDestruction requestOfDestruction = (RequestOfDestruction) this;

                        return requestOfDestruction.marshalling();
                case 10:
                        AttemptToInfect attemptToInfect = (AttemptToInfect) this;

                        return attemptToInfect.marshalling();
                case 11:
                        RequestForZoneFocus requestForZoneFocus = (RequestForZoneFocus) this;

                        return requestForZoneFocus.marshalling();
                case 12:
                        Checkpoint checkpoint = (Checkpoint) this;

                        return checkpoint.marshalling();
                case 13:
                        Restore restore = (Restore) this;

                        return restore.marshalling();
                // Codes outside 0 to 13 return null instead of throwing.
                default:
                        return null;
                }
        }

        /**
         * Does not use the receiver's fields; each call builds and returns a new event. The array
         * must hold at least four bytes for the code, or an ArrayIndexOutOfBoundsException is
         * thrown.
         */
        public EventType unmarshalling(byte[] bytes) {

                EventType eventType = null;

                byte[] temp = new byte[4];

                temp[0] = bytes[0];
                temp[1] = bytes[1];
                temp[2] = bytes[2];
                temp[3] = bytes[3];

                // Decoded big-endian, so {0, 0, 0, 10} gives 10, ATTEMPT_TO_INFECT.
                int type = EventTypeFactory.bytes2int(temp);

                // An unmatched code leaves eventType null. Exceptions from a subclass, such as
                // Checkpoint's IllegalArgumentException, reach the caller here, whereas
                // EventTypeFactory.createEventType catches them.
                switch (type) {
                case 0:
                        StartNewDayEvent startNewDayEvent = new StartNewDayEvent();

                        eventType = startNewDayEvent
                                        .unmarshalling(bytes);
                        break;
                case 1:
                        EndOfDayEvent endOfDayEvent = new EndOfDayEvent();

                        eventType = endOfDayEvent
                                        .unmarshalling(bytes);
                        break;
                case 2:
                        EndOfSimulationEvent endOfSimulationEvent = new EndOfSimulationEvent();

                        eventType = endOfSimulationEvent
                                        .unmarshalling(bytes);
                        break;
                case 3:
                        ExposureEvent exposureEvent = new ExposureEvent();

                        eventType = exposureEvent
                                        .unmarshalling(bytes);
                        break;
                case 4:
                        PublicAnnouncementEvent publicAnnoucementEvent = new PublicAnnouncementEvent();

                        eventType = publicAnnoucementEvent
                                        .unmarshalling(bytes);
                        break;
                case 5:
                        QuarantineEvent quarantineEvent = new QuarantineEvent();

                        eventType = quarantineEvent
                                        .unmarshalling(bytes);
                        break;
                case 6:
                        DestructionEvent destructionEvent = new DestructionEvent();

                        eventType = destructionEvent
                                        .unmarshalling(bytes);
                        break;
                case 7:
                        SplitEvent splitEvent = new SplitEvent();

                        eventType = splitEvent.unmarshalling(bytes);
                        break;
                case 8:
                        TraceResult traceResult = new TraceResult();

                        eventType = traceResult
                                        .unmarshalling(bytes);
                        break;
                case 9:
                        RequestOfDestruction requestOfDestruction = new RequestOfDestruction();

                        eventType = requestOfDestruction
                                        .unmarshalling(bytes);
                        break;
                case 10:
                        AttemptToInfect attemptToInfect = new AttemptToInfect();

                        eventType = attemptToInfect
                                        .unmarshalling(bytes);
                        break;
                case 11:
                        RequestForZoneFocus requestForZoneFocus = new RequestForZoneFocus();

                        eventType = requestForZoneFocus
                                        .unmarshalling(bytes);
                        break;
                case 12:
                        Checkpoint checkpoint = new Checkpoint();

                        eventType = checkpoint.unmarshalling(bytes);
                        break;
                case 13:
                        Restore restore = new Restore();

                        eventType = restore.unmarshalling(bytes);
                        break;
                }

                return eventType;
        }

        /**
         * Empty defaults; each event class declares its own cursor-based versions over its own
         * bytes and temp fields.
         */
        void getNextBytes(int size) {
        }

        public void getNextValue(int size) {
        }
}
