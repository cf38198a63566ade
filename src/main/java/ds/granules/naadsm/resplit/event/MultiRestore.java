/*
 * Carries a variable-length content payload with a worker ID, an overwrite flag, a piece count and
 * an active piece. The message is a 21-byte header (four-byte type, worker ID, one flag byte, then
 * pieces, active piece and content length) followed by the content bytes. Both directions share
 * the index cursor and temp scratch array through getNextBytes and getNextValue, so the header
 * order in marshalling and unmarshalling must match.
 */
package ds.granules.naadsm.resplit.event;

public class MultiRestore extends EventType {
	
	int index;
	int worker_ID;
	int length;
	int numberOfPieces;
	int activePiece;
	boolean overwrite;
	byte [] bytes;
	byte [] content;
	byte [] temp;
	
	
	public MultiRestore(){
		type = MULTI_RESTORE;
		index = 0;
		bytes = new byte[EventSize[type]];
		temp = new byte[4];
	}
	
	/**
	 * len is kept apart from info, so marshalling needs info to hold at least len bytes.
	 */
	public MultiRestore(int worker, boolean flag, int num, int active,  int len, byte[] info){
		type = MULTI_RESTORE;
		index = 0;
		worker_ID = worker;
		overwrite = flag;
		numberOfPieces = num;
		activePiece = active;
		length = len;
		content =info;
		bytes = new byte[EventSize[type] + length];
	}
	
	public void setOverwrite(boolean flag){
		overwrite = flag;
	}
	
	public boolean getOverwrite(){
		return overwrite;
	}
	
	/**
	 * Keeps length equal to the array size; content must not be null here.
	 */
	public void setContent(byte[] content){
		this.content = content;
		this.length = content.length;
	}
	
	public byte[] getContent(){
		return content;
	}
	
	public void setWorkerID(int num){
		worker_ID = num;
	}
	
	public int getWorkerID(){
		return worker_ID;
	}
	
	public int getLength(){
		return this.length;
	}

	public byte[] marshalling() {
		bytes = new byte[EventSize[type] + length];
		temp = new byte[4];
		index = 0;
		
		temp = EventTypeFactory.int2bytes(type);
		getNextBytes(4);
		
		temp = EventTypeFactory.int2bytes(worker_ID);
		getNextBytes(4);
		
		if(overwrite){
			temp[0] = (byte) 1;
		}
		else{
			temp[0] = (byte) 0;
		}
		getNextBytes(1);
		
		temp = EventTypeFactory.int2bytes(numberOfPieces);
		getNextBytes(4);
		
		temp = EventTypeFactory.int2bytes(activePiece);
		getNextBytes(4);
		
		temp = EventTypeFactory.int2bytes(length);
		getNextBytes(4);
		
		// Content is copied from offset 21 onward without moving index, since it is the last
		// write.
		for ( int i = 0; i < length; i++ ) {
			bytes[i + index] = content[i];
		}
		
		return bytes;
	}

	public MultiRestore unmarshalling(byte[] bytes) {
		this.bytes = bytes;
		index = 4;
		
		getNextValue(4);
		worker_ID = EventTypeFactory.bytes2int(temp);
		
		getNextValue(1);
		if(temp[0] == 0){
			overwrite = false;
		}
		else{
			overwrite = true;
		}
		
		getNextValue(4);
		numberOfPieces = EventTypeFactory.bytes2int(temp);
		
		getNextValue(4);
		activePiece = EventTypeFactory.bytes2int(temp);
		
		getNextValue(4);
		length = EventTypeFactory.bytes2int(temp);
		
		// A negative or oversized length throws here, and createEventType turns that into a null
		// result; in a 31-byte message the length may be at most 10.
		if (length < 0 || length > bytes.length - index) {
			throw new IllegalArgumentException("content length exceeds message size");
		}
		content = new byte[length];
		
		for ( int i = 0; i < length; i++ ) {
			content[i] = bytes[index + i];
		}
		
		return this;
	}
	
	public void getNextBytes( int size ) {
		for ( int i = 0; i < size; i++ ) {
			this.bytes[i + index] = temp[i];
		}
		
		index += size;
	}
	
	public void getNextValue( int size ) {
		for ( int i = 0; i < size; i++ ) {
			temp[i] = bytes[i + index];
		}
		
		index += size;
	}

	public int getType() {
		return MULTI_RESTORE;
	}

	

}
