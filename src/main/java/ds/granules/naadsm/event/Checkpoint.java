/*
 * Carries a variable-length byte payload, optionally followed by four float boundaries, in a
 * buffer whose first 12 bytes hold the type tag, the worker ID and the payload length. marshalling
 * writes that header and the payload, and addBoundaries appends up, down, left and right after
 * them. getBoundaries reverses both steps, calling unmarshalling first so that length is known
 * before the floats are located.
 */
package ds.granules.naadsm.event;

public class Checkpoint extends EventType{
	int worker_ID;
	int length;
	int index;
	byte[] content;
	byte[] bytes;
	byte[] temp;
	public float up;
	public float down;
	public float left;
	public float right;
	
	public Checkpoint(){
		type = EventType.CHECKPOINT;
		index = 0;
		bytes = new byte[EventType.EventSize[type]];
		temp = new byte[4];
	}

	public int getWorkerID(){
		return worker_ID;
	}

	public byte[] addBoundaries(){
		// The size is header plus payload plus four 4-byte floats; with length 100 the buffer is
		// 128 bytes, up sits at offsets 112 to 115 and right at 124 to 127.
		byte[] newBytes = new byte[EventType.EventSize[type]+length+16];
		bytes = marshalling();
		int i = 0;
		for(i=0;i<EventType.EventSize[type]+length;i++){
			newBytes[i] = bytes[i]; 
		}
		byte[] t = EventTypeFactory.float2bytes(up);
		newBytes[EventType.EventSize[type]+length] = t[0]; 
		newBytes[EventType.EventSize[type]+length+1] = t[1]; 
		newBytes[EventType.EventSize[type]+length+2] = t[2]; 
		newBytes[EventType.EventSize[type]+length+3] = t[3]; 
		t = EventTypeFactory.float2bytes(down);
		newBytes[EventType.EventSize[type]+length+4] = t[0]; 
		newBytes[EventType.EventSize[type]+length+5] = t[1]; 
		newBytes[EventType.EventSize[type]+length+6] = t[2]; 
		newBytes[EventType.EventSize[type]+length+7] = t[3]; 
		t = EventTypeFactory.float2bytes(left);
		newBytes[EventType.EventSize[type]+length+8] = t[0]; 
		newBytes[EventType.EventSize[type]+length+9] = t[1]; 
		newBytes[EventType.EventSize[type]+length+10] = t[2]; 
		newBytes[EventType.EventSize[type]+length+11] = t[3]; 
		t = EventTypeFactory.float2bytes(right);
		newBytes[EventType.EventSize[type]+length+12] = t[0]; 
		newBytes[EventType.EventSize[type]+length+13] = t[1]; 
		newBytes[EventType.EventSize[type]+length+14] = t[2]; 
		newBytes[EventType.EventSize[type]+length+15] = t[3]; 
		
		return newBytes;
	}
	
	/**
	 * Expects a buffer made by addBoundaries, because the floats are read from offset 12 plus the
	 * decoded length; a buffer without the trailing 16 bytes throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public Checkpoint getBoundaries(byte[] bytes){
		this.unmarshalling(bytes);
		byte[] t = new byte[4];
		t[0] = bytes[EventType.EventSize[type]+length];
		t[1] = bytes[EventType.EventSize[type]+length+1];
		t[2] = bytes[EventType.EventSize[type]+length+2];
		t[3] = bytes[EventType.EventSize[type]+length+3];
		
		up = EventTypeFactory.bytes2float(t);
		
		t[0] = bytes[EventType.EventSize[type]+length+4];
		t[1] = bytes[EventType.EventSize[type]+length+5];
		t[2] = bytes[EventType.EventSize[type]+length+6];
		t[3] = bytes[EventType.EventSize[type]+length+7];
		
		down = EventTypeFactory.bytes2float(t);
		
		t[0] = bytes[EventType.EventSize[type]+length+8];
		t[1] = bytes[EventType.EventSize[type]+length+9];
		t[2] = bytes[EventType.EventSize[type]+length+10];
		t[3] = bytes[EventType.EventSize[type]+length+11];
		
		left = EventTypeFactory.bytes2float(t);
		
		t[0] = bytes[EventType.EventSize[type]+length+12];
		t[1] = bytes[EventType.EventSize[type]+length+13];
		t[2] = bytes[EventType.EventSize[type]+length+14];
		t[3] = bytes[EventType.EventSize[type]+length+15];
		
		right = EventTypeFactory.bytes2float(t);
	
		return this;
	}
	
	public byte[] marshalling(){
		// content must hold at least length bytes when length is above zero; with length 0 content
		// is never touched and may be null.
		bytes = new byte[EventType.EventSize[type]+length];
		temp = new byte[4];
		index = 0;
		temp = EventTypeFactory.int2bytes(type);
		getNextBytes(4);
		
		temp = EventTypeFactory.int2bytes(worker_ID);
		getNextBytes(4);
		
		temp = EventTypeFactory.int2bytes(length);
		getNextBytes(4);
		
		int i=0;
		
		// The payload starts at offset 12, where index stands after the three header values.
		for(i=0;i<length;i++){
			bytes[i+index] = content[i]; 
		}
		
		return bytes;
	}
	
	public Checkpoint unmarshalling(byte[] b){
		bytes = b;
		index = 4;
		getNextValue(4);	
		worker_ID = EventTypeFactory.bytes2int(temp);
		getNextValue(4);	
		length = EventTypeFactory.bytes2int(temp);
		// index is 12 here, so the payload must fit in the bytes that remain; a 20-byte buffer
		// accepts lengths 0 to 8 and rejects 9 or any negative value.
		if(length < 0 || length > b.length - index){
			throw new IllegalArgumentException("Checkpoint content length " + length + " does not fit in buffer of " + b.length + " bytes");
		}
		// The payload is copied into a new array, so later changes to b do not alter content.
		content = new byte[length];
		int i = 0;
		for(i=0;i<length;i++){
			content[i] = b[index+i];
		}
		return this;
	}
	

	public void getNextBytes(int size){
		for(int i=0; i<size; i++){
			bytes[i+index] = temp[i];
		}
		index+=size;
	}
	public void getNextValue(int size){
		for(int i=0; i<size; i++){
			temp[i] = bytes[i+index];
		}
		index+=size;
	}
	public int getType(){
		return CHECKPOINT;
	}
}
