/*
 * Carries a cancelled vaccination: the type code, worker ID, day, herd index and the day the
 * vaccination was requested. Fields go out and come back in one fixed order through a cursor index
 * and the four-byte scratch array temp, so adding a field means changing both methods at the same
 * position.
 */
package ds.granules.naadsm.portionaldynamicmerge.event;

public class VaccinationCanceled extends EventType {
	
	int index=0;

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
	
	/**
	 * Layout: type, worker ID, day, herd index, requested day, each a 4-byte int, 20 bytes in all.
	 */
	@Override
	public byte[] marshalling() {
		index = 0;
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
		
		temp = EventTypeFactory.int2bytes(day_requested);
		getNextBytes(4);
		
		return bytes;
	}

	@Override
	public VaccinationCanceled unmarshalling(byte[] marshalled_bytes) {
		// Skips the type code at bytes 0 to 3; the requested day is then read from bytes 16 to 19.
		index=4;
		// Keeps the caller's array rather than a copy.
		this.bytes = marshalled_bytes;

		temp = new byte[4];

		getNextValue(4);
		this.worker_ID = EventTypeFactory.bytes2int(temp);

		getNextValue(4);
		day_number = EventTypeFactory.bytes2int(temp);
		
		getNextValue(4);
		index_of_herds = EventTypeFactory.bytes2int(temp);
		
		getNextValue(4);
		day_requested = EventTypeFactory.bytes2int(temp);
		
		return this;
	}

	@Override
	public void getNextBytes(int len) {
		for (int i = 0; i < len; i++) {
			bytes[i + index] = temp[i];
		}
		index += len;
	}

	@Override
	public void getNextValue(int len) {
		// Reads len bytes from the cursor into temp's first slots and advances the cursor by len.
		for (int i = 0; i < len; i++) {
			temp[i] = bytes[i + index];
		}
		index += len;
	}

	@Override
	public int getType() {
		return VACCINATION_CANCELED;
	}

}
