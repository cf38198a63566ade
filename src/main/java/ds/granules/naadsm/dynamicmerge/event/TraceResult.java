/*
 * TraceResult encodes one trace record as seven 4-byte ints: type, worker ID, day number, exposing
 * index, exposed index, contact type and trace direction, filling offsets 0 to 27. getNextBytes
 * and getNextValue move 4 bytes between temp and bytes at the shared index cursor, so the field
 * order in marshalling and unmarshalling must match.
 */
package ds.granules.naadsm.dynamicmerge.event;

public class TraceResult extends EventType {

	int 	index=0;
	int		worker_ID;
	int 	day_number;
	int 	index_exposing;
	int		index_exposed;
	int		contact_type;
	int 	trace_direction;
	byte[]	bytes;
	byte[]	temp;
	
	
	public TraceResult(){
		type=TRACE_RESULT;
		bytes=new byte[EventSize[type]];
		temp=new byte[4];
	}
	
	public byte[] marshalling(){
		index=0;
		bytes=new byte[EventSize[type]];
		temp=new byte[4];
		
		temp = 	EventTypeFactory.int2bytes(type);
		this.getNextBytes(4);
		temp   =	EventTypeFactory.int2bytes(worker_ID);
		this.getNextBytes(4);
		temp 	=	EventTypeFactory.int2bytes(day_number);
		this.getNextBytes(4);
		temp 	=	EventTypeFactory.int2bytes(index_exposing);
		this.getNextBytes(4);
		temp 	=	EventTypeFactory.int2bytes(index_exposed);
		this.getNextBytes(4);
		temp 	=	EventTypeFactory.int2bytes(contact_type);
		this.getNextBytes(4);
		temp 	= 	EventTypeFactory.int2bytes(trace_direction);
		this.getNextBytes(4);
		
		return bytes;
	}
	
	public TraceResult unmarshalling(byte[] b_value){		
		this.bytes=b_value;
		// The type code at offset 0 is not read back; decoding starts with the worker ID at offset
		// 4.
		index=4;
		
		temp=new byte[4];
		this.getNextValue(4);
		worker_ID = EventTypeFactory.bytes2int(temp);	
		
		
		this.getNextValue(4);
		day_number = EventTypeFactory.bytes2int(temp);		
		
		this.getNextValue(4);
		index_exposing = EventTypeFactory.bytes2int(temp);
		
		this.getNextValue(4);
		index_exposed = EventTypeFactory.bytes2int(temp);
		
		this.getNextValue(4);
		contact_type = EventTypeFactory.bytes2int(temp);	
		
		
		this.getNextValue(4);
		trace_direction = EventTypeFactory.bytes2int(temp);
		
		return this;
	}
	
	/**
	 * Copies n bytes of temp into bytes at index and advances index by n, so n must not exceed
	 * temp's length.
	 */
	public void getNextBytes(int n){
		for(int i=0;i<n;i++){
			bytes[i+index]=temp[i];
		}
		index+=n;	
	}
	
	public void getNextValue(int n){
		for(int i=0;i<n;i++){
			temp[i]=bytes[i+index];
		}
		index+=n;	
	}
	
	public int getType(){
		return TRACE_RESULT;
	}
}
