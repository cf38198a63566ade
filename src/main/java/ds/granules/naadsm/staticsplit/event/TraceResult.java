/*
 * Turns a trace-result event into a fixed-size byte array and back, moving seven ints four bytes
 * at a time through the shared bytes buffer, the temp scratch array and the index cursor; the
 * field order in marshalling and unmarshalling must stay the same.
 */
package ds.granules.naadsm.staticsplit.event;

/**
 * Wire form, 28 bytes: type, worker, day, exposing herd, exposed herd, contact type and trace
 * direction as big-endian ints.
 */
public class TraceResult extends EventType {
	int index;
	int worker_ID;
	int day_number;
	int index_exposing;
	int index_exposed;
	int contact_type;
	int trace_direction;

	byte[] bytes;
	byte[] temp;

	public TraceResult()
	{
		type  = EventType.TRACE_RESULT;
		index = 0;
		bytes = new byte[EventType.EventSize[ type ] ];
		temp  = new byte[4];
	}

	public byte[] marshalling()
	{
		// A fresh buffer on each call, so an array returned earlier is not overwritten by a later
		// call.
		bytes = new byte[EventType.EventSize[ type ] ];
		temp  = new byte[4];
		index = 0;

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

	public TraceResult unmarshalling(byte[] bytes)
	{
		// Keeps the caller's array itself as the buffer.
		this.bytes = bytes;
		// Starts at 4 to skip the type word, since getType answers it as a constant; the array
		// needs at least 28 bytes or the copy runs past its end.
		index = 4;
		temp  = new byte[4];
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

	/**
	 * Copies the first size bytes of temp into bytes at index, then advances; after the type,
	 * index is 4, so worker_ID lands in bytes 4 to 7.
	 */
	public void getNextBytes(int size)
	{
		for(int i = 0; i < size; i++)
		{
			bytes[i + index] = temp[i];
		}
		index += size;
	}

	public void getNextValue(int size)
	{
		for(int i = 0; i < size; i++)
		{
			temp[i] = bytes[i + index];
		}
		index += size;
	}

	public int getType()
	{
		return TRACE_RESULT;
	}
}
