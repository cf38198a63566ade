/*
 * Carries a fault-tolerance checkpoint request for one worker: the type code, the worker ID, a
 * one-byte checkpoint kind and a go-inactive flag, 10 bytes written in all. marshalling fills a
 * fresh buffer front to back through getNextBytes, which copies from the four-byte scratch array
 * temp at the shared cursor index. unmarshalling walks the same offsets back through getNextValue,
 * so the two methods must keep the field order in step.
 */
package ds.granules.naadsm.portionaldynamicmerge.event;

public class RequestForFTCheckpoint extends EventType {
	
	int index = 0;

	int worker_ID;
	// hides the inherited type field
	int type = EventType.REQUEST_FOR_FT_CHECKPOINT;
	byte typeOfFTCheckpoint;
	boolean goInactive;
	byte[] bytes;
	byte[] temp;
	
	public RequestForFTCheckpoint() {
		bytes = new byte[EventSize[type]];
		temp = new byte[4];
	}
	
	public RequestForFTCheckpoint(int workerID, byte typeOfFTCheckpoint, boolean goInactive) {
		this.worker_ID = workerID;
		bytes = new byte[EventSize[typeOfFTCheckpoint]];
		temp = new byte[4];
		this.typeOfFTCheckpoint = typeOfFTCheckpoint;
		this.goInactive = goInactive;
	}
	
	public void setWorkerID(int id) {
		this.worker_ID = id;
	}
	
	public int getWorkerID() {
		return this.worker_ID;
	}

	public void setGoInactive(boolean goInactive) {
		this.goInactive = goInactive;
	}
	
	public void setType(byte type) {
		this.typeOfFTCheckpoint = type;
	}
	
	public boolean active() {
		return !this.goInactive;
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

		// Only one byte is copied, so the kind goes into temp's first slot and the rest of the
		// array left by int2bytes is ignored.
		temp[0] = typeOfFTCheckpoint;
		getNextBytes(1);

		if (goInactive) {
			temp[0] = 1;
		} else {
			temp[0] = 0;
		}
		getNextBytes(1);
		
		return bytes;
	}

	@Override
	public RequestForFTCheckpoint unmarshalling(byte[] marshalled_bytes) {
		this.bytes = marshalled_bytes;
		// Starts at offset 4 to skip the type code, so the worker ID comes from bytes 4 to 7, the
		// checkpoint kind from byte 8 and the flag from byte 9.
		index = 4;
		
		getNextValue(4);
		this.worker_ID = EventTypeFactory.bytes2int(temp);

		getNextValue(1);
		this.typeOfFTCheckpoint = temp[0];

		getNextValue(1);
		// Any nonzero byte reads as true, which covers the 1 that marshalling writes.
		if (temp[0] == 0) {
			goInactive = false;
		} else {
			goInactive = true;
		}
		return this;
	}

	@Override
	public void getNextBytes(int len) {
		int i;
		for (i = 0; i < len; i++) {
			bytes[i + index] = temp[i];
		}
		index += len;
	}

	@Override
	public void getNextValue(int len) {
		int i;
		for (i = 0; i < len; i++) {
			temp[i] = bytes[i + index];
		}
		index += len;
	}

	@Override
	public int getType() {
		return REQUEST_FOR_FT_CHECKPOINT;
	}

}
