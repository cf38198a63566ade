/*
 * Encodes and decodes a zone-focus request as a 16-byte record of four 4-byte ints: type, worker
 * ID, day number and indexOfHerdAtCenter. Reading starts at offset 4, past the type word. Each
 * step moves the shared index through getNextBytes or getNextValue.
 */
package ds.granules.naadsm.resplit.event;

public class RequestForZoneFocus extends EventType {
	
	int index;
	int worker_ID;
	int dayNumber;
	int indexOfHerdAtCenter;
	
	byte[] bytes;
	byte[] temp;
	
	public RequestForZoneFocus() {
		type = EventType.REQUEST_FOR_ZONE_FOCUS;
		index = 0;
		bytes = new byte[EventSize[type]];
		temp = new byte[4];
	}
	
	public int getWorkerID(){
		return worker_ID;
	}

	public int getDayNumber() {
		return dayNumber;
	}

	@Override
	public byte[] marshalling() {
		bytes = new byte[EventSize[type]];
		temp = new byte[4];
		index = 0;
		
		temp = EventTypeFactory.int2bytes(type);
		getNextBytes(4);

		temp = EventTypeFactory.int2bytes(worker_ID);
		getNextBytes(4);

		temp = EventTypeFactory.int2bytes(dayNumber);
		getNextBytes(4);
		
		temp = EventTypeFactory.int2bytes(indexOfHerdAtCenter);
		getNextBytes(4);
		
		return bytes;
	}

	@Override
	public RequestForZoneFocus unmarshalling(byte[] bytes) {
		this.bytes = bytes;
		// Decoding reuses this object's existing temp array instead of allocating one, so it
		// relies on temp having at least four bytes.
		index = 4;
		
		getNextValue(4);
		worker_ID = EventTypeFactory.bytes2int(temp);
		
		getNextValue(4);
		dayNumber = EventTypeFactory.bytes2int(temp);
		
		getNextValue(4);
		indexOfHerdAtCenter = EventTypeFactory.bytes2int(temp);
		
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
		return REQUEST_FOR_ZONE_FOCUS;
	}

}
