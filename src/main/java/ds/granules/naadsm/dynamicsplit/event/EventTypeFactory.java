/*
 * Rebuilds events from received byte arrays, and converts ints and floats to and from four-byte
 * big-endian form. createEventType reads the leading type code and calls the matching class's
 * unmarshalling, the same dispatch as EventType.unmarshalling, except that any exception becomes a
 * null result. Every event class uses the int and float helpers to encode its fields.
 */
package ds.granules.naadsm.dynamicsplit.event;

public class EventTypeFactory {

    /**
     * Returns null for an unknown code and for any exception, such as a null array, one shorter
     * than its record, or a Checkpoint with an invalid length. The stack trace is printed, so
     * callers must check for null.
     */
    public static EventType createEventType(byte[] bytes) {

        EventType eventType = null;

        try {

            byte[] temp = new byte[4];

            temp[0] = bytes[0];
            temp[1] = bytes[1];
            temp[2] = bytes[2];
            temp[3] = bytes[3];

            int type = bytes2int(temp);

            switch (type) {
                case 0:
                    StartNewDayEvent startNewDayEvent = new StartNewDayEvent();

                    eventType = startNewDayEvent.unmarshalling(bytes);
                    break;
                case 1:
                    EndOfDayEvent endOfDayEvent = new EndOfDayEvent();

                    eventType = endOfDayEvent.unmarshalling(bytes);
                    break;
                case 2:
                    EndOfSimulationEvent endOfSimulationEvent = new EndOfSimulationEvent();

                    eventType = endOfSimulationEvent.unmarshalling(bytes);
                    break;
                case 3:
                    ExposureEvent exposureEvent = new ExposureEvent();

                    eventType = exposureEvent.unmarshalling(bytes);
                    break;
                case 4:
                    PublicAnnouncementEvent publicAnnoucementEvent = new PublicAnnouncementEvent();

                    eventType = publicAnnoucementEvent.unmarshalling(bytes);
                    break;
                case 5:
                    QuarantineEvent quarantineEvent = new QuarantineEvent();

                    eventType = quarantineEvent.unmarshalling(bytes);
                    break;
                case 6:
                    DestructionEvent destructionEvent = new DestructionEvent();

                    eventType = destructionEvent.unmarshalling(bytes);
                    break;
                case 7:
                    SplitEvent splitEvent = new SplitEvent();

                    eventType = splitEvent.unmarshalling(bytes);
                    break;
                case 8:
                    TraceResult traceResult = new TraceResult();

                    eventType = traceResult.unmarshalling(bytes);
                    break;
                case 9:
                    RequestOfDestruction requestOfDestruction = new RequestOfDestruction();

                    eventType = requestOfDestruction.unmarshalling(bytes);
                    break;
                case 10:
                    AttemptToInfect attemptToInfect = new AttemptToInfect();

                    eventType = attemptToInfect.unmarshalling(bytes);
                    break;
                case 11:
                    RequestForZoneFocus requestForZoneFocus = new RequestForZoneFocus();

                    eventType = requestForZoneFocus.unmarshalling(bytes);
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
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static int bytes2int(byte[] b) {
        return getInt(b);
    }

    public static byte[] int2bytes(int num) {
        return getBytes(num);
    }

    /**
     * Most significant byte first: 258 (0x00000102) becomes {0, 0, 1, 2}, and -1 becomes four 0xFF
     * bytes.
     */
    public static byte[] getBytes(int value) {
        byte[] temp = new byte[4];
        temp[0] = (byte) ((value >>> 24) & 0xff);
        temp[1] = (byte) ((value >>> 16) & 0xff);
        temp[2] = (byte) ((value >>> 8) & 0xff);
        temp[3] = (byte) ((value >>> 0) & 0xff);

        return temp;
    }

    /**
     * Inverse of getBytes; it reads only the first four entries of data.
     */
    public static int getInt(byte[] data) {
        int w = (int) data[0];
        int x = (int) data[1];
        int y = (int) data[2];
        int z = (int) data[3];

        // Java bytes are signed, so 0xFF reads as -1; adding 256 restores 255 before the shift.
        if (w < 0)
            w += 256;
        if (x < 0)
            x += 256;
        if (y < 0)
            y += 256;
        if (z < 0)
            z += 256;
        // Each term fills its own eight bits, so + acts as a bitwise OR. A leading byte of 128 or
        // more sets the sign bit, so {0xFF, 0xFF, 0xFF, 0xFF} gives -1.
        return (w << 24) + (x << 16) + (y << 8) + (z << 0);
    }

	/**
	 * Sends the raw IEEE 754 bit pattern, so bytes2float restores the same float; 1.0f has bits
	 * 0x3F800000 and becomes {0x3F, 0x80, 0, 0}. floatToIntBits maps every NaN to a single
	 * pattern.
	 */
	public static byte[] float2bytes(float num) {
		int IEEE754 = Float.floatToIntBits(num);
		return int2bytes(IEEE754);
	}

	public static float bytes2float(byte[] bytes) {
		int IEEE754=bytes2int(bytes);
		return Float.intBitsToFloat(IEEE754);
	}
}
