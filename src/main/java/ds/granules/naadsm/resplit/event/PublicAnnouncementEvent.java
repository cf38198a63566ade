/*
 * Serializes a worker ID and a day number behind the four-byte type as a 12-byte big-endian
 * message, with marshalling and unmarshalling stepping through the buffer by the shared index
 * cursor and temp array.
 */
package ds.granules.naadsm.resplit.event;

public class PublicAnnouncementEvent extends EventType {
	int index;
	int worker_ID;
	int dayNumber;

	byte[] bytes;
	byte[] temp;

	public PublicAnnouncementEvent() {
		type = PUBLIC_ANNOUNCEMENT;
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

		temp = EventTypeFactory.int2bytes(worker_ID); // worker_ID
		getNextBytes(4);

		temp = EventTypeFactory.int2bytes(dayNumber); // dayNumber
		getNextBytes(4);

		return (bytes);
	}

	public PublicAnnouncementEvent unmarshalling(byte[] bytes) {
		this.bytes = bytes;

		// Skips the type word already read by createEventType; bytes must hold at least 12 bytes
		// or the read throws.
		index = 4;
		
		getNextValue(4);
		worker_ID = EventTypeFactory.bytes2int(temp);

		getNextValue(4);
		dayNumber = EventTypeFactory.bytes2int(temp);

		return this;
	}

	public void getNextBytes(int size) {
		for (int i = 0; i < size; i++) {
			bytes[i + index] = temp[i];
		}
		index += size;
	}

	/**
	 * Copies size bytes at the cursor into temp and moves index on.
	 */
	public void getNextValue(int size) {
		for (int i = 0; i < size; i++) {
			temp[i] = bytes[i + index];
		}
		index += size;
	}

	@Override
	public int getType() {
		return PUBLIC_ANNOUNCEMENT;
	}

}
