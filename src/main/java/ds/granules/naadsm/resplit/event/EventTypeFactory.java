package ds.granules.naadsm.resplit.event;

/**
 * Converts between the reSPLIT event (EventType) objects and their byte array
 * form, and provides the int/float <-> byte array helpers used by the events
 */

public class EventTypeFactory {
	/**
	 * Creates the corresponding EventType Java object based on the bytes
	 * arrays, based on the type of the event. type is provided in the first 4
	 * bytes of the byte array
	 * 
	 * @param bytes
	 * @return EventType, or null if the bytes cannot be read
	 */

	public synchronized static EventType createEventType(byte[] bytes) {

		int type; // event type
		EventType eventType = null; // corresponding EventType
		try {

			// Only the first four bytes are decoded here. Each event's unmarshalling skips them by
			// starting its own index at 4.
			byte[] temp = new byte[4];
			temp[0] = bytes[0];
			temp[1] = bytes[1];
			temp[2] = bytes[2];
			temp[3] = bytes[3];
			// The type code is a big-endian int. It must match the case labels below and each
			// class's getType value.
			type = EventTypeFactory.bytes2int(temp);
			// create the EventType object of Java based on the type of the
			// ByteArray
			switch (type) {

			// 0 StartNewDayEvent
			case 0:
				StartNewDayEvent startNewDayEvent = new StartNewDayEvent();
				eventType = startNewDayEvent.unmarshalling(bytes);
				break;

			// 1 EndOfDayEvent
			case 1:
				EndOfDayEvent endOfDayEvent = new EndOfDayEvent();
				eventType = endOfDayEvent.unmarshalling(bytes);
				break;

			// 2 EndOfSimulationEvent
			case 2:
				EndOfSimulationEvent endOfSimulationEvent = new EndOfSimulationEvent();
				eventType = endOfSimulationEvent.unmarshalling(bytes);
				break;

			// 3 ExposureEvent
			case 3:
				ExposureEvent exposureEvent = new ExposureEvent();
				eventType = exposureEvent.unmarshalling(bytes);
				break;

			// 4 PublicAnnoucementEvent
			case 4:
				PublicAnnouncementEvent publicAnnoucementEvent = new PublicAnnouncementEvent();
				eventType = publicAnnoucementEvent.unmarshalling(bytes);
				break;

			// 5 QuarantineEvent
			case 5:
				QuarantineEvent quarantineEvent = new QuarantineEvent();
				eventType = quarantineEvent.unmarshalling(bytes);
				break;

			// 6 DestructionEvent
			case 6:
				DestructionEvent destructionEvent = new DestructionEvent();
				eventType = destructionEvent.unmarshalling(bytes);
				break;

			// 7 SplitEvent
			case 7:
				SplitEvent splitEvent = new SplitEvent();
				eventType = splitEvent.unmarshalling(bytes);
				break;

			// 8 TraceResult
			case 8:
				TraceResult traceResult = new TraceResult();
				eventType = traceResult.unmarshalling(bytes);
				break;

			// 9 RequestOfDestruction
			case 9:
				RequestOfDestruction requestOfDestruction = new RequestOfDestruction();
				eventType = requestOfDestruction.unmarshalling(bytes);
				break;

			// 10 AttemptToInfect
			case 10:
				AttemptToInfect attemptToInfect = new AttemptToInfect();
				eventType = attemptToInfect.unmarshalling(bytes);
				break;

			// 11 RequestForZoneFocus
			case 11:
				RequestForZoneFocus requestForZoneFocus = new RequestForZoneFocus();
				eventType = requestForZoneFocus.unmarshalling(bytes);
				break;

			// 12 Checkpoint
			case 12:
				Checkpoint checkpoint = new Checkpoint();
				eventType = checkpoint.unmarshalling(bytes);
				break;

			// 13 Restore
			case 13:
				Restore restore = new Restore();
				eventType = restore.unmarshalling(bytes);
				break;

			// 14 RequestForFTCheckpoint
			case 14:
				RequestForFTCheckpoint requestForFTCheckpoint = new RequestForFTCheckpoint();
				eventType = requestForFTCheckpoint.unmarshalling(bytes);
				break;

			// 15 OutputVariableValue
			case 15:
				OutputVariableValue outputVariableValue = new OutputVariableValue();
				eventType = outputVariableValue.unmarshalling(bytes);
				break;

			// 16 RequestForVaccination
			case 16:
				RequestForVaccination requestForVaccination = new RequestForVaccination();
				eventType = requestForVaccination.unmarshalling(bytes);
				break;

			// 17 VaccinationCanceled
			case 17:
				VaccinationCanceled vaccinationCanceled = new VaccinationCanceled();
				eventType = vaccinationCanceled.unmarshalling(bytes);
				break;

			// 18 Vaccination
			case 18:
				Vaccination vaccination = new Vaccination();
				eventType = vaccination.unmarshalling(bytes);
				break;

			// 19 SplitByDensity
			case 19:
				SplitByDensity splitByDensity = new SplitByDensity();
				eventType = splitByDensity.unmarshalling(bytes);
				break;

			// 20 Detection
			case 20:
				Detection detection = new Detection();
				eventType = detection.unmarshalling(bytes);
				break;

			// 21 MultiSplitByDensity
			case 21:
				MultiSplitByDensity multiSplitByDensity = new MultiSplitByDensity();
				eventType = multiSplitByDensity.unmarshalling(bytes);
				break;

			// 22 MultiRestore
			case 22:
				MultiRestore multiRestore = new MultiRestore();
				eventType = multiRestore.unmarshalling(bytes);
				break;
			}
			// A type code that matches no case leaves eventType null, so the result looks the same
			// as for unreadable input.
			return eventType;
		} catch (Exception e) {
			// Any exception becomes null, including an array shorter than four bytes or a length
			// check thrown by an unmarshalling method.
			return null;
		}
	}

