/*
 * Vaccination carries a worker ID, a day number and a herd index as a fixed message. marshalling
 * resets the index cursor and builds a new buffer on each call, and unmarshalling reads the fields
 * back from offset 4 in the same order.
 */
package ds.granules.naadsm.dynamicmerge.event;

/**
 * marshalling writes type, worker ID, day number and herd index, each 4 bytes, 16 bytes in total.
 */
public class Vaccination extends EventType{
	
	int 	index=0;
	int		worker_ID;
	int 	day_number;
	int 	index_of_herds;
	
	byte[]	bytes;
	byte[]	temp;
	
	public Vaccination(){	
		type=VACCINATION;
		bytes=new byte[EventSize[type]];
		temp=new byte[4];
	}
	
	public byte[] marshalling(){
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
		
		return bytes;
	}
	
	public Vaccination unmarshalling(byte[] bytes){
		
		this.bytes=bytes;
		index=4;
		
		temp=new byte[4];
		this.getNextValue(4);
		worker_ID = EventTypeFactory.bytes2int(temp);	
		
		this.getNextValue(4);
		day_number = EventTypeFactory.bytes2int(temp);		
		
		this.getNextValue(4);
		index_of_herds = EventTypeFactory.bytes2int(temp);
		
		return this;
	}
	
	
	public void getNextBytes(int n){
		for(int i=0;i<n;i++){
			bytes[i+index]=temp[i];
		}
		index+=n;	
	}
	
	/**
	 * Copies n bytes from bytes at index into temp and advances index; each call overwrites temp,
	 * so the value is converted before the next read.
	 */
	public void getNextValue(int n){
		for(int i=0;i<n;i++){
			temp[i]=bytes[i+index];
		}
		index+=n;	
	}
	
	public int getType(){
		return VACCINATION;
	}

}
