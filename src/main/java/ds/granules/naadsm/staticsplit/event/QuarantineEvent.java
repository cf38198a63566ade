/*
 * Encodes a quarantine of one herd as 16 bytes: type code, worker ID, day number and herd index as
 * 4-byte big-endian ints. marshalling rebuilds bytes and resets index to 0 on each call, so it can
 * be called repeatedly. unmarshalling reads from offset 4 and returns this with the three fields
 * filled.
 */
package ds.granules.naadsm.staticsplit.event;

public class QuarantineEvent extends EventType {
	int index;
	int worker_ID;
	int dayNumber;
	int herd;

	byte[] bytes;
	byte[] temp;
	
	public QuarantineEvent()
	{
		type  = EventType.QUARANTINE;
		index = 0;
		bytes = new byte[EventType.EventSize[ type ] ];
		temp  = new byte[4];
	}
    public int getWorkerID(){ return worker_ID; }
    public int getDayNumber(){ return dayNumber; }
    public int getHerd(){ return herd; }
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
		temp = EventTypeFactory.int2bytes(herd);
		getNextBytes(4);
		return bytes;
	}
	
	public QuarantineEvent unmarshalling(byte[] bytes)
	{
		this.bytes = bytes;
		index = 4;
		getNextValue(4);
		worker_ID = EventTypeFactory.bytes2int(temp);
		getNextValue(4);
		dayNumber = EventTypeFactory.bytes2int(temp);
		getNextValue(4);
		herd = EventTypeFactory.bytes2int(temp);
		return this;
	}
	
	/**
	 * Copies size bytes of temp to bytes at the cursor and moves it on; writing more than 16 bytes
	 * in total would throw ArrayIndexOutOfBoundsException.
	 */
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
		return QUARANTINE;
	}
};
