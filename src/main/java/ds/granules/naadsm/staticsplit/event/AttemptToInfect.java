/*
 * Fixed-layout binary form of an attempt-to-infect event. marshalling writes the type code and
 * eight int fields as 4-byte chunks from int2bytes into a fresh array of EventSize[type] bytes,
 * moving the index cursor with getNextBytes; unmarshalling skips the 4-byte type and reads the
 * same fields back in the same order with getNextValue and bytes2int. Both reset index and reuse
 * the bytes and temp fields.
 */
package ds.granules.naadsm.staticsplit.event;

public class AttemptToInfect extends EventType{
	int index;
	int worker_ID;
	int dayNumber;
	int indexOfInfectingHerd;
	int indexOfInfectedHerd;
	int contactType;
	int latentPeriod;
	int infectiousSubclinicalPeriod;
	int infectiousClinicalPeriod;
	int immunePeriod;
	/**
	 * Encoded form; marshalling replaces it, and unmarshalling points it at the caller's array
	 * without copying.
	 */
	byte [] bytes;
	/**
	 * Staging area for one field; int2bytes replaces it, so it must return at least 4 bytes.
	 */
	byte [] temp;
	
	public AttemptToInfect() {
		type = EventType.ATTEMPT_TO_INFECT;
		index = 0;
		bytes = new byte[EventSize[type]];
		temp = new byte[4];
	}
	
	public int getWorkerID(){
		return worker_ID;
	}
	
	public int getDayNumber(){
		return dayNumber;
	}
	
	@Override
	public byte [] marshalling(){
		// Layout: type 0-3, worker 4-7, day 8-11, infecting herd 12-15, infected herd 16-19,
		// contact type 20-23, latent 24-27, subclinical 28-31, clinical 32-35, so
		// EventSize[ATTEMPT_TO_INFECT] must be at least 36.
		bytes = new byte[EventSize[type]];
		temp = new byte[4];
		index = 0;
		temp = EventTypeFactory.int2bytes(type);
		getNextBytes(4);
		
		temp = EventTypeFactory.int2bytes(worker_ID);
		getNextBytes(4);
		
		temp = EventTypeFactory.int2bytes(dayNumber);
		getNextBytes(4);
		
		temp = EventTypeFactory.int2bytes(indexOfInfectingHerd);
		getNextBytes(4);
		
		temp = EventTypeFactory.int2bytes(indexOfInfectedHerd);
		getNextBytes(4);
		
		temp = EventTypeFactory.int2bytes(contactType);
		getNextBytes(4);
		
		temp = EventTypeFactory.int2bytes(latentPeriod);
		getNextBytes(4);
		
		temp = EventTypeFactory.int2bytes(infectiousSubclinicalPeriod);
		getNextBytes(4);
		
		temp = EventTypeFactory.int2bytes(infectiousClinicalPeriod);
		getNextBytes(4);
				
		return bytes;
	}
	
	@Override
	public AttemptToInfect unmarshalling(byte [] bytes){
		this.bytes = bytes;
		// Starts at 4 because the first 4 bytes hold the type code, which is not read back; the
		// input must hold at least 36 bytes.
		index = 4;
		getNextValue(4);
		worker_ID = EventTypeFactory.bytes2int(temp);
		
		getNextValue(4);
		dayNumber = EventTypeFactory.bytes2int(temp);
		
		getNextValue(4);
		indexOfInfectingHerd = EventTypeFactory.bytes2int(temp);
		
		getNextValue(4);
		indexOfInfectedHerd = EventTypeFactory.bytes2int(temp);
		
		getNextValue(4);
		contactType = EventTypeFactory.bytes2int(temp);
		
		getNextValue(4);
		latentPeriod = EventTypeFactory.bytes2int(temp);
		
		getNextValue(4);
		infectiousSubclinicalPeriod = EventTypeFactory.bytes2int(temp);
		
		getNextValue(4);
		infectiousClinicalPeriod = EventTypeFactory.bytes2int(temp);
		
		return this;
	}
	
	@Override
	public void getNextBytes(int size){
		// Copies the first size bytes of temp into bytes at index, then moves index past them.
		for(int i = 0; i < size; i++){
			bytes[i + index] = temp[i];
		}
		index = index + size;
	}
	
	@Override
	public void getNextValue(int size){
		for(int i = 0; i < size; i++){
			temp[i] = bytes[i + index];
		}
		index = index + size;
	}

	@Override
	public int getType() {
		return ATTEMPT_TO_INFECT;
	}

}
