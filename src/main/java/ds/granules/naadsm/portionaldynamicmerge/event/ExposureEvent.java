/*
 * Holds one exposure between two herds and converts it to and from a fixed 26-byte message. The
 * message has the id, worker, day, exposing herd, exposed herd and contact type as 4-byte ints,
 * then the adequate and traceable flags as one byte each. Both directions move the index cursor
 * through bytes, staging each field in temp.
 */
package ds.granules.naadsm.portionaldynamicmerge.event;

public class ExposureEvent extends EventType {

	/**
	 * Offset into bytes for the next field. marshalling resets it to 0 and unmarshalling resets it
	 * to 4 before use.
	 */
	int index;

	int worker_ID;
	int dayNumber;
	int indexExposingHerd;
	int indexExposedHerd;
	int contactType;
	boolean adequate;
	boolean traceable;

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

	byte[] bytes;
	byte[] temp;

	public ExposureEvent() {
		type = EventType.EXPOSURE;
		index = 0;

		bytes = new byte[EventSize[type]];
		temp = new byte[4];
	}

	public byte[] marshalling() {

		// A fresh buffer on each call means a later marshalling does not overwrite an array
		// returned earlier.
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

		// At this point temp is the 4-byte array from the previous int2bytes call. Only its first
		// byte is written and copied.
		if (adequate)
			temp[0] = 1;
		else
			temp[0] = 0;
		getNextBytes(1);

		if (traceable)
			temp[0] = 1;
		else
			temp[0] = 0;
		getNextBytes(1);

		return bytes;
	}

	public ExposureEvent unmarshalling(byte[] data) {

		// The caller's array becomes the buffer itself. The cursor starts at 4 to skip the id the
		// dispatcher already read.
		bytes = data;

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

		getNextValue(1);
		// Any non-zero byte reads as true.
		if (temp[0] == 0)
			adequate = false;
		else
			adequate = true;

		getNextValue(1);
		if (temp[0] == 0)
			traceable = false;
		else
			traceable = true;

		return this;
	}

	/**
	 * Copies the first size bytes of temp into bytes at index, then advances index. temp must hold
	 * at least size bytes.
	 */
	public void getNextBytes(int size) {
		for (int i = 0; i < size; i++)
			bytes[i + index] = temp[i];

		index += size;
	}

	public void getNextValue(int size) {
		for (int i = 0; i < size; i++)
			temp[i] = bytes[i + index];

		index += size;
	}

	public int getType() {
		return EXPOSURE;
	}

}
