/*
 * Binary form of an end-of-simulation event, which carries nothing but its type code; marshalling
 * writes that 4-byte code at the start of a fresh EventSize[type] array through getNextBytes.
 */
package ds.granules.naadsm.staticsplit.event;

public class EndOfSimulationEvent extends EventType{
	int index;
	byte [] bytes;
	byte [] temp;
	
	public EndOfSimulationEvent() {
		type = EventType.END_OF_SIMULATION;
		index = 0;
		bytes = new byte[EventSize[type]];
		temp = new byte[4];
	}
	
	@Override
	public byte [] marshalling(){
		index = 0;
		bytes = new byte[EventSize[type]];
		temp = new byte[4];
		temp = EventTypeFactory.int2bytes(type);
		getNextBytes(4);
		
		return bytes;
	}
	
	@Override
	public EndOfSimulationEvent unmarshalling(byte [] bytes){
		// There are no fields to decode, so the input is ignored and this instance is returned as
		// is.
		return this;
	}
	
	@Override
	public void getNextBytes(int size){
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
	public int getType(){
		return END_OF_SIMULATION;
	}

}
