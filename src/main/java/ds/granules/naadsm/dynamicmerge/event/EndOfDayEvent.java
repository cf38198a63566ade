/*
 * Reports that a worker has reached the end of a simulation day, plus a finished flag, in a
 * 13-byte form. The layout is type code, worker ID and day number as ints, then one flag byte.
 */
package ds.granules.naadsm.dynamicmerge.event;

public class EndOfDayEvent extends EventType{
	int index;
	int worker_ID;
	int dayNumber;
	boolean finished;

	byte[] bytes;
	byte[] temp;

	public EndOfDayEvent(){
		type = EventType.END_OF_DAY;
		index = 0;
		bytes = new byte[EventType.EventSize[type]];
		temp = new byte[4];
	}
	
	public boolean isFinished(){return finished;}
	public int getWorkerID(){return worker_ID;}
	public int getDayNumber(){return dayNumber;}
	
	public byte[] marshalling(){
		bytes = new byte[EventType.EventSize[type]];	
		temp = new byte[4];                                
		index = 0;
		
		temp = EventTypeFactory.int2bytes(type);
		getNextBytes(4);
		
		temp = EventTypeFactory.int2bytes(worker_ID);
		getNextBytes(4);
		
		temp = EventTypeFactory.int2bytes(dayNumber);
		getNextBytes(4);
		
		// The flag takes a single byte at offset 12, which is why EventSize[1] is 13 rather than
		// 12.
		if (finished) temp[0] = 1;
		else temp[0] = 0;
		getNextBytes(1);
		
		return bytes;
	}
	
	public EndOfDayEvent unmarshalling(byte[] bytes){
		this.bytes = bytes;
		index = 4;
		
		getNextValue(4);
		worker_ID = EventTypeFactory.bytes2int(temp);
		
		getNextValue(4);
		dayNumber = EventTypeFactory.bytes2int(temp);
		
		getNextValue(1);
		// Any nonzero byte decodes as true. getNextValue(1) overwrites only temp[0], so the other
		// three stale bytes in temp don't affect the result.
		if (temp[0] == 0) finished = false;
		else finished = true;
		
		return this;
	}
	
	public void getNextBytes(int size){
		for (int i = 0; i<size; i++)
			bytes[i+index] = temp[i];
		index += size;
	}
	
	public void getNextValue(int size){
		for (int i = 0; i<size; i++)
			temp[i] = bytes[i+index];
		index += size;
	}

	public int getType() {
		return END_OF_DAY;
	}
}
