package ds.granules.naadsm.dynamicmerge.event;

/**
 * Fixed-size event. marshalling writes six 4-byte ints in the order type, worker ID, day number,
 * herd index, priority, reason, so 24 bytes are filled from offset 0.
 */
public class RequestOfDestruction extends EventType {
	
	int 	index=0;
	int		worker_ID;
	int 	day_number;
	int 	index_of_herds;
	int 	priority;
	int 	reason;
	
	byte[]	bytes;
	byte[]	temp;

	
	public RequestOfDestruction(){		
		type=REQUEST_OF_DESTRUCTION;
		bytes=new byte[EventSize[type]];
		temp=new byte[4];
	}
	
	public byte[] marshalling(){
		// The cursor must be reset before each write. Otherwise a second call starts at offset 24
		// and runs past the new buffer.
		index=0;
		bytes=new byte[EventSize[type]];
		temp=new byte[4];
		
		temp 	= 	EventTypeFactory.int2bytes(type);
		this.getNextBytes(4);
		temp 	= 	EventTypeFactory.int2bytes(worker_ID);
		this.getNextBytes(4);
		temp 	= 	EventTypeFactory.int2bytes(day_number);
		this.getNextBytes(4);
		temp 	= 	EventTypeFactory.int2bytes(index_of_herds);
		this.getNextBytes(4);
		temp 	= 	EventTypeFactory.int2bytes(priority);
		this.getNextBytes(4);
		temp 	= 	EventTypeFactory.int2bytes(reason);
		this.getNextBytes(4);
		
		return bytes;
		}
	
	public RequestOfDestruction unmarshalling(byte[] bytes){
		
		this.bytes=bytes;
		index=4;
		
		temp=new byte[4];
		this.getNextValue(4);
		worker_ID = EventTypeFactory.bytes2int(temp);	
		
		this.getNextValue(4);
		day_number = EventTypeFactory.bytes2int(temp);		
		
		this.getNextValue(4);
		index_of_herds = EventTypeFactory.bytes2int(temp);
		
		this.getNextValue(4);
		priority = EventTypeFactory.bytes2int(temp);
		
		this.getNextValue(4);
		reason = EventTypeFactory.bytes2int(temp);
		
		return this;
	}
	
	
	/**
	 * Copies n bytes from temp into bytes at the cursor, then advances the cursor. n must not
	 * exceed temp's length.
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
		return REQUEST_OF_DESTRUCTION;
	}

}
