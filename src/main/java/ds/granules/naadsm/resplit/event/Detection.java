/*
 * Encodes and decodes a detection record as six 4-byte ints (type code, worker ID, day number,
 * herd, means and test result), 24 bytes in total. marshalling writes and unmarshalling reads
 * through the shared index cursor and temp array, so the two sequences must list the fields in the
 * same order.
 */
package ds.granules.naadsm.resplit.event;

public class Detection extends EventType 
{
	int index;

	int worker_ID;
	int dayNumber;
	int herd;
	/**
	 * Carried through the record as a plain int. No getter exposes it or testResult, so only code
	 * in this package reads them directly.
	 */
	int means;
	int testResult;
	
	byte[] bytes;
	byte[] temp;
	
	public Detection(){
		type = DETECTION;
		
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
	
	public int getHerd(){
		return herd;
	}
	
	public int getType(){
		return DETECTION;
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
		
		temp = EventTypeFactory.int2bytes(herd);
		getNextBytes(4);
		
		temp = EventTypeFactory.int2bytes(means);
		getNextBytes(4);
		
		temp = EventTypeFactory.int2bytes(testResult);
		getNextBytes(4);
		
		return bytes;
	}
	
	/**
	 * Reads from offset 4 up to offset 24; an array shorter than 24 bytes makes the last
	 * getNextValue throw ArrayIndexOutOfBoundsException.
	 */
	public Detection unmarshalling(byte[] bytes){
		
		this.bytes = bytes;
		index = 4;      //skip over event type
		
		getNextValue(4);
		worker_ID = EventTypeFactory.bytes2int(temp);
		
		getNextValue(4);
		dayNumber = EventTypeFactory.bytes2int(temp);
		
		getNextValue(4);
		herd = EventTypeFactory.bytes2int(temp);
		
		getNextValue(4);
		means = EventTypeFactory.bytes2int(temp);
		
		getNextValue(4);
		testResult = EventTypeFactory.bytes2int(temp);
		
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
