/*
 * Represents an end-of-simulation marker whose whole encoding is its 4-byte type tag, matching the
 * 4 bytes that EventSize gives this type.
 */
package ds.granules.naadsm.event;

public class EndOfSimulationEvent extends EventType{
	int index;
	byte[] bytes;
	byte[] temp;
	
	public EndOfSimulationEvent(){
		type = EventType.END_OF_SIMULATION;
		index = 0;
		bytes = new byte[EventType.EventSize[type]];
		temp = new byte[4];
	}
	public byte[] marshalling() {
		index = 0;
		bytes = new byte[EventType.EventSize[type]];
		temp = new byte[4];
		temp = EventTypeFactory.int2bytes(type);
		getNextBytes(4);
		
		return bytes;
	}
	
	/**
	 * No fields follow the tag, so decoding ignores b and returns this instance unchanged.
	 */
	public EndOfSimulationEvent unmarshalling(byte[] b){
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
		return END_OF_SIMULATION;
	}
}
