package ds.granules.naadsm.dynamicmerge.event;

/**
 * marshalling writes type, worker ID, day number, herd index and requested day, each 4 bytes, 20
 * bytes in total.
 */
public class VaccinationCanceled extends EventType{
	
	int 	index=0;
	int		worker_ID;
	int 	day_number;
	int 	index_of_herds;
	int     day_requested;
	
	byte[]	bytes;
	byte[]	temp;
	
	public VaccinationCanceled(){	
		type=VACCINATION_CANCELED;
		bytes=new byte[EventSize[type]];
		temp=new byte[4];
	}
	
	public byte[] marshalling(){
		// The cursor is reset before writing. Without it, a second call would start at offset 20
		// and overrun the new buffer.
		index=0;
		bytes=new byte[EventSize[type]];
		temp=new byte[4];
		
		temp = 	EventTypeFactory.int2bytes(type);
		this.getNextBytes(4);
		temp   =	EventTypeFactory.int2bytes(worker_ID);
		this.getNextBytes(4);
		temp   =	EventTypeFactory.int2bytes(day_number);
		this.getNextBytes(4);
		temp   =	EventTypeFactory.int2bytes(index_of_herds);
		this.getNextBytes(4);
		temp   =	EventTypeFactory.int2bytes(day_requested);
		this.getNextBytes(4);	
		return bytes;
	}
	
	public VaccinationCanceled unmarshalling(byte[] bytes){
		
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
		day_requested = EventTypeFactory.bytes2int(temp);
		
		return this;
	}
	
	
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
		return VACCINATION_CANCELED;
	}
}
