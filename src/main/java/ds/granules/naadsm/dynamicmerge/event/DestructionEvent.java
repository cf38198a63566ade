/*
 * Carries the destruction of one herd on a given day, reported by a worker, as four ints in a
 * 16-byte array. The order is type code, worker ID, day number and herd; marshalling writes them
 * and unmarshalling reads them back in that order.
 */
package ds.granules.naadsm.dynamicmerge.event;

public class DestructionEvent extends EventType{
	int index;
	int worker_ID;
	int dayNumber;
	int herd;

	byte[] bytes;
	byte[] temp;
	
	public DestructionEvent(){
		type = EventType.DESTRUCTION;
		index = 0;
		bytes = new byte[EventType.EventSize[type]];
		temp = new byte[4];
	}
	
	public int getWorkerID(){return worker_ID;}
	public int getDayNumber(){return dayNumber;}
	public int getHerd(){return herd;}
	
	public byte[] marshalling(){	
		// Each call allocates a fresh array and resets index to 0, so repeated calls return
		// independent arrays that all start at offset 0.
		bytes = new byte[EventType.EventSize[type]];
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
	
	public DestructionEvent unmarshalling(byte[] bytes){
		this.bytes =bytes;
		// Skips the type code at offset 0, which the EventType dispatcher has already read.
		index = 4;
		
		getNextValue(4);
		worker_ID =  EventTypeFactory.bytes2int(temp);
		
		getNextValue(4);
		dayNumber =  EventTypeFactory.bytes2int(temp);
		
		getNextValue(4);
		herd =  EventTypeFactory.bytes2int(temp);
		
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
		return DESTRUCTION;
	}
}
