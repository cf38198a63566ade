/*
 * Encodes and decodes a vaccination event as a 16-byte record of four 4-byte ints: type, worker
 * ID, day number and herd index. Decoding starts at offset 4 and does not check the type word. It
 * writes into this object and returns it, so the call can be chained.
 */
package ds.granules.naadsm.resplit.event;

public class Vaccination extends EventType {
	
	int index = 0;
	int worker_ID;
	int day_number;
	int index_of_herds;
	
	byte[] bytes;
	byte[] temp;
	
	public Vaccination() {
		type = EventType.VACCINATION;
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
		
		return bytes;
	}

	@Override
	public Vaccination unmarshalling(byte[] bytes) {
		this.bytes = bytes;
		index = 4;
		// A fresh temp makes decoding independent of whatever array marshalling left in temp.
		temp = new byte[4];

		getNextValue(4);
		worker_ID = EventTypeFactory.bytes2int(temp);
		
		getNextValue(4);
		day_number = EventTypeFactory.bytes2int(temp);
		
		getNextValue(4);
		index_of_herds = EventTypeFactory.bytes2int(temp);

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
		return VACCINATION;
	}
}
