/*
 * Serializes a split instruction: type tag, worker ID and howToSplit as four-byte ints, then the
 * split coordinate as a four-byte float from EventTypeFactory.float2bytes, 16 bytes in all. It is
 * built either empty, for unmarshalling to fill, or from the three values through the second
 * constructor; marshalling and unmarshalling move the shared cursor index through getNextBytes and
 * getNextValue.
 */
package ds.granules.naadsm.dynamicsplit.event;

public class SplitEvent extends EventType{
	
	int index;
	public int worker_ID, howToSplit;
	
	public float coordinate;
	
	byte bytes[], temp[];
	
	public SplitEvent(){
		
		type = SPLIT;
		index = 0;
		bytes = new byte[EventSize[type]];
		temp = new byte[4];
		
	}
	
	/**
	 * Sets the same buffers as the no-argument constructor, then stores the worker, split mode and
	 * coordinate to be written by marshalling.
	 */
	public SplitEvent(int worker, int way, float where){
		
		type = SPLIT;
		index = 0;
		bytes = new byte[EventSize[type]];
		temp = new byte[4];
		this.worker_ID = worker;
		howToSplit = way;
		coordinate = where; 
		
	}
	
	public int getWorkerID(){
		return worker_ID;
	}
	
	public byte[] marshalling() {
		bytes = new byte[EventSize[type]];
		temp = new byte[4];		
		index =0;
		temp = EventTypeFactory.int2bytes(type); 
		getNextBytes(4);
		temp = EventTypeFactory.int2bytes(worker_ID); 
		getNextBytes(4);
		
		temp = EventTypeFactory.int2bytes(howToSplit);
		getNextBytes(4);
		
		// The float goes through the same four-byte path as the ints, at offset 12.
		temp = EventTypeFactory.float2bytes(coordinate); 
		getNextBytes(4);
		
		return bytes;
	}

	public SplitEvent unmarshalling(byte[] bytes) {
		this.bytes = bytes;
		// Starts after the type tag; howToSplit is read from offset 8 and coordinate from 12 as a
		// float.
		index =4;
		getNextValue(4);
		worker_ID = EventTypeFactory.bytes2int(temp);
		
		getNextValue(4);
		howToSplit = EventTypeFactory.bytes2int(temp);
		
		getNextValue(4);
		coordinate = EventTypeFactory.bytes2float(temp);
		
		return this;
	}

	public void getNextBytes(int size){
		for(int i =0; i < size; i++){
			bytes[i+index] = temp[i];
		}
		index += size;
	}
	/**
	 * Fills temp from bytes at index, size bytes, then advances index.
	 */
	public void getNextValue(int size){
		for(int i =0; i < size; i++){
			temp[i] = bytes[i+index];
		}
		index += size;
	}
	
	public int getType() {
		return SPLIT;
	}

}
