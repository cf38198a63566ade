/*
 * Encodes the start of a simulation day as 12 bytes: type code, worker ID and day number as 4-byte
 * big-endian ints. A sender can build one with the two-argument constructor, retarget it with
 * setWorker and advance it with nextDay before each marshalling call. This works because
 * marshalling encodes the current fields into a new buffer.
 */
package ds.granules.naadsm.staticsplit.event;

public class StartNewDayEvent extends EventType
{
	int index;
	int worker_ID;
	int dayNumber;
	byte[] bytes;
	byte[] temp;
	
    public StartNewDayEvent( int worker, int day )
	{
		type  = EventType.START_NEW_DAY;
		index = 0;
		bytes = new byte[ EventType.EventSize[ type ] ];
		temp  = new byte[ 4 ];
		worker_ID = worker;
		dayNumber = day;
	}
	
	public void setWorker( int worker ){ worker_ID = worker; }
	public void nextDay(){ dayNumber++; }
	/**
	 * type is not assigned here and stays at its default 0, which equals START_NEW_DAY, so
	 * EventSize[type] still gives 12.
	 */
	public StartNewDayEvent(){
		index = 0;
		bytes = new byte[ EventType.EventSize[ type ] ];
		temp  = new byte[ 4 ];		
	}
	public int getWorkerID(){ return worker_ID; }
	public int getDayNumber(){ return dayNumber; }
	public byte[] marshalling()
	{
		index = 0;
		bytes =  new byte[ EventType.EventSize[ type ] ];
		temp  = new byte[ 4 ];
		
		temp = EventTypeFactory.int2bytes( type );
		getNextBytes( 4 );
		temp = EventTypeFactory.int2bytes( worker_ID );
		getNextBytes( 4 );
		temp = EventTypeFactory.int2bytes( dayNumber );
		getNextBytes( 4 );
		return bytes;
	}
	
	public StartNewDayEvent unmarshalling(byte[] bytes)
	{
		this.bytes = bytes;
		index = 4;
		getNextValue( 4 );
		worker_ID = EventTypeFactory.bytes2int( temp );
		getNextValue( 4 );
		dayNumber = EventTypeFactory.bytes2int( temp );
		return this;
	}

	public void getNextBytes(int size)
	{
		for( int i = 0; i < size; i++ )
		{
			bytes[ i + index ] = temp[ i ];
		}
		index += size;
	}

	public void getNextValue(int size)
	{
		for( int i = 0; i < size; i++ )
		{
			temp[ i ] = bytes[ i + index ];
		}
		index += size;
	}

	public int getType()
	{
		return START_NEW_DAY;
	}
};
