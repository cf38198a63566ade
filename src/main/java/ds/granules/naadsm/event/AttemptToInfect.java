/*
 * Encodes an infection-attempt record into a fixed 40-byte buffer and decodes it back. marshalling
 * writes the type tag and then eight int fields as big-endian 4-byte values. unmarshalling skips
 * the tag and reads the same eight fields in the same order. Both move the shared bytes, temp and
 * index fields through getNextBytes and getNextValue, so the field order in the two methods must
 * stay identical, and one call must finish before another starts on the same instance.
 */
package ds.granules.naadsm.event;

public class AttemptToInfect extends EventType{
	int worker_ID;
	int dayNumber;
	int indexOfInfectingHerd;
	int indexOfInfectedHerd;
	int contactType;
	int latentPeriod;
	int infectiousSubclinicalPeriod;
	int infectiousClinicalPeriod;
	int immunePeriod;
	int index;
	byte[] bytes;
	byte[] temp;
	
	public AttemptToInfect(){
		type = EventType.ATTEMPT_TO_INFECT;
		index = 0;
		bytes = new byte[EventType.EventSize[type]];
		temp = new byte[4];
	}
	
	public int getWorkerID(){
		return worker_ID;
	}
	public int getDayNumber(){
		return dayNumber;
	}
	public byte[] marshalling() {
		index = 0;
		// Nine 4-byte values fill offsets 0 to 35, so the last 4 of the 40 bytes allocated from
		// EventSize stay zero.
		bytes = new byte[EventType.EventSize[type]];
		temp = new byte[4];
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
	
	public AttemptToInfect unmarshalling(byte[] b){
		bytes = b;
		// Starting at 4 skips the type tag, which the caller has already read to choose this
		// class; a buffer shorter than 36 bytes throws ArrayIndexOutOfBoundsException.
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
	public void getNextBytes(int size){
		for(int i=0; i<size; i++){
			bytes[i+index] = temp[i];
		}
		index+=size;
	}
	public void getNextValue(int size){
		for(int i=0; i<size; i++){
			temp[i] = bytes[i+index];
		}
		index+=size;
	}
	public int getType(){
		return ATTEMPT_TO_INFECT;
	}
}
