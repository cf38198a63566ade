/*
 * Wraps a variable-length byte payload with the sending worker's ID. The serialized form is a
 * 12-byte header (type code, worker ID, payload length) followed by the payload. Without
 * setContent, length stays 0 and only the header is written.
 */
package ds.granules.naadsm.dynamicmerge.event;

public class Checkpoint extends EventType{
	int index;
	int worker_ID;
	int length;
	byte[] bytes;
	byte[] content;
	byte[] temp;
	
	public Checkpoint(){
		type = EventType.CHECKPOINT;
		index = 0;
		bytes = new byte[EventType.EventSize[type]];
		temp = new byte[4];
	}
	
	public int getWorkerID(){return worker_ID;}
	public void setWorker_ID(int num){worker_ID = num;}
	
	public void setContent(byte[] content){
		length = content.length;
		// Keeps the caller's array itself, not a copy, so later changes to it show up in the next
		// marshalling.
		this.content = content;
	}
	
	public byte[] getContent(){return content;}
	
	public byte[] marshalling(){	
		// EventSize[12] is 12, the header alone, so a 100-byte payload gives a 112-byte array with
		// the payload at offsets 12 to 111.
		bytes = new byte[EventType.EventSize[type]+length];
		temp = new byte[4];
		index = 0;
		
		temp = EventTypeFactory.int2bytes(type);	//int type
		getNextBytes(4);
		
		temp = EventTypeFactory.int2bytes(worker_ID);	// int workerID
		getNextBytes(4);
		
		temp = EventTypeFactory.int2bytes(length);	//int length
		getNextBytes(4);
		
		for(int i = 0; i<length; i++){				// byte[] content
			bytes[i+index] = content[i];
		}
		
		return bytes;
	}
	
	public Checkpoint unmarshalling(byte[] bytes){
		this.bytes = bytes;
		index = 4;
		
		getNextValue(4);
		worker_ID = EventTypeFactory.bytes2int(temp);
		
		getNextValue(4);
		length = EventTypeFactory.bytes2int(temp);
		
		// Length comes from the header, so the input must hold at least 12 plus length bytes.
		content = new byte[length];
		for (int i=0; i<length; i++){
			content[i] = bytes[index+i];
		}
		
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
		return CHECKPOINT;
	}
}
