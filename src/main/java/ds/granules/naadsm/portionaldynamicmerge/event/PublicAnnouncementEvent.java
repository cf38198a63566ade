/*
 * Encodes a public announcement as a fixed 12-byte message of three big-endian ints: event id,
 * worker and day number. It decodes the message back as well. marshalling builds a fresh buffer,
 * while unmarshalling reads the caller's array directly, starting after the 4-byte id.
 */
package ds.granules.naadsm.portionaldynamicmerge.event;

public class PublicAnnouncementEvent extends EventType {

	int index;

	int worker_ID;
	int dayNumber;

	byte[] bytes;
	byte[] temp;

	public PublicAnnouncementEvent() {
		type = EventType.PUBLIC_ANNOUNCEMENT;
		index = 0;
		bytes = new byte[EventSize[type]];
		temp = new byte[4];
	}

	public int getWorkerID() {
		return worker_ID;
	}

	public int getDayNumber() {
		return dayNumber;
	}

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

		return bytes;
	}

	public PublicAnnouncementEvent unmarshalling(byte[] data) {
		bytes = data;

		index = 4;

		getNextValue(4);
		worker_ID = EventTypeFactory.bytes2int(temp);

		getNextValue(4);
		dayNumber = EventTypeFactory.bytes2int(temp);

		return this;
	}

	/**
	 * getNextBytes copies temp into bytes at index, and getNextValue copies in the other
	 * direction. Both advance index by size.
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
		return PUBLIC_ANNOUNCEMENT;
	}

}
