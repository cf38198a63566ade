/*
 * Serializes a trace result as seven four-byte ints: type tag, worker ID, day, exposing herd
 * index, exposed herd index, contact type and trace direction, 28 bytes. marshalling resets the
 * cursor index and writes them in that order into a new buffer; unmarshalling makes a fresh temp
 * and reads the six fields after the tag in the same order, and both move index through
 * getNextBytes or getNextValue.
 */
package ds.granules.naadsm.dynamicsplit.event;

public class TraceResult extends EventType{
	/**
	 * index starts at 0 but is reset by marshalling and unmarshalling before each pass.
	 */
	int index = 0, worker_ID, day_number, index_exposing, index_exposed, 
	contact_type, trace_direction; 
	
	byte bytes[],temp[];
	
	public TraceResult(){
		type = TRACE_RESULT;
		bytes = new byte[EventSize[type]];
		temp = new byte[4];	
	}
	
	public byte[] marshalling(){
		index = 0;
		// EventSize[type] must be at least 28, the bytes of the seven ints below.
		bytes = new byte[EventSize[type]];
		temp = new byte[4];
		temp = EventTypeFactory.int2bytes(type);
		
		getNextBytes(4);
		temp = EventTypeFactory.int2bytes(worker_ID);
		
		getNextBytes(4);
		temp = EventTypeFactory.int2bytes(day_number);
		
		getNextBytes(4);
		temp = EventTypeFactory.int2bytes(index_exposing);
		
		getNextBytes(4);
		temp = EventTypeFactory.int2bytes(index_exposed);
		
		getNextBytes(4);
		temp = EventTypeFactory.int2bytes(contact_type);
		
		getNextBytes(4);
		temp = EventTypeFactory.int2bytes(trace_direction);
		
		getNextBytes(4);
		
		return bytes;
	}
	
	public TraceResult unmarshalling(byte[] bytes){
		this.bytes = bytes;
		// Offset 4 skips the type tag; trace direction ends up read from offset 24.
		index = 4;
		temp = new byte[4];	
		
		getNextValue(4);
		worker_ID = EventTypeFactory.bytes2int(temp);
		
		getNextValue(4);
		day_number = EventTypeFactory.bytes2int(temp);
		
		getNextValue(4);
		index_exposing = EventTypeFactory.bytes2int(temp);
		
		getNextValue(4);
		index_exposed = EventTypeFactory.bytes2int(temp);
		
		getNextValue(4);
		contact_type = EventTypeFactory.bytes2int(temp);
		
		getNextValue(4);
		trace_direction = EventTypeFactory.bytes2int(temp);
		
		return this;
	}
	
	/**
	 * Copies temp[0..size-1] into bytes starting at index and advances index by size.
	 */
	public void getNextBytes(int size){
		for(int i =0; i < size; i++){
			bytes[i+index] = temp[i];
		}
		index += size;
	}
	/**
	 * Copies size bytes starting at index into temp and advances index by size.
	 */
	public void getNextValue(int size){
		for(int i =0; i < size; i++){
			temp[i] = bytes[i+index];
		}
		index += size;
	}
	
	public int getType() {
		return TRACE_RESULT;
	}

}
