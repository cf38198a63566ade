/*
 * Converts a public-announcement record to and from bytes: a four-byte type tag, worker ID and day
 * number, 12 bytes in all. marshalling builds a new buffer and unmarshalling reads it back from
 * offset 4, both moving the shared cursor index through getNextBytes and getNextValue.
 */
package ds.granules.naadsm.dynamicsplit.event;

public class PublicAnnouncementEvent extends EventType {

	int index, worker_ID, dayNumber;
	
	byte bytes[],temp[];
	
	public PublicAnnouncementEvent(){
		type = PUBLIC_ANNOUNCEMENT;
		index =0;
		bytes = new byte[EventSize[type]];
		temp = new byte[4];	
	}
	
	public int getWorkerID() {
		return worker_ID;
	}

	public int getDayNumber(){
		return dayNumber;
	}

	@Override
	public int getType() {
		return PUBLIC_ANNOUNCEMENT;
	}
	
	public byte[] marshalling(){
		// EventSize[type] must hold at least the 12 bytes written below.
		bytes = new byte[EventSize[type]];
		temp = new byte[4];		
		index =0;
		temp = EventTypeFactory.int2bytes(type); 
		getNextBytes(4);
		temp = EventTypeFactory.int2bytes(worker_ID); 
		getNextBytes(4);
		
		temp = EventTypeFactory.int2bytes(dayNumber); 
		getNextBytes(4);
		
		return bytes;
	}

	public PublicAnnouncementEvent unmarshalling(byte[] bytes){
		this.bytes = bytes;
		// The type tag at offset 0 is skipped; worker ID is read from offset 4 and day number from
		// 8.
		index =4;
		getNextValue(4);
		worker_ID = EventTypeFactory.bytes2int(temp);
		
		getNextValue(4);
		dayNumber = EventTypeFactory.bytes2int(temp);
		
		return this;
	}
	
	public void getNextBytes(int size){
		for(int i =0; i < size; i++){
			bytes[i+index] = temp[i];
		}
		index += size;
	}
	/**
	 * Reuses the temp array set up by the constructor or by marshalling, so temp must already hold
	 * at least size bytes.
	 */
	public void getNextValue(int size){
		for(int i =0; i < size; i++){
			temp[i] = bytes[i+index];
		}
		index += size;
	}
	
}
