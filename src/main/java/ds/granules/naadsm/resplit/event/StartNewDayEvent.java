/*
 * Encodes and decodes a start-of-day event as a 12-byte record of three 4-byte ints: type, worker
 * ID and day number. One instance can be reused across days. nextDay advances the counter, and
 * each marshalling allocates a fresh buffer and writes the current values from offset 0.
 */
package ds.granules.naadsm.resplit.event;

public class StartNewDayEvent extends EventType {
	
	int index;
	int worker_ID;
	int dayNumber;
	
	byte[] bytes;
	byte[] temp;
	
	public StartNewDayEvent(int worker, int day){
		type = EventType.START_NEW_DAY;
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
	 * Adds one to the day. For example, an event built with day 5 marshals day 6 after one call.
	 */
	public  void nextDay(){
		dayNumber++;
	}
	
	public StartNewDayEvent() {
		index = 0;
		bytes = new byte[EventSize[type]];
		temp = new byte[4];
	}
	
	public int getWorkerID(){
		return worker_ID;
	}
	
	public int getDayNumber(){
		return dayNumber;
	}

	@Override
	public byte[] marshalling() {
		index = 0;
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

	@Override
	public StartNewDayEvent unmarshalling(byte[] bytes) {
		this.bytes = bytes;
		// Reading starts past the 4-byte type word; only the worker ID and day number are
		// restored.
		index = 4;
		
		getNextValue(4);
		worker_ID = EventTypeFactory.bytes2int(temp);
		
		getNextValue(4);
		dayNumber = EventTypeFactory.bytes2int(temp);

		return this;
	}

	@Override
	public void getNextBytes(int size) {
		for(int i=0; i<size; i++)
			bytes[i+index] = temp[i];
		index += size;
	}

	@Override
	public void getNextValue(int size) {
		for(int i=0; i<size; i++)
			temp[i] = bytes[i+index];
		index += size;
	}
	
	@Override
	public int getType(){
		return START_NEW_DAY;
	}

}
