/*
 * Carries the result of a trace between an exposing and an exposed herd: the type code, worker ID,
 * day, both herd indices, contact type and trace direction, seven four-byte ints for 28 bytes.
 * marshalling writes them front to back, and unmarshalling reads all but the type code back in the
 * same order, both through the shared cursor index.
 */
package ds.granules.naadsm.portionaldynamicmerge.event;

public class TraceResult extends EventType {
	
	int index=0;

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
		index = 0;
		// Reallocated on each call, so arrays handed out earlier stay unchanged.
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
		
		temp = EventTypeFactory.int2bytes(trace_direction);
		getNextBytes(4);
		
		return bytes;
	}

	@Override
	public TraceResult unmarshalling(byte[] marshalled_bytes) {
		// Offset 4 skips the type code, so the trace direction is read from bytes 24 to 27.
		index=4;
		this.bytes = marshalled_bytes;

		temp = new byte[4];

		getNextValue(4);
		this.worker_ID = EventTypeFactory.bytes2int(temp);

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
	public void getNextBytes(int len) {
		// Copies without bounds checks; a field past the buffer end throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < len; i++) {
			bytes[i + index] = temp[i];
		}
		index += len;
	}

	@Override
	public void getNextValue(int len) {
		for (int i = 0; i < len; i++) {
			temp[i] = bytes[i + index];
		}
		index += len;
	}

	@Override
	public int getType() {
		return TRACE_RESULT;
	}

}
