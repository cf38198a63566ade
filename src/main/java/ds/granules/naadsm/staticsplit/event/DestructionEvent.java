/*
 * Fixed-layout binary form of a destruction event naming a worker, a day and a herd. marshalling
 * fills a fresh EventSize[type] array with the type code, worker ID, day number and herd as 4-byte
 * chunks at offsets 0, 4, 8 and 12, so at least 16 bytes; unmarshalling reads the three fields
 * back in that order through the index cursor and the temp staging array.
 */
package ds.granules.naadsm.staticsplit.event;

public class DestructionEvent extends EventType{
	int index;
	int worker_ID;
	int dayNumber;
	int herd;
	
	byte [] bytes;
	byte [] temp;
	
	public DestructionEvent() {
		type = EventType.DESTRUCTION;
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
	
	@Override
	public byte [] marshalling(){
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
	
	@Override
	public DestructionEvent unmarshalling(byte [] bytes){
		this.bytes = bytes;
		// Offset 4 skips the type code; the input must hold at least 16 bytes.
		index = 4;
		getNextValue(4);
		worker_ID = EventTypeFactory.bytes2int(temp);
		
		getNextValue(4);
		dayNumber = EventTypeFactory.bytes2int(temp);
		
		getNextValue(4);
		herd = EventTypeFactory.bytes2int(temp);
		
		return this;
	}
	
	@Override
	public void getNextBytes(int size){
		for(int i = 0; i < size; i++){
			bytes[i + index] = temp[i];
		}
		index = index + size;
	}
	
	@Override
	public void getNextValue(int size){
		for(int i = 0; i < size; i++){
			temp[i] = bytes[i + index];
		}
		index = index + size;
	}

	@Override
	public int getType() {
		return DESTRUCTION;
	}
}
