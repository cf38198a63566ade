/*
 * Carries one infection attempt as ten ints in a fixed 40-byte array. marshalling writes the
 * fields in this order: type code, worker, day, infecting herd, infected herd, contact type, then
 * the four period lengths. Each value goes through int2bytes into temp and then getNextBytes at
 * the running index. unmarshalling reads the fields back in the same order through getNextValue
 * and bytes2int.
 */
package ds.granules.naadsm.dynamicmerge.event;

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
	
	byte[] bytes;
	byte[] temp;
	
	public AttemptToInfect(){
		type = EventType.ATTEMPT_TO_INFECT;
		index = 0;
		bytes = new byte[EventType.EventSize[type]];
		temp = new byte[4];
	}
	
	public int getWorkerID(){return worker_ID;}
	public int getDayNumber(){return dayNumber;}
	
	public byte[] marshalling(){	
		// EventSize[10] is 40, exactly ten 4-byte fields; a new field needs that table entry grown
		// to match, or getNextBytes writes past the array.
		bytes = new byte[EventType.EventSize[type]];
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
		
		temp = EventTypeFactory.int2bytes(immunePeriod);
		getNextBytes(4);
		
		return bytes;
	}
	
	public AttemptToInfect unmarshalling(byte[] bytes){
		this.bytes = bytes;
		// Starts at 4 because the first four bytes hold the type code that EventType.unmarshalling
		// already read to pick this class.
		index = 4;
		
		getNextValue(4);
		worker_ID = EventTypeFactory.bytes2int(temp);
		
		getNextValue(4);
		dayNumber =  EventTypeFactory.bytes2int(temp);
		
		getNextValue(4);
		indexOfInfectingHerd =  EventTypeFactory.bytes2int(temp);
		
		getNextValue(4);
		indexOfInfectedHerd =  EventTypeFactory.bytes2int(temp);
		
		getNextValue(4);
		contactType =  EventTypeFactory.bytes2int(temp);
		
		getNextValue(4);
		latentPeriod =  EventTypeFactory.bytes2int(temp);
		
		getNextValue(4);
		infectiousSubclinicalPeriod =  EventTypeFactory.bytes2int(temp);
		
		getNextValue(4);
		infectiousClinicalPeriod =  EventTypeFactory.bytes2int(temp);
		
		getNextValue(4);
		immunePeriod =  EventTypeFactory.bytes2int(temp);
		
			
		return this;
	}
	
	/**
	 * Copies the first size bytes of temp into bytes at index and advances index, so each call
	 * lands right after the previous one.
	 */
	public void getNextBytes(int size){
		for (int i = 0; i<size; i++)
			bytes[i+index] = temp[i];
		index += size;
	}
	
	public void getNextValue(int size){
		for (int i = 0; i<size; i++)
			temp[i] = bytes[i+index];
		index += size;
	}

	public int getType() {
		return ATTEMPT_TO_INFECT;
	}
}
