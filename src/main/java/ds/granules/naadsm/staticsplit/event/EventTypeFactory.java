/*
 * Builds event objects from received byte arrays and converts ints and floats to and from 4-byte
 * big-endian arrays. createEventType reads the leading type code with getInt and passes the whole
 * array to a new subclass's unmarshalling, and every event class uses these converters for its
 * fields.
 */
package ds.granules.naadsm.staticsplit.event;

public class EventTypeFactory{

	
	/**
	 * Only codes 0 to 7 are handled; any other code returns null. Exceptions while parsing, such
	 * as from an array too short for its event, are printed and also give null.
	 */
	public static EventType createEventType( byte[] bytes )
	{
		EventType eventType = null;
		try
		{
			byte[] temp = new byte[4];
			temp[0] = bytes[0];
			temp[1] = bytes[1];
			temp[2] = bytes[2];
			temp[3] = bytes[3];

			int type = bytes2int(temp);
			
			switch( type )
			{
			case 0:
				StartNewDayEvent startNewDayEvent = new StartNewDayEvent();
				eventType = startNewDayEvent.unmarshalling(bytes);  // final result event -- object!!!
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
			}
			return eventType;
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	public static int bytes2int(byte[] b) 
	{
		return getInt(b);
	}

 public static byte[] int2bytes(int num) 
 {
	 return getBytes(num);
 }
 
 // big-endian encoding
 public static byte[] getBytes(int value) {
     // e.g. 511 becomes {0, 0, 1, (byte)0xFF}.
     byte[] temp = new byte[4];
     temp[0] = (byte) ((value >>> 24) & 0xff);
     temp[1] = (byte) ((value >>> 16) & 0xff);
     temp[2] = (byte) ((value >>>  8) & 0xff);
     temp[3] = (byte) ((value >>>  0) & 0xff);
  
     return temp;
 }

 /**
  * Reads only data[0..3]. e.g. {0,0,1,0xFF}: z starts at -1 and becomes 255, so 256 + 255 = 511;
  * four 0xFF bytes give -1, since 255 << 24 sets the sign bit, matching getBytes(-1).
  */
 public static int getInt(byte[] data) {
     int w=data[0];
     int x=data[1];
     int y=data[2];
     int z=data[3];

     // treat each byte as unsigned
     if(w < 0){
 	w += 256;
     }

     if(x < 0){
 	x += 256;
     }

     if(y < 0){
 	y += 256;
     }

     if(z < 0){
 	z += 256;
     }

     return (w<<24)+(x<<16)+(y<<8)+(z<<0);
 }

 public static byte[] float2bytes(float num) 
 {
 	// Sends the raw IEEE 754 bits, e.g. 1.0f becomes 0x3F800000.
 	int IEEE754 = Float.floatToIntBits(num); 
 	return int2bytes(IEEE754);
 }

 public static float bytes2float(byte[] bytes) 
 {
 	int IEEE754 = bytes2int(bytes);
 	return Float.intBitsToFloat(IEEE754);	
 }
}
