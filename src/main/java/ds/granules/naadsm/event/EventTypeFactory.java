/*
 * Converts between event buffers and event objects, and between ints, floats and 4-byte big-endian
 * arrays. createEventType picks the event class from the leading tag and lets that class decode
 * the rest. The event classes rely on int2bytes, bytes2int, float2bytes and bytes2float to encode
 * their fields.
 */
package ds.granules.naadsm.event;

public class EventTypeFactory {
	
	/**
	 * Uses the same dispatch as EventType.unmarshalling, but any exception, such as one from a
	 * buffer under 4 bytes or a rejected Checkpoint length, is printed and null is returned, as it
	 * also is for an unknown tag.
	 */
	public static EventType createEventType(byte[] bytes){
		EventType eventType = null;
		
		try {
			int type;
			byte[] temp = new byte[4];
			temp[0] = bytes[0];
			temp[1] = bytes[1];
			temp[2] = bytes[2];
			temp[3] = bytes[3];
			
			type = EventTypeFactory.bytes2int(temp);
			switch(type){
				case 0:{
					StartNewDayEvent startNewDayEvent = new StartNewDayEvent();
					eventType = startNewDayEvent.unmarshalling(bytes);
					break;
				}
				case 1:{
					EndOfDayEvent endOfDayEvent = new EndOfDayEvent();
					eventType =  endOfDayEvent.unmarshalling(bytes);
					break;
				}
				case 2:{
					EndOfSimulationEvent endOfSimulationEvent = new EndOfSimulationEvent();
					eventType =  endOfSimulationEvent.unmarshalling(bytes);
					break;
				}
				case 3:{
					ExposureEvent exposureEvent = new ExposureEvent();
					eventType =  exposureEvent.unmarshalling(bytes);
					break;
				}
				case 4:{
					PublicAnnouncementEvent publicAnnoucementEvent = new PublicAnnouncementEvent();
					eventType =  publicAnnoucementEvent.unmarshalling(bytes);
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
			}
		} catch (Exception e) 
	    {
			e.printStackTrace();
	    }

		return eventType;
	}

	
	public static int bytes2int(byte[] b){

		return getInt(b);
	}
	
	public static byte[] int2bytes(int num){
		
		return getBytes(num);
	}
	
	/**
	 * Writes the most significant byte first, so 258 becomes {0, 0, 1, 2} and -1 becomes four 0xFF
	 * bytes.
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
	 * Only the first four bytes are read, so longer arrays are accepted and shorter ones throw.
	 */
	public static int getInt(byte[] data) {
        
		int w = data[0];
		int x = data[1];
		int y = data[2];
		int z = data[3];

		// Java bytes are signed, so each one is lifted into the range 0 to 255; byte -1 becomes
		// 255.
		if (w < 0) {
			w = 256 + w;
		}
		if (x < 0) {
			x = 256 + x;
		}
		if (y < 0) {
			y = 256 + y;
		}
		if (z < 0) {
			z = 256 + z;
		}
		// A top byte of 128 or more shifts into the sign bit, which restores negative values: four
		// 255s give 0xFF000000 plus 0x00FFFFFF, which is -1.
		return (w << 24) + (x << 16) + (y << 8) + (z << 0);
	}
    
    public static byte[] float2bytes(float num) {
        // Sends the float's raw IEEE 754 bits through the int encoding; 1.0f gives 0x3F800000,
        // stored as {0x3F, 0x80, 0, 0}. floatToIntBits folds every NaN into one bit pattern.
        int IEEE754 = Float.floatToIntBits(num);
        return int2bytes(IEEE754);
    }
    
    public static float bytes2float(byte [] bytes) {
        int IEEE754 = bytes2int(bytes);
        return Float.intBitsToFloat(IEEE754);
    }
}
