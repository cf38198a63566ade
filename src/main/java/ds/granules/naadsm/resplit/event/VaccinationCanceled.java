/*
 * Encodes and decodes a canceled-vaccination event as a 20-byte record of five 4-byte ints: type,
 * worker ID, day number, herd index and day_requested. Both directions share index and temp
 * through getNextBytes and getNextValue. marshalling starts at offset 0, and unmarshalling starts
 * at offset 4, past the type word.
 */
package ds.granules.naadsm.resplit.event;

public class VaccinationCanceled extends EventType {
	
	int index = 0;
	int worker_ID;
	int day_number;
	int index_of_herds;
	int day_requested;
	byte[] bytes;
	byte[] temp;
	
	public VaccinationCanceled() {
		type = EventType.VACCINATION_CANCELED;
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

		// day_requested is written last, at offsets 16 to 19, and unmarshalling reads it last from
		// the same position.
		temp = EventTypeFactory.int2bytes(day_requested);
		getNextBytes(4);
		
		return bytes;
	}

	@Override
	public VaccinationCanceled unmarshalling(byte[] bytes) {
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
		day_requested = EventTypeFactory.bytes2int(temp);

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
		return VACCINATION_CANCELED;
	}

}
