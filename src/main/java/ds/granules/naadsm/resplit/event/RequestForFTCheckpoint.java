/*
 * Encodes a request with a worker ID, a one-byte checkpoint kind and a go-inactive flag as a
 * 10-byte message: four-byte type, four-byte worker ID and two single bytes. Writing and reading
 * share the index cursor and temp scratch array.
 */
package ds.granules.naadsm.resplit.event;

public class RequestForFTCheckpoint extends EventType {
	int index;
	int worker_ID;
	/**
	 * This field hides the inherited type field, and the constructors and marshalling here read
	 * this one.
	 */
	int type = REQUEST_FOR_FT_CHECKPOINT;

	byte typeOfFTCheckpoint;
	boolean goInactive;

	byte[] bytes;
	byte[] temp;

	public RequestForFTCheckpoint() {
		index = 0;
		bytes = new byte[EventSize[type]];
		temp = new byte[4];
	}

	/**
	 * The byte parameter named type shadows the field, so the buffer size is looked up through
	 * this.type.
	 */
	public RequestForFTCheckpoint(int id, byte type, boolean flag) {
		worker_ID = id;
		index = 0;
		bytes = new byte[EventSize[this.type]];
		temp = new byte[4];
		this.typeOfFTCheckpoint = type;
		goInactive = flag;
	}

	public void setWorkerID(int id) {
		worker_ID = id;
	}

	public int getWorkerID() {
		return worker_ID;
	}

	public void setGoInactive(boolean flag) {
		goInactive = flag;
	}

	public void setType(byte num) {
		typeOfFTCheckpoint = num;
	}

	public boolean active() {
		return !goInactive;
	}
	
	public byte[] marshalling() {
		bytes = new byte[EventSize[type]];
		temp = new byte[4];
		index = 0;

		temp = EventTypeFactory.int2bytes(type);
		getNextBytes(4);

		temp = EventTypeFactory.int2bytes(worker_ID); // worker_ID
		getNextBytes(4);

		// temp still holds the worker ID bytes; only its first byte is overwritten and written.
		temp[0]=typeOfFTCheckpoint; // checkpoint type
		getNextBytes(1);

		if (goInactive) {
			temp[0] = (byte) 1;
		} else {
			temp[0] = (byte) 0;
		}
		getNextBytes(1);

		return (bytes);
	}

	public RequestForFTCheckpoint unmarshalling(byte[] bytes) {
		this.bytes = bytes;

		index = 4;
		getNextValue(4);
		worker_ID = EventTypeFactory.bytes2int(temp);

		getNextValue(1);
		typeOfFTCheckpoint = temp[0];
		
		getNextValue(1);
		// Any nonzero byte counts as true, not only the 1 that marshalling writes.
		if (temp[0] == 0) {
			goInactive = false;
		} else {
			goInactive = true;
		}

		return this;
	}
	
	public void getNextBytes(int size) {
		for (int i = 0; i < size; i++) {
			bytes[i + index] = temp[i];
		}
		index += size;
	}

	public void getNextValue(int size) {
		for (int i = 0; i < size; i++) {
			temp[i] = bytes[i + index];
		}
		index += size;
	}

	public int getType() {
		return REQUEST_FOR_FT_CHECKPOINT;
	}

}
