/*
 * Turns a received byte array back into an event object. It reads the leading 4-byte big-endian
 * type code and hands the whole array to a fresh instance of the matching class, whose
 * unmarshalling fills the fields. It also provides the big-endian int and float conversions that
 * every event class uses to marshal and unmarshal. An unknown code, or any exception while
 * decoding, yields null.
 */
package ds.granules.naadsm.dynamicmerge.event;

public class EventTypeFactory {
	public static EventType createEventType(byte[] bytes) {
		EventType eventType = null;

		try{
			// The first four bytes are copied because getInt reads only indexes 0–3. A null array,
			// or one shorter than four bytes, throws here and the catch turns that into null.
			byte[] temp = new byte[4];
			temp[0] = bytes[0];
			temp[1] = bytes[1];
			temp[2] = bytes[2];
			temp[3] = bytes[3];
			int type = bytes2int(temp);

			// Each code selects exactly one event class. A code with no case, such as 19, a
			// negative value or anything above 20, leaves eventType null, so the caller sees the
			// same null as for a parse failure.
			switch(type){
				case 0:{
				StartNewDayEvent startNewDayEvent = new StartNewDayEvent();
				eventType = startNewDayEvent.unmarshalling(bytes);
				break;
				}
				case 1:{
				EndOfDayEvent endOfDayEvent = new EndOfDayEvent();
				eventType = endOfDayEvent.unmarshalling(bytes);
				break;
				}
				case 2:{
				EndOfSimulationEvent endOfSimulationEvent = new EndOfSimulationEvent();
				eventType = endOfSimulationEvent.unmarshalling(bytes);
				break;
				}
				case 3:{
				ExposureEvent exposureEvent = new ExposureEvent();
				eventType = exposureEvent.unmarshalling(bytes);
				break;
				}
				case 4:{
				PublicAnnouncementEvent publicAnnoucementEvent = new PublicAnnouncementEvent();
				eventType = publicAnnoucementEvent.unmarshalling(bytes);
				break;
				}
				case 5:{
				QuarantineEvent quarantineEvent = new QuarantineEvent();
				eventType = quarantineEvent.unmarshalling(bytes);
				break;
				}
				case 6:{
				DestructionEvent destructionEvent = new DestructionEvent();
				eventType = destructionEvent.unmarshalling(bytes);
				break;
				}
				case 7:{
				SplitEvent splitEvent = new SplitEvent();
				eventType = splitEvent.unmarshalling(bytes);
				break;
				}
				case 8:{
				TraceResult traceResult = new TraceResult();
				eventType = traceResult.unmarshalling(bytes);
				break;
				}

				case 9:{
				RequestOfDestruction requestOfDestruction = new RequestOfDestruction();
				eventType = requestOfDestruction.unmarshalling(bytes);
				break;
				}
				case 10:{
				AttemptToInfect attemptToInfect = new AttemptToInfect();
				eventType = attemptToInfect.unmarshalling(bytes);
				break;
				}
				case 11:{
				RequestForZoneFocus requestForZoneFocus = new RequestForZoneFocus();
				eventType = requestForZoneFocus.unmarshalling(bytes);
				break;
				}
				case 12:{
				Checkpoint checkpoint = new Checkpoint();
				eventType = checkpoint.unmarshalling(bytes);
				break;
				}
				case 13:{
				Restore restore = new Restore();
				eventType = restore.unmarshalling(bytes);
				break;
				}
				case 14:{
				RequestForFTCheckpoint requestForFTCheckpoint = new RequestForFTCheckpoint();
				eventType = requestForFTCheckpoint.unmarshalling(bytes);
				break;
				}
				case 15:{
				OutputVariableValue outputVariableValue = new OutputVariableValue();
				eventType = outputVariableValue.unmarshalling(bytes);
				break;
				}
				case 16:{
				RequestForVaccination requestForVaccination = new RequestForVaccination();
				eventType = requestForVaccination.unmarshalling(bytes);
				break;
				}
				case 17:{
				VaccinationCanceled vaccinationCanceled = new VaccinationCanceled();
				eventType = vaccinationCanceled.unmarshalling(bytes);
				break;
				}
				case 18:{
				Vaccination vaccination = new Vaccination();
				eventType = vaccination.unmarshalling(bytes);
				break;
				}
				case 20:{
				Detection detection = new Detection();
				eventType = detection.unmarshalling(bytes);
				break;
				}
				
			}
		} catch(Exception e){
			// Every exception from decoding is swallowed and reported as null. That includes an
			// index overrun on a short buffer and the IllegalArgumentException from
			// OutputVariableValue's name-length check.
			return null;
		}

		return eventType;
	}

	public static int bytes2int(byte[] b) {
		return getInt(b);
	}

	public static byte[] int2bytes(int num) {
		return getBytes(num);
	}

	/**
	 * Big-endian: the most significant byte goes first, so 511 becomes {0x00,0x00,0x01,0xFF}.
	 * Negative values keep their two's-complement bits, so -1 becomes four 0xFF bytes.
	 */
	public static byte[] getBytes(int value) {
		byte[] temp = new byte[4];
		temp[0] = (byte) ((value >>> 24) & 0xFF);
		temp[1] = (byte) ((value >>> 16) & 0xFF);
		temp[2] = (byte) ((value >>> 8) & 0xFF);
		temp[3] = (byte) ((value >>> 0) & 0xFF);
		return temp;
	}

	/**
	 * Inverse of getBytes. It reads only the first four bytes, so longer arrays are accepted and
	 * shorter ones throw.
	 */
	public static int getInt(byte[] data) {
		int w = data[0];
		int x = data[1];
		int y = data[2];
		int z = data[3];

		// Java bytes are signed, so 0xFF arrives as -1. Adding 256 restores 255, making each part
		// an unsigned 0–255 before shifting.
		if(w<0){
			w+=256;
		}
		if(x<0){
			x+=256;
		}
		if(y<0){
			y+=256;
		}
		if(z<0){
			z+=256;
		}

		// With {0,0,1,0xFF}: w=0, x=0, y=1, z=255, giving 256+255=511. When w is 128 or more the
		// shift reaches the sign bit, so {0xFF,0xFF,0xFF,0xFF} comes back as -1.
		return (w << 24) + (x << 16) + (y << 8) + (z << 0);
	}

	/**
	 * The float's raw IEEE 754 bits travel as an int, so 1.0f becomes {0x3F,0x80,0x00,0x00} and
	 * bytes2float rebuilds the same value from them.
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
