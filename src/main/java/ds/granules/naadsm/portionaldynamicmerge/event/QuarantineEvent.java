/*
 * Encodes a quarantine of one herd as a fixed 16-byte message: event id, worker, day number and
 * herd index, each a big-endian 4-byte int in that order. unmarshalling reads the fields back from
 * offset 4, after the dispatcher has already read the id.
 */
package ds.granules.naadsm.portionaldynamicmerge.event;

public class QuarantineEvent extends EventType {

	int index;

	int worker_ID;
	int dayNumber;
	int herd;

	byte[] bytes;
	byte[] temp;

	public QuarantineEvent() {
		type = EventType.QUARANTINE;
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

	public int getHerd() {
		return herd;
	}

	public byte[] marshalling() {

		// A new array is allocated on each call, so arrays returned earlier are not shared.
		bytes = new byte[EventSize[type]];
		temp = new byte[4];

		index = 0;

		temp = EventTypeFactory.int2bytes(type);
		getNextBytes(4);

		temp = EventTypeFactory.int2bytes(worker_ID);
		getNextBytes(4);

		temp = EventTypeFactory.int2bytes(dayNumber);
		getNextBytes(4);

		temp = EventTypeFactory.int2bytes(herd);
		getNextBytes(4);

		return bytes;
	}

	public QuarantineEvent unmarshalling(byte[] data) {

		// The decoded object keeps a reference to data, not a copy.
		bytes = data;

		index = 4;

		getNextValue(4);
		worker_ID = EventTypeFactory.bytes2int(temp);

		getNextValue(4);
		dayNumber = EventTypeFactory.bytes2int(temp);

		getNextValue(4);
		herd = EventTypeFactory.bytes2int(temp);

		return this;
	}

	public void getNextBytes(int size) {
		for (int i = 0; i < size; i++)
			bytes[i + index] = temp[i];

		index += size;
	}

	/**
	 * Reads into the 4-byte temp, so size must not exceed 4 here. An input array shorter than the
	 * fields makes the loop throw.
	 */
	public void getNextValue(int size) {
		for (int i = 0; i < size; i++)
			temp[i] = bytes[i + index];

		index += size;
	}
	
	public int getType() {
		return QUARANTINE;
	}

}
