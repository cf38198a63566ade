/*
 * Encodes and decodes a destruction notice as four 4-byte ints (type code, worker ID, day number
 * and herd), which matches the 16 bytes listed for this type in EventSize. Both directions share
 * the index cursor and the temp scratch array, so the writes in marshalling and the reads in
 * unmarshalling must keep the same order.
 */
package ds.granules.naadsm.resplit.event;

public class DestructionEvent extends EventType 
{
	int index;
	
	int worker_ID;
	int dayNumber;
	int herd;
	
	byte[] bytes;
	byte[] temp;
	
	public DestructionEvent(){
		type = DESTRUCTION;
		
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
		return DESTRUCTION;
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
		
		return bytes;
	}
	
	/**
	 * Expects at least 16 bytes and starts reading at offset 4, so worker ID comes from bytes 4–7,
	 * day number from 8–11 and herd from 12–15.
	 */
	public DestructionEvent unmarshalling(byte[] bytes){
		
		this.bytes = bytes;
		index = 4;      //skip over event type
		
		getNextValue(4);
		worker_ID = EventTypeFactory.bytes2int(temp);
		
		getNextValue(4);
		dayNumber = EventTypeFactory.bytes2int(temp);
		
		getNextValue(4);
		herd = EventTypeFactory.bytes2int(temp);
		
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
