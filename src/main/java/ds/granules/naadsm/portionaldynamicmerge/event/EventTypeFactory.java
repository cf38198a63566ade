/*
 * Turns raw event bytes back into typed event objects, and supplies the big-endian int and float
 * conversions every event class uses to write and read its fields. createEventType reads the
 * 4-byte id prefix with bytes2int and passes the whole array to the matching subclass's
 * unmarshalling. It works like EventType.unmarshalling except that any failure comes back as null.
 * int2bytes and bytes2int, and float2bytes and bytes2float, pair up as encoder and decoder.
 */
package ds.granules.naadsm.portionaldynamicmerge.event;

// TODO: there is much code duplication between EventTypes classes and this factory.
// The code should be improved.

public class EventTypeFactory {
	/**
	 * Returns null both for an unknown id and for any exception during decoding. Examples are an
	 * array shorter than its fields, or the IllegalArgumentException OutputVariableValue throws
	 * for an oversized name length. Callers must therefore read null as an undecodable message.
	 */
	public static EventType createEventType(byte[] bytes) {
		
        EventType event = null;
		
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
        	event = startNewDayEvent.unmarshalling(bytes);
        	break;
		case 1:
        	EndOfDayEvent endOfDayEvent = new EndOfDayEvent();
        	event = endOfDayEvent.unmarshalling(bytes);
        	break;
		case 2:
        	EndOfSimulationEvent endOfSimulationEvent = new EndOfSimulationEvent();
        	event = endOfSimulationEvent.unmarshalling(bytes);
        	break;
		case 3:
        	ExposureEvent exposureEvent = new ExposureEvent();
        	event = exposureEvent.unmarshalling(bytes);
        	break;
		case 4:
        	PublicAnnouncementEvent publicAnnoucementEvent = new PublicAnnouncementEvent();
        	event = publicAnnoucementEvent.unmarshalling(bytes);
        	break;
		case 5:
        	QuarantineEvent quarantineEvent = new QuarantineEvent();
        	event = quarantineEvent.unmarshalling(bytes);
        	break;
		case 6:
        	DestructionEvent destructionEvent = new DestructionEvent();
        	event = destructionEvent.unmarshalling(bytes);
        	break;
		case 7:
        	SplitEvent splitEvent = new SplitEvent();
        	event = splitEvent.unmarshalling(bytes);
        	break;
		case 8:
        	TraceResult traceResult = new TraceResult();
        	event = traceResult.unmarshalling(bytes);
        	break;
		case 9:
        	RequestOfDestruction requestOfDestruction = new RequestOfDestruction();
        	event = requestOfDestruction.unmarshalling(bytes);
        	break;
		case 10:
        	AttemptToInfect attemptToInfect = new AttemptToInfect();
        	event = attemptToInfect.unmarshalling(bytes);
        	break;
		case 11:
    		RequestForZoneFocus requestForZoneFocus = new RequestForZoneFocus();
    		event = requestForZoneFocus.unmarshalling(bytes);
    		break;
		case 12:
    		Checkpoint checkpoint = new Checkpoint();
    		event = checkpoint.unmarshalling(bytes);
    		break;
		case 13:
    		Restore restore = new Restore();
    		event = restore.unmarshalling(bytes);
    		break;
		case 14:
    		RequestForFTCheckpoint requestForFTCheckpoint = new RequestForFTCheckpoint();
    		event = requestForFTCheckpoint.unmarshalling(bytes);
    		break;
		case 15:
    		OutputVariableValue outputVariableValue = new OutputVariableValue();
    		event = outputVariableValue.unmarshalling(bytes);
    		break;
		case 16:
    		RequestForVaccination requestForVaccination = new RequestForVaccination();
    		event = requestForVaccination.unmarshalling(bytes);
    		break;
		case 17:
    		VaccinationCanceled vaccinationCanceled = new VaccinationCanceled();
    		event = vaccinationCanceled.unmarshalling(bytes);
    		break;
		case 18:
    		Vaccination vaccination = new Vaccination();
    		event = vaccination.unmarshalling(bytes);
    		break;
		case 19:
    		SplitByDensity splitByDensity = new SplitByDensity();
    		event = splitByDensity.unmarshalling(bytes);
    		break;
		case 20:
			Detection detection = new Detection();
    		event = detection.unmarshalling(bytes);
    		break;
        }

			return event;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * The event classes call bytes2int and int2bytes, which simply delegate to getInt and
	 * getBytes.
	 */
	public static int bytes2int(byte[] b) {
		return getInt(b);
	}

	public static byte[] int2bytes(int num) {
		return getBytes(num);
	}

	/**
	 * Writes value most significant byte first, so 300 becomes {0, 0, 1, 44} because 300 = 1 * 256
	 * + 44. Negative values keep their two's-complement bits, so -1 becomes four 0xFF bytes.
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
	 * Reads only data[0..3] as a big-endian int. Extra bytes in a longer array are ignored, and a
	 * shorter array throws.
	 */
	public static int getInt(byte[] data) {

		int w = data[0];
		int x = data[1];
		int y = data[2];
		int z = data[3];

		// Java bytes are signed, so each one is lifted to 0..255 before shifting. Without this, a
		// 0xFF byte read as -1 would fill the higher bytes with ones.
		if (w < 0)
			w += 256;
		if (x < 0)
			x += 256;
		if (y < 0)
			y += 256;
		if (z < 0)
			z += 256;
		// {0, 0, 1, 44} gives (1 << 8) + 44 = 300. When w is 128 or more, the shift reaches bit 31
		// and the sum wraps negative, which is how {255, 255, 255, 255} comes back as -1.
		return (w << 24) + (x << 16) + (y << 8) + (z << 0);
	}

	/**
	 * Sends the raw IEEE 754 bit pattern, for example 1.0f as {0x3F, 0x80, 0, 0}. bytes2float
	 * reverses this with Float.intBitsToFloat.
	 */
	public static byte[] float2bytes(float num) {
		int IEEE754 = Float.floatToIntBits(num);

		return int2bytes(IEEE754);
	}

	public static float bytes2float(byte[] bytes) {
		int IEEE754 = bytes2int(bytes);

		return Float.intBitsToFloat(IEEE754);
	}
}
