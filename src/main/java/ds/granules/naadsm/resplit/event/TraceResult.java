/*
 * Encodes and decodes a trace-result event as a 28-byte record of seven 4-byte ints: type, worker
 * ID, day number, index_exposing, index_exposed, contact type and trace direction. marshalling
 * writes them in that order from offset 0. unmarshalling reads them in the same order from offset
 * 4, so the two field sequences must stay in step.
 */
package ds.granules.naadsm.resplit.event;

public class TraceResult extends EventType {
	
	int index = 0;
	int worker_ID;
	int day_number;
	int index_exposing;
	int index_exposed;
	int contact_type;
	int trace_direction;

	byte[] bytes;
	byte[] temp;
	
	public TraceResult() {
		type = EventType.TRACE_RESULT;
		bytes = new byte[EventSize[type]];
		temp = new byte[4];
	}

	@Override
	public byte[] marshalling() {
		index=0;
		bytes = new byte[EventSize[type]];
		temp = new byte[4];

		temp = EventTypeFactory.int2bytes(type);
		getNextBytes(4);

		temp = EventTypeFactory.int2bytes(worker_ID);
		getNextBytes(4);

		temp = EventTypeFactory.int2bytes(day_number);
		getNextBytes(4);

		temp = EventTypeFactory.int2bytes(index_exposing);
		getNextBytes(4);

		temp = EventTypeFactory.int2bytes(index_exposed);
		getNextBytes(4);

		temp = EventTypeFactory.int2bytes(contact_type);
		getNextBytes(4);

		// This is the last field and it ends at offset 28, so EventSize[type] must be at least 28
		// or this write goes out of bounds.
		temp = EventTypeFactory.int2bytes(trace_direction);
		getNextBytes(4);

		return bytes;
	}

	@Override
	public TraceResult unmarshalling(byte[] bytes) {
		// Offset 4 steps over the type word.
		this.bytes = bytes;
		index = 4;
		temp = new byte[4];

		getNextValue(4);
		worker_ID = EventTypeFactory.bytes2int(temp);

		getNextValue(4);
		day_number = EventTypeFactory.bytes2int(temp);

		getNextValue(4);
		index_exposing = EventTypeFactory.bytes2int(temp);

		getNextValue(4);
		index_exposed = EventTypeFactory.bytes2int(temp);

		getNextValue(4);
		contact_type = EventTypeFactory.bytes2int(temp);

		getNextValue(4);
		trace_direction = EventTypeFactory.bytes2int(temp);

		return this;
	}

	@Override
	public void getNextBytes(int size) {
		for(int i=0; i<size; i++)
			bytes[i+index] = temp[i];
		index += size;
	}

	@Override
	public void getNextValue(int size) {
		// An input shorter than 28 bytes throws ArrayIndexOutOfBoundsException partway through
		// decoding.
		for(int i=0; i<size; i++)
			temp[i] = bytes[i+index];
		index += size;
	}
	
	@Override
	public int getType(){
		return TRACE_RESULT;
	}
}
