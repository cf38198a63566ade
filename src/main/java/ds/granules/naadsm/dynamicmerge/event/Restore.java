/*
 * Restore packs a worker ID, an overwrite flag and a variable-length payload into one message and
 * reads it back. Both directions share the index cursor and the temp scratch array through
 * getNextBytes and getNextValue, so each resets index first. The layout is type and worker ID at 4
 * bytes each, a 1-byte flag, a 4-byte length, then the payload from offset 13.
 */
package ds.granules.naadsm.dynamicmerge.event;

public class Restore extends EventType{
	
	int 	index;
	int		worker_ID;
	int 	length;
	boolean	overwrite;
	byte[]	bytes;
	byte[]	content;
	byte[]	temp;
	
	public Restore(){
		type=RESTORE;
		index=0;
		bytes=new byte[EventSize[type]];
		temp=new byte[4];
	}
	
	public void setOverwrite(boolean flag){
		overwrite=flag;
	}
	public boolean getOverwrite(){
		return overwrite;
	}
	
	public void setContent(byte[] content){
		this.content=content;
		length=content.length;
	}
	
	public byte[] getContent(){
		return content;
	}
	
	public void setWorkerID(int id){
		worker_ID=id;
	}
	
	public int getWorkerID(){
		return worker_ID;
	}
	

	public byte[] marshalling(){
		
		// The buffer grows by the payload length; if setContent was never called, length stays 0
		// and no payload is copied.
		bytes=new byte[EventSize[type]+length];
		temp=new byte[4];
		
		index=0;
		temp = 	EventTypeFactory.int2bytes(type);
		this.getNextBytes(4);

		temp = 	EventTypeFactory.int2bytes(worker_ID);
		this.getNextBytes(4);
		
		// overwrite flag is stored as a single byte
		if(overwrite){	
			temp[0]=1;
		}
		else{
			temp[0]=0;
		}
		this.getNextBytes(1);
		
		temp = EventTypeFactory.int2bytes(length);
		this.getNextBytes(4);
		
		for(int i=0;i<length;i++){		
			bytes[i+index]=content[i];
		}
		

		return bytes;
	}

	public Restore unmarshalling(byte[] bytes){
		this.bytes=bytes;
		index=0;
		
		this.getNextValue(4);
		if(EventTypeFactory.bytes2int(temp)!=RESTORE)
		{
			System.out.println("Unmarshalling Error!!!");
		}
		
		this.getNextValue(4);
		worker_ID = EventTypeFactory.bytes2int(temp);
		
		this.getNextValue(1);
		if(temp[0]==0){
			overwrite=false;
		}
		else{
			overwrite=true;
		}
			
		this.getNextValue(4);
		length = EventTypeFactory.bytes2int(temp);
		// Rejects a negative length or one longer than what remains after the 13-byte header; a
		// 20-byte input allows at most 7.
		if(length<0 || length>bytes.length-index){
			throw new IllegalArgumentException("Invalid content length: "+length);
		}
		
		content=new byte[length];
		for(int i=0;i<length;i++){		
			content[i]=bytes[index+i];
		}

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
		return RESTORE;
	}

}
