/*
 * Wraps an opaque byte payload in a 12-byte header of type code, worker ID and payload length, and
 * restores it from that form. setContent records the length that marshalling uses to size its
 * buffer, so it must run before marshalling. unmarshalling rebuilds content from the length field.
 */
package ds.granules.naadsm.resplit.event;

public class Checkpoint extends EventType 
{
	int index;
	
	int worker_ID;
	int length;
	
	byte[] bytes;
	byte[] content;
	byte[] temp;
	
	public Checkpoint(){
		type = CHECKPOINT;
		
		index = 0;
		bytes = new byte[EventSize[type]];
		temp = new byte[4];
	}
	
	public int getWorkerID(){
		return worker_ID;
	}
	
	public void setWorker_ID(int num){
		 worker_ID = num;
	}
	
	public void setContent(byte[] content){
		length = content.length;
		this.content = content;
	}
	
	public byte[] getContent(){
		return content;
	}
	
	public int getLength(){
		return length;
	}
	
	public int getType(){
		return CHECKPOINT;
	}
	
	public byte[] marshalling(){
		// For a 100-byte payload the buffer is 12 + 100 = 112 bytes, and the content is copied
		// from offset 12.
		bytes = new byte[EventSize[type]+length];
		temp = new byte[4];
		index = 0;
		
		temp = EventTypeFactory.int2bytes(type);
		getNextBytes(4);
		
		temp = EventTypeFactory.int2bytes(worker_ID);
		getNextBytes(4);
		
		temp = EventTypeFactory.int2bytes(length);
		getNextBytes(4);

		for (int i=0; i<length; i++){
			bytes[i+index] = content[i];
		}
		return bytes;
	}
	
	public Checkpoint unmarshalling(byte[] bytes){
		
		this.bytes = bytes;
		index = 4;      //skip over event type
		
		getNextValue(4);
		worker_ID = EventTypeFactory.bytes2int(temp);
		
		getNextValue(4);
		length = EventTypeFactory.bytes2int(temp);
		// The length is bounded by what remains after the 12-byte header: for a 20-byte array,
		// index is 12, so at most 8 content bytes are accepted. A negative value is rejected
		// before the array is allocated.
		if (length < 0 || length > bytes.length - index){
			throw new IllegalArgumentException("Invalid checkpoint content length: " + length);
		}
		content = new byte[length];

		for (int i=0; i<length; i++){
			content[i] = bytes[index+i];
		}
		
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
