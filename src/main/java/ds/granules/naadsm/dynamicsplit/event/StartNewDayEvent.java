/*
 * Carries a worker ID and a day number as a day-start message: marshalling writes type tag, worker
 * and day as three four-byte ints, 12 bytes, and unmarshalling reads the last two back from offset
 * 4. setWorker and nextDay change the fields in place, so one object can be marshalled again for
 * each new day.
 */
package ds.granules.naadsm.dynamicsplit.event;

public class StartNewDayEvent extends EventType{

	int index, worker_ID, dayNumber;
	
	byte bytes[], temp[];
	
	public StartNewDayEvent(int worker, int day){
		type = START_NEW_DAY;
		index = 0;
		bytes = new byte[EventSize[type]];
		temp = new byte[4];
		worker_ID = worker;
		dayNumber = day;
	}
	
	public void setWorker(int worker){
		worker_ID = worker;
	}
	
	/**
	 * The next marshalling writes the incremented day; with dayNumber 3, one call makes the next
	 * message carry day 4.
	 */
	public void nextDay(){
		dayNumber ++;
	}
	
	public StartNewDayEvent(){
		index = 0;
		bytes = new byte[EventSize[type]];
		temp = new byte[4];
	}
	
	public int getWorkerID(){
		return worker_ID;
	}
	
	public int getDayNumber() {
		return dayNumber;
	}

	public byte[] marshalling(){
		index = 0;
		// EventSize[type] must hold at least the 12 bytes written below.
		bytes = new byte[EventSize[type]];
		temp = new byte[4];
		temp = EventTypeFactory.int2bytes(type);
		getNextBytes(4);
		temp = EventTypeFactory.int2bytes(worker_ID); 
		getNextBytes(4);
		temp = EventTypeFactory.int2bytes(dayNumber); 
		getNextBytes(4);
		return bytes;
	}
	
	public StartNewDayEvent unmarshalling(byte[] bytes) {
		this.bytes = bytes;
		// The tag at offset 0 is skipped; worker is read from 4 and day from 8.
		index =4;
		getNextValue(4);
		worker_ID = EventTypeFactory.bytes2int(temp);
		getNextValue(4);
		dayNumber = EventTypeFactory.bytes2int(temp);
		return this;
	}
	
	public void getNextBytes(int size){
		for(int i =0; i < size; i++){
			bytes[i+index] = temp[i];
		}
		index += size;
	}
	/**
	 * Copies size bytes from bytes at index into temp and moves index forward.
	 */
	public void getNextValue(int size){
		for(int i =0; i < size; i++){
			temp[i] = bytes[i+index];
		}
		index += size;
	}

	public int getType() {
		return START_NEW_DAY;
	}
	
}
