/*
 * Encodes a destruction request as 24 bytes: type code, worker ID, day number, herd index,
 * priority and reason, as six 4-byte big-endian ints. marshalling resets the index cursor and
 * writes into a new buffer. unmarshalling starts at offset 4, reads the five fields back through a
 * freshly allocated temp, and returns this.
 */
package ds.granules.naadsm.staticsplit.event;

public class RequestOfDestruction extends EventType
{
	/**
	 * Write/read cursor into bytes, shared by getNextBytes and getNextValue; each public method
	 * resets it before use.
	 */
	int index = 0;
	int worker_ID;
	int day_number;
	int index_of_herds;
	int priority;
	int reason;

	byte[] bytes;
	byte[] temp;
	
	public RequestOfDestruction()
	{
		type  = EventType.REQUEST_OF_DESTRUCTION;
		bytes = new byte[ EventType.EventSize[ type ] ];
		temp  = new byte[ 4 ];
	}

	public byte[] marshalling()
	{
		index = 0;
		bytes =  new byte[ EventType.EventSize[ type ] ];
		temp  = new byte[ 4 ];
		
		// e.g. type 9 is written as {0,0,0,9} at offsets 0 to 3.
		temp = EventTypeFactory.int2bytes( type );
		getNextBytes(4);
		temp = EventTypeFactory.int2bytes( worker_ID );
		getNextBytes(4);
		temp = EventTypeFactory.int2bytes( day_number );
		getNextBytes(4);
		temp = EventTypeFactory.int2bytes( index_of_herds );
		getNextBytes(4);
		temp = EventTypeFactory.int2bytes( priority );
		getNextBytes(4);
		temp = EventTypeFactory.int2bytes( reason );
		getNextBytes(4);
		return bytes;
	}
	
	public RequestOfDestruction unmarshalling(byte[] bytes)
	{
		this.bytes = bytes;
		index = 4;
		temp  = new byte[ 4 ];
		
		getNextValue(4);
		worker_ID = EventTypeFactory.bytes2int(temp);
		getNextValue(4);
		day_number = EventTypeFactory.bytes2int(temp);
		getNextValue(4);
		index_of_herds = EventTypeFactory.bytes2int(temp);
		getNextValue(4);
		priority = EventTypeFactory.bytes2int( temp );
		getNextValue(4);
		reason = EventTypeFactory.bytes2int( temp );
		return this;
	}
	
	public void getNextBytes(int size)
	{
		for(int i = 0; i < size; i++)
		{
			bytes[ i + index ] = temp[ i ];
		}
		index += size;
	}
	
	public void getNextValue(int size)
	{
		for(int i = 0; i < size; i++)
		{
			temp[ i ] = bytes[ i + index ];
		}
		index += size;
	}
	
	public int getType()
	{
		return REQUEST_OF_DESTRUCTION;
	}
};
