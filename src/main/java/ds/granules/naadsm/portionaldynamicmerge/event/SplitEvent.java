/*
 * Carries a split at a given coordinate for one worker: the type code, the worker ID, a split mode
 * code and a float coordinate, four bytes each for 16 bytes. Fields are written and read back in
 * the same order through the cursor index and the scratch array temp, with the float converted by
 * float2bytes and bytes2float.
 */
package ds.granules.naadsm.portionaldynamicmerge.event;

public class SplitEvent extends EventType {

	int index;
	public int worker_ID;
	public int howToSplit;
	public float coordinate;
	byte[] bytes;
	byte[] temp;

	public SplitEvent() {
		type = EventType.SPLIT;
		index = 0;
		bytes = new byte[EventSize[type]];
		temp = new byte[4];
	}

	public SplitEvent(int worker_ID, int howToSplit, float coordinate) {
		type = EventType.SPLIT;
		index = 0;
		bytes = new byte[EventSize[type]];
		temp = new byte[4];
		this.worker_ID = worker_ID;
		this.howToSplit = howToSplit;
		this.coordinate = coordinate;
	}

	public int getWorkerID() {
		return this.worker_ID;
	}

	@Override
	public byte[] marshalling() {
		// Reallocating here resets the layout for each call, so repeated marshalling after
		// changing public fields yields separate arrays.
		bytes = new byte[EventSize[type]];
		temp = new byte[4];
		index = 0;

		temp = EventTypeFactory.int2bytes(type);
		getNextBytes(4);

		temp = EventTypeFactory.int2bytes(worker_ID);
		getNextBytes(4);

		temp = EventTypeFactory.int2bytes(howToSplit);
		getNextBytes(4);

		temp = EventTypeFactory.float2bytes(coordinate);
		getNextBytes(4);

		return bytes;
	}

	@Override
	public SplitEvent unmarshalling(byte[] marshalled_bytes) {
		this.bytes = marshalled_bytes;
		// Offset 4 skips the type code, so the coordinate is read from bytes 12 to 15.
		index = 4;

		getNextValue(4);
		this.worker_ID = EventTypeFactory.bytes2int(temp);

		getNextValue(4);
		this.howToSplit = EventTypeFactory.bytes2int(temp);

		getNextValue(4);
		this.coordinate = EventTypeFactory.bytes2float(temp);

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
		return SPLIT;
	}
}
