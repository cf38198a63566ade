/*
 * Carries a split instruction for one worker: after the type code come the worker ID, a split mode
 * code and a float proportion, 16 bytes written in all. The float goes through float2bytes and
 * bytes2float, so it takes four bytes like the ints. The shared cursor index and scratch array
 * temp move through the fields in the same order both ways.
 */
package ds.granules.naadsm.portionaldynamicmerge.event;

public class SplitByDensity extends EventType {

	int index;
	public int worker_ID;
	public int howToSplit;
	public float proportion;
	byte[] bytes;
	byte[] temp;

	public SplitByDensity() {
		// Both constructors set the inherited type before sizing the buffer, since EventSize is
		// indexed by it.
		type = EventType.SPLIT_BY_DENSITY;
		index = 0;
		bytes = new byte[EventSize[type]];
		temp = new byte[4];
	}

	public SplitByDensity(int workerID, int howToSplit, float proportion) {
		type = EventType.SPLIT_BY_DENSITY;
		index = 0;
		bytes = new byte[EventSize[type]];
		temp = new byte[4];
		this.worker_ID = workerID;
		this.howToSplit = howToSplit;
		this.proportion = proportion;
	}

	public int getWorkerID() {
		return this.worker_ID;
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

		temp = EventTypeFactory.int2bytes(howToSplit);
		getNextBytes(4);

		temp = EventTypeFactory.float2bytes(proportion);
		getNextBytes(4);

		return bytes;
	}

	@Override
	public SplitByDensity unmarshalling(byte[] marshalled_bytes) {
		this.bytes = marshalled_bytes;
		// Skips the four-byte type code, so the proportion comes from bytes 12 to 15.
		index = 4;

		getNextValue(4);
		this.worker_ID = EventTypeFactory.bytes2int(temp);

		getNextValue(4);
		this.howToSplit = EventTypeFactory.bytes2int(temp);

		getNextValue(4);
		this.proportion = EventTypeFactory.bytes2float(temp);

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
		return SPLIT_BY_DENSITY;
	}

}
