/*
 * Serializes a restore message whose length varies: a 12-byte header of type tag, worker ID and
 * content length, then length bytes of content. addBoundaries appends four floats for up, down,
 * left and right after EventSize[type]+length bytes, and getBoundaries reads them back after
 * calling unmarshalling to learn length. The field length links the two paths: offsets of the
 * floats depend on it, so it must be set, by unmarshalling or directly, before the boundary
 * offsets are computed.
 */
package ds.granules.naadsm.dynamicsplit.event;

public class Restore extends EventType {

	int index, length;
	public int worker_ID;
	
	/**
	 * content holds the payload of length bytes; it must be set before marshalling whenever length
	 * is above 0.
	 */
	byte bytes[], content[], temp[];
	public float up, down, left, right;

	public Restore(){
		type = RESTORE;
		index =0;
		bytes = new byte[EventSize[type]];
		temp = new byte[4];	
	}

	public int getWorkerID(){
		return worker_ID;
	}
	
	public byte[] addBoundaries(){
		// The array is EventSize[type]+length bytes for the marshalled message plus 16 for four
		// four-byte floats; with length 5 the floats start at EventSize[type]+5.
		byte[] newBytes = new byte[EventSize[type]+length+16];
		byte[] t;
		// marshalling is called first so the copy below sees the current worker ID, length and
		// content.
		bytes = marshalling();
		for(int i = 0; i < EventSize[type]+length; i++)
			newBytes[i] = bytes[i];
		t = EventTypeFactory.float2bytes(up);
		newBytes[EventSize[type]+length] = t[0];
		newBytes[EventSize[type]+length+1] = t[1];
		newBytes[EventSize[type]+length+2] = t[2];
		newBytes[EventSize[type]+length+3] = t[3];
		t = EventTypeFactory.float2bytes(down);
		newBytes[EventSize[type]+length+4] = t[0];
		newBytes[EventSize[type]+length+5] = t[1];
		newBytes[EventSize[type]+length+6] = t[2];
		newBytes[EventSize[type]+length+7] = t[3];
		t = EventTypeFactory.float2bytes(left);
		newBytes[EventSize[type]+length+8] = t[0];
		newBytes[EventSize[type]+length+9] = t[1];
		newBytes[EventSize[type]+length+10] = t[2];
		newBytes[EventSize[type]+length+11] = t[3];
		t = EventTypeFactory.float2bytes(right);
		newBytes[EventSize[type]+length+12] = t[0];
		newBytes[EventSize[type]+length+13] = t[1];
		newBytes[EventSize[type]+length+14] = t[2];
		newBytes[EventSize[type]+length+15] = t[3];
		
		return newBytes;
		
	}
	
	public Restore getBoundaries(byte[] bytes){
		// unmarshalling sets length first; the float offsets below all depend on it.
		unmarshalling(bytes);
		byte[] t = new byte[4];
		t[0] = bytes[EventSize[type]+length];
		t[1] = bytes[EventSize[type]+length+1];
		t[2] = bytes[EventSize[type]+length+2];
		t[3] = bytes[EventSize[type]+length+3];
		up = EventTypeFactory.bytes2float(t);
		t[0] = bytes[EventSize[type]+length+4];
		t[1] = bytes[EventSize[type]+length+5];
		t[2] = bytes[EventSize[type]+length+6];
		t[3] = bytes[EventSize[type]+length+7];
		down = EventTypeFactory.bytes2float(t);
		t[0] = bytes[EventSize[type]+length+8];
		t[1] = bytes[EventSize[type]+length+9];
		t[2] = bytes[EventSize[type]+length+10];
		t[3] = bytes[EventSize[type]+length+11];
		left = EventTypeFactory.bytes2float(t);
		t[0] = bytes[EventSize[type]+length+12];
		t[1] = bytes[EventSize[type]+length+13];
		t[2] = bytes[EventSize[type]+length+14];
		t[3] = bytes[EventSize[type]+length+15];
		right = EventTypeFactory.bytes2float(t);
		return this;
	}
	
	public byte[] marshalling(){
		// Sized by length, so content of any length fits after the 12 header bytes as long as
		// EventSize[type] is at least 12.
		bytes = new byte[EventSize[type]+length];
		temp = new byte[4];		
		index =0;
		
		
		temp = EventTypeFactory.int2bytes(type); 
		getNextBytes(4);
		temp = EventTypeFactory.int2bytes(worker_ID); 
		getNextBytes(4);
		temp = EventTypeFactory.int2bytes(length);
		getNextBytes(4);
		
		// Content starts at offset 12; index is left at 12 because nothing else is written after
		// it.
		for(int i =0; i < length; i++){
			bytes[i+index] = content[i];
		}
		return bytes;
	}

	public Restore unmarshalling(byte[] bytes){
		this.bytes = bytes;
		index =4;
		getNextValue(4);
		worker_ID = EventTypeFactory.bytes2int(temp);
		getNextValue(4);
		length = EventTypeFactory.bytes2int(temp);
		// Rejects a negative length or one longer than the bytes left after the 12-byte header;
		// for an array of 20 bytes, at most 8.
		if(length < 0 || length > bytes.length - index){
			throw new IllegalArgumentException("Invalid content length: " + length);
		}
		
		content = new byte[length];
		for(int i =0; i < length; i++){
			content[i] = bytes[index + i];
		}
		return this;
	}
	
	/**
	 * Copies size bytes of temp into bytes at index and advances index.
	 */
	public void getNextBytes(int size){
		for(int i =0; i < size; i++){
			bytes[i+index] = temp[i];
		}
		index += size;
	}
	public void getNextValue(int size){
		for(int i =0; i < size; i++){
			temp[i] = bytes[i+index];
		}
		index += size;
	}
	
	

	public int getType() {
		return RESTORE;
	}
	
}
