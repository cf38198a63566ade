/*
 * Encodes a split instruction as 16 bytes: type code, worker ID and howToSplit as big-endian ints,
 * then coordinate as the 4-byte IEEE 754 bits of a float. The three-argument constructor fills the
 * fields for sending; the no-argument one leaves them zero for unmarshalling to fill from offset
 * 4.
 */
package ds.granules.naadsm.staticsplit.event;

public class SplitEvent extends EventType {
	int index;
	int worker_ID;
	int howToSplit;
	float coordinate;
	byte[] bytes;
	byte[] temp;
	public SplitEvent()
	{
		type  = EventType.SPLIT;
		index = 0;
		bytes = new byte[EventType.EventSize[ type ] ];
		temp  = new byte[4];
	}

	public SplitEvent(int worker, int way, float where)
	{
		type  = EventType.SPLIT;
		index = 0;
		bytes = new byte[EventType.EventSize[ type ] ];
		temp  = new byte[4];
		worker_ID = worker;
		howToSplit = way;
		coordinate = where;
	}
    public int getWorkerID(){ return worker_ID; }
	public byte[] marshalling()
	{
		bytes = new byte[EventType.EventSize[ type ] ];
		temp  = new byte[4];
		index = 0;
		
		temp = EventTypeFactory.int2bytes(type);
		getNextBytes(4);
		temp = EventTypeFactory.int2bytes(worker_ID);
		getNextBytes(4);
		temp = EventTypeFactory.int2bytes(howToSplit);
		getNextBytes(4);
		// The float goes through floatToIntBits, so bytes2float on the other side restores the
		// exact same value, e.g. 0.5f is 0x3F000000.
		temp = EventTypeFactory.float2bytes(coordinate);
		getNextBytes(4);
		return bytes;
	}
	
	public SplitEvent unmarshalling(byte[] bytes)
	{
		this.bytes = bytes;
		index = 4;
		getNextValue(4);
		worker_ID = EventTypeFactory.bytes2int(temp);
		getNextValue(4);
		howToSplit = EventTypeFactory.bytes2int(temp);
		getNextValue(4);
		coordinate = EventTypeFactory.bytes2float(temp);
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
		return SPLIT;
	}
};
