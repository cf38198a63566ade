/*
 * SplitEvent carries a worker ID, a split mode and a float coordinate. marshalling writes type,
 * worker ID, mode and coordinate as four 4-byte fields from offset 0, and unmarshalling reads them
 * back in that order through the shared index cursor.
 */
package ds.granules.naadsm.dynamicmerge.event;

public class SplitEvent extends EventType {
	int index;
	public int worker_ID;
	public int howToSplit;
	public float coordinate;

	byte[] bytes;
	byte[] temp;

	public SplitEvent() {
		type = SPLIT;
		index = 0;
		bytes = new byte[EventSize[type]];
		temp = new byte[4];
	}

	public SplitEvent(int worker, int way, float where) {
		type = SPLIT;
		index = 0;
		bytes = new byte[EventSize[type]];
		temp = new byte[4];

		worker_ID = worker;
		howToSplit = way;
		coordinate = where;
	}

	public int getWorkerID() {
		return worker_ID;
	}

	public byte[] marshalling() {
		bytes = new byte[EventSize[type]];
		temp = new byte[4];

		index = 0;
		temp = EventTypeFactory.int2bytes(type);
		this.getNextBytes(4);

		temp = EventTypeFactory.int2bytes(worker_ID);
		this.getNextBytes(4);

		temp = EventTypeFactory.int2bytes(howToSplit);
		this.getNextBytes(4);

		// The coordinate goes through float2bytes, so unmarshalling reads it back with bytes2float
		// rather than bytes2int.
		temp = EventTypeFactory.float2bytes(coordinate);
		this.getNextBytes(4);

		return bytes;
	}

	public SplitEvent unmarshalling(byte[] bytes) {
		this.bytes = bytes;
		// Starts at offset 4, past the type code, so the first read is the worker ID.
		index = 4;
		this.getNextValue(4);
		worker_ID = EventTypeFactory.bytes2int(temp);

		this.getNextValue(4);
		howToSplit = EventTypeFactory.bytes2int(temp);

		this.getNextValue(4);
		coordinate = EventTypeFactory.bytes2float(temp);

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
		return SPLIT;
	}

}
