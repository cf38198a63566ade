/*
 * Serializes a destruction request as six four-byte ints: type tag, worker ID, day, herd index,
 * priority and reason, 24 bytes. marshalling resets the cursor index and fills a new buffer in
 * that order; unmarshalling skips the tag and reads the other five back, and both move index
 * through getNextBytes or getNextValue.
 */
package ds.granules.naadsm.dynamicsplit.event;

public class RequestOfDestruction extends EventType {

	/**
	 * index starts at 0, but both marshalling and unmarshalling reset it themselves before use.
	 */
	int index = 0, worker_ID, day_number, index_of_herds, priority, reason; 
	
	byte bytes[],temp[];
	
	public RequestOfDestruction(){
		type = REQUEST_OF_DESTRUCTION;
		bytes = new byte[EventSize[type]];
		temp = new byte[4];	
	}
	
	public byte[] marshalling(){
		index = 0;
		// EventSize[type] must be at least 24 for the six ints written here.
		bytes = new byte[EventSize[type]];
		temp = new byte[4];
		temp = EventTypeFactory.int2bytes(type);
		getNextBytes(4);
		temp = EventTypeFactory.int2bytes(worker_ID);
		getNextBytes(4);
		temp = EventTypeFactory.int2bytes(day_number);
		getNextBytes(4);
		temp = EventTypeFactory.int2bytes(index_of_herds);
		getNextBytes(4);
		temp = EventTypeFactory.int2bytes(priority);
		getNextBytes(4);
		temp = EventTypeFactory.int2bytes(reason);
		getNextBytes(4);
		
		return bytes;
	}
	
	public RequestOfDestruction unmarshalling(byte[] bytes){
		this.bytes = bytes;
		index = 4;
		// A new temp is made here, so unmarshalling does not depend on a temp left by an earlier
		// call.
		temp = new byte[4];	
		getNextValue(4);
		worker_ID = EventTypeFactory.bytes2int(temp);
		getNextValue(4);
		day_number = EventTypeFactory.bytes2int(temp);
		getNextValue(4);
		index_of_herds = EventTypeFactory.bytes2int(temp);
		// Priority is read from offset 16 and reason from offset 20.
		getNextValue(4);
		priority = EventTypeFactory.bytes2int(temp);
		getNextValue(4);
		reason = EventTypeFactory.bytes2int(temp);
		return this;
	}
	
	public void getNextBytes(int size){
		for(int i =0; i < size; i++){
			bytes[i+index] = temp[i];
		}
		index += size;
	}
	/**
	 * Copies size bytes from bytes at index into temp and advances index.
	 */
	public void getNextValue(int size){
		for(int i =0; i < size; i++){
			temp[i] = bytes[i+index];
		}
		index += size;
	}
	
	public int getType() {
		return REQUEST_OF_DESTRUCTION;
	}
	
	
}
