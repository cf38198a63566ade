/*
 * Encodes a worker's end-of-day signal as three ints followed by one flag byte, 13 bytes in all,
 * and decodes it back into worker ID, day number and the finished flag.
 */
package ds.granules.naadsm.resplit.event;

public class EndOfDayEvent extends EventType {
	int index;
	
	int worker_ID;
	int dayNumber;
	boolean finished;
	
	byte[] bytes;
	byte[] temp;
	
	public EndOfDayEvent(){
		type = END_OF_DAY;
		
		index = 0;
		bytes = new byte[EventSize[type]];
		temp = new byte[4];
	}
	
	public boolean isFinished(){
		return finished;
	}
	
	public int getWorkerID(){
		return worker_ID;
	}
	
	public int getDayNumber(){
		return dayNumber;
	}
	
	public int getType(){
		return END_OF_DAY;
	}
	
	public byte[] marshalling(){
		bytes = new byte[EventSize[type]];
		temp = new byte[4];
		index = 0;
		
		temp = EventTypeFactory.int2bytes(type);
		getNextBytes(4);
		
		temp = EventTypeFactory.int2bytes(worker_ID);
		getNextBytes(4);
		
		temp = EventTypeFactory.int2bytes(dayNumber);
		getNextBytes(4);
		
		// The flag reuses temp as a one-byte carrier: only temp[0] is set, and getNextBytes(1)
		// copies just that byte to offset 12, the last byte of the buffer.
		if (finished)
			temp[0] = 0x01;
		else
			temp[0] = 0x00;
		getNextBytes(1);
		
		return bytes;
	}
	
	public EndOfDayEvent unmarshalling(byte[] bytes){
		
		this.bytes = bytes;
		index = 4;      //skip over event type
		
		getNextValue(4);
		worker_ID = EventTypeFactory.bytes2int(temp);
		
		getNextValue(4);
		dayNumber = EventTypeFactory.bytes2int(temp);
		
		getNextValue(1);
		// Any nonzero byte reads as finished, so only 0x00 decodes to false.
		if (temp[0] == 0x00)
			finished = false;
		else
			finished = true;
		
		return this;
	}
	
	public void getNextBytes(int size){
		for (int i=0; i<size; i++){
			bytes[i+index] = temp[i];
		}
		index = index+size;
	}
	
	public void getNextValue(int size){
		for (int i=0; i<size; i++){
			temp[i] = bytes[i+index];
		}
		index = index+size;
	}

}
