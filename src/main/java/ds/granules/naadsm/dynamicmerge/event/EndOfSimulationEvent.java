/*
 * Signals the end of the simulation for a worker as a 9-byte array: type code, worker ID and one
 * shutdown flag byte. The one-argument constructor sets shutdown to true. The no-argument
 * constructor leaves workerId 0 and shutdown false.
 */
package ds.granules.naadsm.dynamicmerge.event;

public class EndOfSimulationEvent extends EventType{
	int index;
	byte[] bytes;
	byte[] temp;
	int workerId;
	boolean shutdown;
	
	public EndOfSimulationEvent(){
		type = EventType.END_OF_SIMULATION;
		index = 0;
		bytes = new byte[EventType.EventSize[type]];
		temp = new byte[4];
	}
	
	public EndOfSimulationEvent(int workerId){
		type = EventType.END_OF_SIMULATION;
		this.workerId = workerId;
		shutdown = true;
		index = 0;
		bytes = new byte[EventType.EventSize[type]];
		temp = new byte[4];
	}
	
	public EndOfSimulationEvent(int workerId, boolean shutdown){
		type = EventType.END_OF_SIMULATION;
		this.workerId = workerId;
		this.shutdown = shutdown;
		index = 0;
		bytes = new byte[EventType.EventSize[type]];
		temp = new byte[4];
	}
	
	/**
	 * index is reset before writing, so a second call starts again at offset 0 instead of past the
	 * end.
	 */
	public byte[] marshalling(){
		index = 0;
		bytes = new byte[EventType.EventSize[type]];
		temp = new byte[4];
		
		temp = EventTypeFactory.int2bytes(type);
		getNextBytes(4);

		temp = EventTypeFactory.int2bytes(workerId);
		getNextBytes(4);
		
		// Offset 8 holds 1 for shutdown and 0 otherwise, filling the 9 bytes given by
		// EventSize[2].
		if (shutdown) temp[0] = 1;
		else temp[0] = 0;
		getNextBytes(1);

		return bytes;
	}
	
	public EndOfSimulationEvent unmarshalling(byte[] bytes){
		return this;
	}
	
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
		return END_OF_SIMULATION;
	}

}
