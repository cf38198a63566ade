/*
 * Serializes a quarantine record as four four-byte ints: type tag, worker ID, day number and herd,
 * 16 bytes. marshalling fills a new buffer of EventSize[type] bytes; unmarshalling parses from
 * offset 4 into the fields, and both rely on index as a shared cursor advanced by getNextBytes and
 * getNextValue.
 */
package ds.granules.naadsm.dynamicsplit.event;

public class QuarantineEvent extends EventType {

	int index, worker_ID, dayNumber, herd;
	
	byte bytes[],temp[];
	
	public int getWorkerID() {
		return worker_ID;
	}

	public int getDayNumber() {
		return dayNumber;
	}
	
	public int getHerd(){
		return herd;
	}
	
	public QuarantineEvent() {
		type = QUARANTINE;
		index =0;
		bytes = new byte[EventSize[type]];
		temp = new byte[4];	
	}

	public byte[] marshalling(){
		// Resetting index to 0 here lets the same object be marshalled any number of times.
		bytes = new byte[EventSize[type]];
		temp = new byte[4];		
		index =0;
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

	public QuarantineEvent unmarshalling(byte[] bytes){
		this.bytes = bytes;
		// Field offsets: worker 4, day 8, herd 12; the bytes are read in the same order
		// marshalling wrote them.
		index =4;
		getNextValue(4);
		worker_ID = EventTypeFactory.bytes2int(temp);
		
		getNextValue(4);
		dayNumber = EventTypeFactory.bytes2int(temp);
		
		getNextValue(4);
		herd = EventTypeFactory.bytes2int(temp);
		
		return this;
	}
	
	public void getNextBytes(int size){
		for(int i =0; i < size; i++){
			bytes[i+index] = temp[i];
		}
		index += size;
	}
	/**
	 * Copies size bytes from bytes at index into temp, then advances index by size.
	 */
	public void getNextValue(int size){
		for(int i =0; i < size; i++){
			temp[i] = bytes[i+index];
		}
		index += size;
	}
	
	public int getType() {
		return QUARANTINE;
	}


}
