/*
 * Encodes and decodes a restore event that carries a variable-length payload. A 13-byte header
 * holds the type, worker ID, a one-byte overwrite flag and the payload length, and the payload
 * bytes follow it. setContent records the array and its length together, and marshalling sizes the
 * buffer as EventSize[type] plus that length. Unlike the fixed-size events, unmarshalling starts
 * at offset 0 and reads the type word itself.
 */
package ds.granules.naadsm.resplit.event;

public class Restore extends EventType {

	int index;
	int worker_ID;
	int length;
	boolean overwrite;
	byte[] bytes;
	byte[] content;
	byte[] temp;
	
	public Restore() {
		type = EventType.RESTORE;
		index = 0;
		bytes = new byte[EventSize[type]];
		temp = new byte[4];
	}
	public void setOverwrite(boolean flag){
		overwrite = flag;
	}
	
	public boolean getOverwrite(){
		return overwrite;
	}
	
	/**
	 * Keeps the caller's array rather than a copy and records its length, which marshalling uses
	 * for both the buffer size and the copy loop.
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
		return length;
	}
	
	@Override
	public byte[] marshalling() {
		bytes = new byte[EventSize[type] + length];
		temp = new byte[4];
		index = 0;
		
		temp = EventTypeFactory.int2bytes(type);
		getNextBytes(4);

		temp = EventTypeFactory.int2bytes(worker_ID);
		getNextBytes(4);

		if(overwrite)
			temp[0] = (byte)1;
		else
			temp[0] = (byte)0;
		getNextBytes(1);
		
		temp = EventTypeFactory.int2bytes(length);
		getNextBytes(4);
		
		// the content follows the fixed-size header
		for(int i=0; i<length; i++)
			bytes[i+index] = content[i];

		return bytes;
	}
	
	@Override
	public Restore unmarshalling(byte[] bytes) {
		this.bytes = bytes;
		index = 0;
		
		getNextValue(4);
		// A wrong type word only prints a message, and decoding goes on.
		if( EventTypeFactory.bytes2int(temp) != RESTORE )
			System.out.println("Unmarshalling Error!!!");
		
		getNextValue(4);
		worker_ID = EventTypeFactory.bytes2int(temp);
		
		getNextValue(1);
		if(temp[0] == (byte)0)
			overwrite = false;
		else
			overwrite = true;
		
		getNextValue(4);
		length = EventTypeFactory.bytes2int(temp);
		// Rejects a length that is negative or runs past the input. For example, a 20-byte input
		// leaves 7 bytes after the 13-byte header, so a length of 8 throws.
		if(length < 0 || length > bytes.length - index)
			throw new IllegalArgumentException("Unmarshalling Error: invalid content length " + length);
		
		content = new byte[length];
		for(int i=0; i<length; i++)
			content[i] = bytes[index+i];
		
		return this;
	}

	@Override
	public void getNextBytes(int size) {
		for(int i=0; i<size; i++)
			bytes[i+index] = temp[i];
		index += size;
	}

	@Override
	public void getNextValue(int size) {
		for(int i=0; i<size; i++)
			temp[i] = bytes[i+index];
		index += size;
	}
	
	@Override
	public int getType(){
		return RESTORE;
	}
	
}
