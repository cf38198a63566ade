/*
 * Encodes and decodes a split command as a 16-byte record: type, worker ID and split mode as
 * 4-byte ints, then the coordinate as a 4-byte float. The payload fields are public, so callers
 * can read them directly after unmarshalling. unmarshalling starts at offset 4 and does not check
 * the type word.
 */
package ds.granules.naadsm.resplit.event;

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
	
	public SplitEvent(int worker, int way, float where) {
		type = EventType.SPLIT;
		index = 0;
		bytes = new byte[EventSize[type]];
		temp = new byte[4];
		worker_ID = worker;
		howToSplit = way;
		coordinate = where;
	}
	
	public int getWorkerID(){
		return worker_ID;
	}

	@Override
	public byte[] marshalling() {
		// Each call allocates a new buffer and resets index, so marshalling the same object twice
		// gives two independent arrays.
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
	public SplitEvent unmarshalling(byte[] bytes) {
		this.bytes = bytes;
		index = 4;

		getNextValue(4);
		worker_ID = EventTypeFactory.bytes2int(temp);

		getNextValue(4);
		howToSplit = EventTypeFactory.bytes2int(temp);

		getNextValue(4);
		coordinate = EventTypeFactory.bytes2float(temp);

		return this;
	}

	@Override
	public void getNextBytes(int size){
		for(int i=0; i<size; i++)
			bytes[i+index] = temp[i];
		index += size;
	}

	@Override
	public void getNextValue(int size){
		for(int i=0; i<size; i++)
			temp[i] = bytes[i+index];
		index += size;
	}

	@Override
	public int getType() {
		return SPLIT;
	}
}
