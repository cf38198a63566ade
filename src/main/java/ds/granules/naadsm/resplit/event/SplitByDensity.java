/*
 * Encodes and decodes a split-by-density command as a 16-byte record: type, worker ID and split
 * mode as 4-byte ints, then the proportion as a 4-byte float. The three-argument constructor fills
 * the payload so a sender can marshal at once. A receiver builds an empty instance and calls
 * unmarshalling, which reads from offset 4, past the type word.
 */
package ds.granules.naadsm.resplit.event;

public class SplitByDensity extends EventType {
	int index;
	public int worker_ID;
	public int howToSplit;
	public float proportion;
	
	byte[] bytes;
	byte[] temp;
	
	public SplitByDensity() {
		type = EventType.SPLIT_BY_DENSITY;
		index = 0;
		bytes = new byte[EventSize[type]];
		temp = new byte[4];
	}
	
	public SplitByDensity(int worker, int way, float where) {
		type = EventType.SPLIT_BY_DENSITY;
		index = 0;
		bytes = new byte[EventSize[type]];
		temp = new byte[4];
		worker_ID = worker;
		howToSplit = way;
		proportion = where;
	}
	
	public int getWorkerID(){
		return worker_ID;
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

		// The float is written with float2bytes and read back with bytes2float, so both ends must
		// use this pair on the same 4 bytes.
		temp = EventTypeFactory.float2bytes(proportion);
		getNextBytes(4);

		return bytes;
	}

	@Override
	public SplitByDensity unmarshalling(byte[] bytes) {
		this.bytes = bytes;
		index = 4;

		getNextValue(4);
		worker_ID = EventTypeFactory.bytes2int(temp);

		getNextValue(4);
		howToSplit = EventTypeFactory.bytes2int(temp);

		getNextValue(4);
		proportion = EventTypeFactory.bytes2float(temp);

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
		return SPLIT_BY_DENSITY;
	}
}
