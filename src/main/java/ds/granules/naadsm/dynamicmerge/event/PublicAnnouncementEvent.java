/*
 * Carries a worker ID and a day number as a 12-byte message: type code, worker ID and day number,
 * each a 4-byte big-endian int. marshalling writes into a fresh buffer from offset 0.
 * unmarshalling reads from offset 4 because EventTypeFactory has already consumed the type code.
 */
package ds.granules.naadsm.dynamicmerge.event;

public class PublicAnnouncementEvent extends EventType {

	int index;
	int worker_ID;
	int dayNumber;

	byte[] bytes;
	byte[] temp;

	public PublicAnnouncementEvent(){
		this.type = EventType.PUBLIC_ANNOUNCEMENT;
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

		return this.bytes;
	}

	public PublicAnnouncementEvent unmarshalling(byte[] bytes){
		this.bytes = bytes;
		// Starting at 4 skips the type code; the two ints are then read from offsets 4 and 8.
		this.index = 4;

		this.getNextValue(4);
		this.worker_ID = EventTypeFactory.bytes2int(temp);
		this.getNextValue(4);
		this.dayNumber = EventTypeFactory.bytes2int(temp);

		return this;
	}

	/**
	 * Copies size bytes of temp into bytes at the cursor and advances it; getNextValue does the
	 * reverse into temp.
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
		return PUBLIC_ANNOUNCEMENT;
	}
}
