/*
 * Holds an event with a worker ID, day, two herd indexes, a contact type and two flags, and
 * converts it to and from one fixed big-endian layout: six four-byte ints (type first) and then
 * one byte each for adequate and traceable. marshalling and unmarshalling walk the bytes buffer
 * with the shared index cursor and move data through the temp scratch array via getNextBytes and
 * getNextValue, so the field order in the two methods must stay identical.
 */
package ds.granules.naadsm.resplit.event;

public class ExposureEvent extends EventType {
	int index;
	int worker_ID;
	int dayNumber;
	int indexExposingHerd;
	int indexExposedHerd;
	int contactType;
	boolean adequate;
	boolean traceable;

	byte[] bytes;
	byte[] temp;
	
	public int getWorkerID() {
		return worker_ID;
	}

	public int getDayNumber() {
		return dayNumber;
	}

	public int getIndexExposingHerd() {
		return indexExposingHerd;
	}

	public int getIndexExposedHerd() {
		return indexExposedHerd;
	}

	public int getContactType() {
		return contactType;
	}

	public boolean isAdequate() {
		return adequate;
	}

	public boolean isTraceable() {
		return traceable;
	}

	public ExposureEvent() {
		type = EXPOSURE;
		index = 0;
		bytes = new byte[EventSize[type]];
		temp = new byte[4];
	}

	/**
	 * A new buffer and cursor on each call make repeated calls safe to chain; the ints fill
	 * offsets 0 to 23 and the flags land at 24 and 25, 26 bytes written in all.
	 */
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

		temp = EventTypeFactory.int2bytes(indexExposingHerd);
		getNextBytes(4);

		temp = EventTypeFactory.int2bytes(indexExposedHerd);
		getNextBytes(4);

		temp = EventTypeFactory.int2bytes(contactType);
		getNextBytes(4);

		if (adequate) {
			temp[0] = (byte) 1;
		} else {
			temp[0] = (byte) 0;
		}
		getNextBytes(1);

		if (traceable) {
			temp[0] = (byte) 1;
		} else {
			temp[0] = (byte) 0;
		}
		getNextBytes(1);

		return (bytes);
	}

	public ExposureEvent unmarshalling(byte[] bytes) {
		this.bytes = bytes;

		// Starts past the four-byte type word, which createEventType has already read to pick this
		// class.
		index = 4;
		getNextValue(4);
		worker_ID = EventTypeFactory.bytes2int(temp);

		getNextValue(4);
		dayNumber = EventTypeFactory.bytes2int(temp);

		getNextValue(4);
		indexExposingHerd = EventTypeFactory.bytes2int(temp);

		getNextValue(4);
		indexExposedHerd = EventTypeFactory.bytes2int(temp);

		getNextValue(4);
		contactType = EventTypeFactory.bytes2int(temp);

		// Any nonzero byte reads as true, not only the 1 that marshalling writes.
		getNextValue(1);
		if (temp[0] == 0) {
			adequate = false;
		} else {
			adequate = true;
		}

		getNextValue(1);
		if (temp[0] == 0) {
			traceable = false;
		} else {
			traceable = true;
		}

		return this;
	}

	/**
	 * Copies size bytes from temp into bytes at index and moves the cursor on; temp must hold at
	 * least size bytes.
	 */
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
		return EXPOSURE;
	}

}
