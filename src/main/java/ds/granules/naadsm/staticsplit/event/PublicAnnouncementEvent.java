/*
 * Encodes a public announcement as 12 bytes: the type code, worker ID and day number, each a
 * 4-byte big-endian int, and decodes the same layout from offset 4 onward. marshalling and
 * unmarshalling both walk the index cursor through bytes with getNextBytes and getNextValue,
 * copying via the 4-byte temp buffer.
 */
package ds.granules.naadsm.staticsplit.event;

public class PublicAnnouncementEvent extends EventType {
	int index;
	int worker_ID;
	int dayNumber;

	byte[] bytes;
	byte[] temp;
	
	public PublicAnnouncementEvent()
	{
		type  = EventType.PUBLIC_ANNOUNCEMENT;
		index = 0;
		bytes = new byte[EventType.EventSize[ type ] ];
		temp  = new byte[4];
	}
    public int getWorkerID(){ return worker_ID; }
    public int getDayNumber(){ return dayNumber; }
	public byte[] marshalling()
	{
		bytes = new byte[EventType.EventSize[ type ] ];
		temp  = new byte[4];
		index = 0;
		
		temp = EventTypeFactory.int2bytes(type);
		getNextBytes(4);
		temp = EventTypeFactory.int2bytes(worker_ID);
		getNextBytes(4);
		temp = EventTypeFactory.int2bytes(dayNumber);
		getNextBytes(4);
		return bytes;
	}
	
	public PublicAnnouncementEvent unmarshalling(byte[] bytes)
	{
		this.bytes = bytes;
		// Offset 4 skips the type code already used to choose this class.
		index = 4;
		
		getNextValue(4);
		worker_ID = EventTypeFactory.bytes2int(temp);
		getNextValue(4);
		dayNumber = EventTypeFactory.bytes2int(temp);
		
		return this;
	}
	
	public void getNextBytes(int size)
	{
		for(int i = 0; i < size; i++)
		{
			bytes[i + index] = temp[i];
		}
		index += size;
	}
	
	public void getNextValue(int size)
	{
		for(int i = 0; i < size; i++)
		{
			temp[i] = bytes[i + index];
		}
		index += size;
	}
	public int getType()
	{
		return PUBLIC_ANNOUNCEMENT;
	}
};
