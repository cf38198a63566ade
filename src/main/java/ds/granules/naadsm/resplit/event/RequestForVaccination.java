/*
 * Encodes and decodes a vaccination-request event as a 29-byte record: type, worker ID, day
 * number, herd index, priority and reason as 4-byte ints, then a one-byte flag, then minDay.
 * marshalling rebuilds the buffer from offset 0. unmarshalling reads from offset 4 and does not
 * check the type word. Both walk the shared index and temp fields through getNextBytes and
 * getNextValue, so one object should not encode and decode at the same time.
 */
package ds.granules.naadsm.resplit.event;

public class RequestForVaccination extends EventType {

	int index = 0;
	int worker_ID;
	int day_number;
	int index_of_herds;
	int priority;
	int reason;
	boolean flag;
	int minDay;
	byte[] bytes;
	byte[] temp;
	
	public RequestForVaccination() {
		type = EventType.REQUEST_FOR_VACCINATION;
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

		// temp still holds the four bytes of reason here. Only its first byte is overwritten and
		// written, so the flag lands at offset 24 and minDay at offsets 25 to 28.
		if(flag) temp[0] = (byte)1;
		else temp[0] = (byte)0;
		getNextBytes(1);

		temp = EventTypeFactory.int2bytes(minDay);
		getNextBytes(4);
		return bytes;
	}

	@Override
	public RequestForVaccination unmarshalling(byte[] bytes) {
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
		
		getNextValue(1);
		// Only the exact byte value 1 reads as true; any other value gives false.
		if(temp[0] == (byte)1) flag = true;
		else flag = false;
		
		getNextValue(4);
		minDay = EventTypeFactory.bytes2int(temp);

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
		for(int i=0; i<size; i++)
			temp[i] = bytes[i+index];
		index += size;
	}
	
	@Override
	public int getType(){
		return REQUEST_FOR_VACCINATION;
	}

}
