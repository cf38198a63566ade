/*
 * Carries a worker ID, a day number and the index of the herd at a zone's centre as a 16-byte
 * message of four big-endian ints, type code first. marshalling writes from offset 0.
 * unmarshalling starts at offset 4 and fills the fields in the same order.
 */
package ds.granules.naadsm.dynamicmerge.event;

public class RequestForZoneFocus extends EventType {

	int index;
	int worker_ID;
	int dayNumber;
	int indexOfHerdAtCenter;

	byte[] bytes;
	byte[] temp;

	public RequestForZoneFocus(){
		this.type = EventType.REQUEST_FOR_ZONE_FOCUS;
		this.index = 0;
		this.bytes = new byte[EventType.EventSize[this.type]];
		this.temp = new byte[4];
	}

	public int getWorkerID(){
		return worker_ID;
	}
	public int getDayNumber(){
		return dayNumber;
	}

	public byte[] marshalling(){
		this.bytes = new byte[EventType.EventSize[this.type]];
		this.temp = new byte[4];

		this.index = 0;
		this.temp = EventTypeFactory.int2bytes(this.type);
		this.getNextBytes(4);
		this.temp = EventTypeFactory.int2bytes(this.worker_ID);
		this.getNextBytes(4);
		this.temp = EventTypeFactory.int2bytes(this.dayNumber);
		this.getNextBytes(4);
		// The herd index goes last, at offsets 12–15, where unmarshalling reads it back.
		this.temp = EventTypeFactory.int2bytes(this.indexOfHerdAtCenter);
		this.getNextBytes(4);
		
		return this.bytes;
	}

	public RequestForZoneFocus unmarshalling(byte[] bytes){
		this.bytes = bytes;
		this.index = 4;

		this.getNextValue(4);
		this.worker_ID = EventTypeFactory.bytes2int(temp);
		this.getNextValue(4);
		this.dayNumber = EventTypeFactory.bytes2int(temp);
		this.getNextValue(4);
		this.indexOfHerdAtCenter = EventTypeFactory.bytes2int(temp);

		return this;
	}

	/**
	 * Moves size bytes from temp into bytes at the cursor and advances it; temp must hold at least
	 * size bytes.
	 */
	public void getNextBytes(int size) {

		for(int i = 0;i<size;i++){
			this.bytes[i+this.index] = this.temp[i];
		}
		this.index += size;
	}

	public void getNextValue(int size) {
		for(int i = 0;i<size;i++){
			this.temp[i] = this.bytes[i+this.index];
		}
		this.index += size;
	}
	public int getType(){
		return REQUEST_FOR_ZONE_FOCUS;
	}
}
