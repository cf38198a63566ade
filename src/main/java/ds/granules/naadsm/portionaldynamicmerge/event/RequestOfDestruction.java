/*
 * Carries a destruction request as six four-byte ints and rebuilds it from the same layout.
 * Writing and reading both run through a cursor index and a four-byte scratch array temp. Each
 * getNextBytes or getNextValue call copies len bytes at the cursor and then moves it forward by
 * len, so the fields sit back to back with no padding.
 */
package ds.granules.naadsm.portionaldynamicmerge.event;

/**
 * Destruction request. Marshalling writes type, worker ID, day, herd index, priority and reason.
 */
public class RequestOfDestruction extends EventType {

	int index = 0;

	int worker_ID;

	int day_number;
	int index_of_herds;
	int priority;
	int reason;
	byte[] bytes;
	byte[] temp;

	public RequestOfDestruction() {
		type = EventType.REQUEST_OF_DESTRUCTION;
		bytes = new byte[EventSize[type]];
		temp = new byte[4];
	}

	/**
	 * Layout: six 4-byte ints, 24 bytes. The buffer is reallocated on each call, so earlier
	 * returned arrays are not reused.
	 */
	@Override
	public byte[] marshalling() {
		index = 0;
		bytes = new byte[EventSize[type]];
		temp = new byte[4];
		temp = EventTypeFactory.int2bytes(type);
		getNextBytes(4);

		temp = EventTypeFactory.int2bytes(worker_ID);
		getNextBytes(4);

		temp = EventTypeFactory.int2bytes(day_number);
		getNextBytes(4);

		temp = EventTypeFactory.int2bytes(index_of_herds);
		getNextBytes(4);

		temp = EventTypeFactory.int2bytes(priority);
		getNextBytes(4);

		temp = EventTypeFactory.int2bytes(reason);
		getNextBytes(4);

		return bytes;
	}

	@Override
	public RequestOfDestruction unmarshalling(byte[] marshalled_bytes) {
		// Reading starts at offset 4 to skip the type code, so with the 24-byte layout the reason
		// is taken from bytes 20 to 23.
		index = 4;
		this.bytes = marshalled_bytes;

		this.temp = new byte[4];
		getNextValue(4);
		this.worker_ID = EventTypeFactory.bytes2int(temp);

		getNextValue(4);
		day_number = EventTypeFactory.bytes2int(temp);

		getNextValue(4);
		index_of_herds = EventTypeFactory.bytes2int(temp);

		getNextValue(4);
		priority = EventTypeFactory.bytes2int(temp);

		getNextValue(4);
		reason = EventTypeFactory.bytes2int(temp);

		return this;
	}

	/**
	 * Copies the first len bytes of temp into bytes at the cursor; writing past the buffer end
	 * throws ArrayIndexOutOfBoundsException.
	 */
	@Override
	public void getNextBytes(int len) {
		for (int i = 0; i < len; i++) {
			bytes[i + index] = temp[i];
		}
		index += len;
	}

	@Override
	public void getNextValue(int len) {
		// Fills temp's first len slots from the cursor, leaving any later slots as they were.
		for (int i = 0; i < len; i++) {
			temp[i] = bytes[i + index];
		}
		index += len;
	}

	@Override
	public int getType() {
		return REQUEST_OF_DESTRUCTION;
	}

}
