/*
 * StartNewDayEvent sends a worker ID and a day number as a fixed message: type, worker ID and day,
 * each 4 bytes, filling offsets 0 to 11. nextDay lets one instance be sent again for each
 * following day, and marshalling builds a new buffer on every call.
 */
package ds.granules.naadsm.dynamicmerge.event;

public class StartNewDayEvent extends EventType {
	int index;
	int worker_ID;
	int dayNumber;
	byte[] bytes;
	byte[] temp;

	public StartNewDayEvent(int worker, int day) {
		type = START_NEW_DAY;
		index = 0;
		bytes = new byte[EventSize[type]];
		temp = new byte[4];

		worker_ID = worker;
		dayNumber = day;
	}

	public void setWorker(int k) {
		worker_ID = k;
	}

	public void nextDay() {
		dayNumber++;
	}

	public StartNewDayEvent() {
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
		// Resetting index first keeps a repeated call writing from offset 0 into the new buffer.
		index = 0;
		bytes = new byte[EventSize[type]];
		temp = new byte[4];

		temp = EventTypeFactory.int2bytes(type);
		this.getNextBytes(4);

		temp = EventTypeFactory.int2bytes(worker_ID);
		this.getNextBytes(4);

		temp = EventTypeFactory.int2bytes(dayNumber);
		this.getNextBytes(4);

		return bytes;
	}

	public StartNewDayEvent unmarshalling(byte[] bytes) {
		this.bytes = bytes;
		// Skips the 4-byte type code so reading begins at the worker ID.
		index = 4;

		this.getNextValue(4);
		worker_ID = EventTypeFactory.bytes2int(temp);

		this.getNextValue(4);
		dayNumber = EventTypeFactory.bytes2int(temp);

		return this;
	}

	public void getNextBytes(int n) {
		for (int i = 0; i < n; i++) {
			bytes[i + index] = temp[i];
		}
		index += n;
	}

	public void getNextValue(int n) {
		for (int i = 0; i < n; i++) {
			temp[i] = bytes[i + index];
		}
		index += n;
	}

	public int getType() {
		return START_NEW_DAY;
	}

}
