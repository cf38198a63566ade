/*
 * Serializes a split of a worker into numberOfPieces parts: four-byte type, worker ID and piece
 * count, then only numberOfPieces-1 proportions as IEEE 754 float bits, then the active piece.
 * Each piece past the first adds four bytes, so three pieces take 24 bytes.
 */
package ds.granules.naadsm.resplit.event;

public class MultiSplitByDensity extends EventType {

	public int worker_ID;
	public int numberOfPieces;
	public float [] proportion;
	public int activePiece;
	
	int index;

	byte[] bytes;
	byte[] temp;

	public MultiSplitByDensity() {
		type = MULTI_SPLIT_BY_DENSITY;
		index = 0;
		bytes = new byte[EventSize[type] + 4*numberOfPieces - 4];
		temp = new byte[4];

	}

	public MultiSplitByDensity( int worker, int num, float [] where, int active ) {
		type = MULTI_SPLIT_BY_DENSITY;
		index = 0;
		bytes = new byte[EventSize[type] + (num-1)*4];
		temp = new byte[4];
		
		worker_ID = worker;
		numberOfPieces = num;
		proportion = where;
		activePiece = active;
	
		
		
	}

	public int getWorkerID() {
		return worker_ID;
	}

	public byte[] marshalling() {
		bytes = new byte[EventSize[type] + (numberOfPieces-1)*4];
		temp = new byte[4];
		index = 0;

		temp = EventTypeFactory.int2bytes(type);
		getNextBytes(4);

		temp = EventTypeFactory.int2bytes(worker_ID);
		getNextBytes(4);

		temp = EventTypeFactory.int2bytes(numberOfPieces);
		getNextBytes(4);
		
		// Only the first numberOfPieces-1 entries of proportion are written, so the array needs at
		// least that many.
		for( int i = 0; i < numberOfPieces-1; i++ ) {
			temp = EventTypeFactory.float2bytes(proportion[i]);
			getNextBytes(4);
		}
		
		temp = EventTypeFactory.int2bytes(activePiece);
		getNextBytes(4);
		
		
		return bytes;
	}

	public MultiSplitByDensity unmarshalling(byte[] bytes) {
		this.bytes = bytes;

		index = 4;
		getNextValue(4);
		worker_ID = EventTypeFactory.bytes2int(temp);

		getNextValue(4);
		numberOfPieces = EventTypeFactory.bytes2int(temp);

		// Rejects a count whose proportions cannot fit in the bytes left; the factory returns null
		// for the thrown exception. With 3 pieces the index is 12 here, so the message needs at
		// least 20 bytes to pass.
		if (numberOfPieces - 1 > (bytes.length - index) / 4) {
			throw new IllegalArgumentException("number of pieces exceeds message size");
		}
		proportion = new float [numberOfPieces - 1];
		
		for( int i = 0; i < numberOfPieces - 1; i++ ) {
			getNextValue(4);
			proportion[i] = EventTypeFactory.bytes2float(temp);
		}
		
		getNextValue(4);
		activePiece = EventTypeFactory.bytes2int(temp);
		
		return this;
	}

	public void getNextBytes(int size) {
		for (int i = 0; i < size; i++) {
			bytes[i + index] = temp[i];
		}
		index += size;
	}

	public void getNextValue(int size) {
		for (int i = 0; i < size; i++) {
			temp[i] = bytes[i + index];
		}
		index += size;
	}

	public int getType() {
		return MULTI_SPLIT_BY_DENSITY;
	}


}
