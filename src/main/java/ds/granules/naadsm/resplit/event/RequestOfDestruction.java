/*
 * Encodes and decodes a destruction request as a 24-byte record of six 4-byte ints: type, worker
 * ID, day number, herd index, priority and reason. marshalling allocates a fresh buffer of
 * EventSize[type] bytes and writes from offset 0. unmarshalling takes the caller's array as its
 * buffer and reads from offset 4, so the type word is skipped and not checked.
 */
package ds.granules.naadsm.resplit.event;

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

		temp = EventTypeFactory.int2bytes(index_of_herds);
		getNextBytes(4);

		temp = EventTypeFactory.int2bytes(priority);
		getNextBytes(4);

		temp = EventTypeFactory.int2bytes(reason);
		getNextBytes(4);
		
		return bytes;
	}

	@Override
	public RequestOfDestruction unmarshalling(byte[] bytes) {
		this.bytes = bytes;
		index = 4;
		temp = new byte[4];

		getNextValue(4);
		worker_ID = EventTypeFactory.bytes2int(temp);
		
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

	@Override
	public void getNextBytes(int size) {
		// Copies size bytes of temp into the buffer at index and advances index, so the order of
		// the calls in marshalling fixes each field's offset.
		for(int i=0; i<size; i++)
			bytes[i+index] = temp[i];
		index += size;
	}

	@Override
	public void getNextValue(int size) {
		for(int i=0; i<size; i++)
			temp[i] = bytes[i+index];
		index += size;
	}
	
	@Override
	public int getType(){
		return REQUEST_OF_DESTRUCTION;
	}

}