	/**
	 * converts the given four byte (big-endian) array to an integer
	 * 
	 * @param b
	 * @return int
	 */

	public static int bytes2int(byte[] b) {
		return EventTypeFactory.getInt(b);
	}

	/**
	 * one byte array of four bytes (big-endian) is built for a given integer
	 * 
	 * @param num
	 * @return byte[]
	 */

	public static byte[] int2bytes(int num) {
		return EventTypeFactory.getBytes(num);
	}

	/**
	 * makes the Byte of the Integer part
	 * 
	 * @param value
	 * @return byte[]
	 */

	public static byte[] getBytes(int value) {
		byte[] temp = new byte[4];

		// The most significant byte goes first. For example, 258 becomes {0, 0, 1, 2}.
		temp[0] = (byte) ((value >>> 24) & 0xFF);
		temp[1] = (byte) ((value >>> 16) & 0xFF);
		temp[2] = (byte) ((value >>> 8) & 0xFF);
		temp[3] = (byte) ((value >>> 0) & 0xFF);

		return (temp);
	}

	/**
	 * converts a set of bytes to an Integer number
	 * 
	 * @param data
	 * @return int
	 */

	public static int getInt(byte[] data) {
		int w, x, y, z;
		// Java bytes are signed, so adding 256 to a negative byte restores its 0..255 value. For
		// example, byte -1 (0xFF) becomes 255.
		w = data[0];
		x = data[1];
		y = data[2];
		z = data[3];
		if (w < 0)
			w = 256 + w;
		if (x < 0)
			x = 256 + x;
		if (y < 0)
			y = 256 + y;
		if (z < 0)
			z = 256 + z;
		// Shifting w into the top bits can make the result negative, so every int round-trips
		// through getBytes. For example, four 0xFF bytes give -1.
		return (w << 24) + (x << 16) + (y << 8) + (z << 0);
	}

	/**
	 * FLOAT -> BYTE[]
	 * 
	 * @param num
	 * @return byte[]
	 */

	public static byte[] float2bytes(float num) {
		// The float is sent as its raw IEEE 754 bits, so non-NaN values round-trip exactly.
		// floatToIntBits maps every NaN to one canonical bit pattern.
		int IEEE754 = Float.floatToIntBits(num);
		return EventTypeFactory.int2bytes(IEEE754);
	}

	/**
	 * BYTE[] -> FLOAT
	 * 
	 * @param bytes
	 * @return float
	 */

	public static float bytes2float(byte[] bytes) {
		// bytes must hold at least four entries, and only the first four are read.
		int IEEE754 = EventTypeFactory.bytes2int(bytes);
		return Float.intBitsToFloat(IEEE754);
	}
}
