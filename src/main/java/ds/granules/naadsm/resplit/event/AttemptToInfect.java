/*
 * Encodes an infection attempt as a fixed 40-byte record of ten ints and decodes it back: the type
 * code, worker ID, day number, infecting and infected herd indices, contact type and four period
 * lengths. marshalling and unmarshalling both walk the bytes buffer with the index cursor, moving
 * each int through the 4-byte temp scratch array via getNextBytes or getNextValue. The field order
 * in the two methods must match, since nothing in the record names a field.
 */
package ds.granules.naadsm.resplit.event;

public class AttemptToInfect extends EventType 
{
	/**
	 * Byte offset of the next read or write in bytes; each helper call advances it by the size it
	 * copies.
	 */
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
		type = ATTEMPT_TO_INFECT;
		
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
	
	public int getType(){
		return ATTEMPT_TO_INFECT;
	}
	
	public byte[] marshalling(){
		// A fresh buffer on each call means an array returned earlier is not overwritten by a
		// later marshalling, and index restarts at 0 so the type code lands at offset 0.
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
		
		temp = EventTypeFactory.int2bytes(immunePeriod);
		getNextBytes(4);
		
		return bytes;
	}
	
	/**
	 * Fills this instance from a record laid out by marshalling; the array must hold at least 40
	 * bytes or the last reads throw ArrayIndexOutOfBoundsException. The type code at offset 0 is
	 * not checked here; EventType.unmarshalling reads it to pick this class.
	 */
	public AttemptToInfect unmarshalling(byte[] bytes){
		
		this.bytes = bytes;
		index = 4;      //skip over event type
		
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
		
		getNextValue(4);
		immunePeriod = EventTypeFactory.bytes2int(temp);
		
		return this;
	}
	
	/**
	 * Copies the first size bytes of temp into bytes at index, then advances index; after the type
	 * and worker ID writes, index is 8.
	 */
	public void getNextBytes(int size){
		for (int i=0; i<size; i++){
			bytes[i+index] = temp[i];
		}
		index = index+size;
	}
	
	public void getNextValue(int size){
		for (int i=0; i<size; i++){
			temp[i] = bytes[i+index];
		}
		index = index+size;
	}
}
