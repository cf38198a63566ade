/*
 * Marks the start of a simulation day for a worker, carrying the type code, worker ID and day
 * number as three four-byte ints. nextDay lets one instance be advanced and marshalled again,
 * because marshalling reads dayNumber afresh each time.
 */
package ds.granules.naadsm.portionaldynamicmerge.event;

public class StartNewDayEvent extends EventType {

	int index;

	int worker_ID;
	int dayNumber;
	byte[] bytes;
	byte[] temp;

	public StartNewDayEvent(int workerID, int dayNumber) {
		type = EventType.START_NEW_DAY;
		index = 0;
		bytes = new byte[EventSize[type]];
		temp = new byte[4];
		this.worker_ID = workerID;
		this.dayNumber = dayNumber;
	}

	public void setWorker(int workerID) {
		this.worker_ID = workerID;
	}

	public void nextDay() {
		// Adds one with no upper check; past Integer.MAX_VALUE the value wraps to a negative
		// number.
		this.dayNumber++;
	}

	public StartNewDayEvent() {
		index = 0;
		bytes = new byte[EventSize[type]];
		temp = new byte[4];
	}

	public int getWorkerID() {
		return this.worker_ID;
	}

	public int getDayNumber() {
		return this.dayNumber;
	}

	@Override
	public byte[] marshalling() {
		index = 0;
		bytes = new byte[EventSize[type]];
		temp = new byte[4];

		temp = EventTypeFactory.int2bytes(type);
		getNextBytes(4);

		temp = EventTypeFactory.int2bytes(worker_ID);
		getNextBytes(4);

		temp = EventTypeFactory.int2bytes(dayNumber);
		getNextBytes(4);

		return bytes;
	}

	@Override
	public StartNewDayEvent unmarshalling(byte[] marshalled_bytes) {
		this.bytes = marshalled_bytes;
		// Offset 4 skips the type code, so the worker ID sits at bytes 4 to 7 and the day at bytes
		// 8 to 11.
		index = 4;

		getNextValue(4);
		this.worker_ID = EventTypeFactory.bytes2int(temp);

		getNextValue(4);
		this.dayNumber = EventTypeFactory.bytes2int(temp);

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
		return START_NEW_DAY;
	}

}
