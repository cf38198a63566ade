/*
 * Builds the 9-byte end-of-simulation record: type code, worker ID and a one-byte shutdown flag.
 * The one-argument constructor sets shutdown to true, while the no-argument one leaves shutdown
 * false and workerId 0.
 */
package ds.granules.naadsm.resplit.event;

public class EndOfSimulationEvent extends EventType
{
	int index;
	
	byte[] bytes;
	byte[] temp;
	
	int workerId;
	boolean shutdown;
	
	public EndOfSimulationEvent(){
		type = END_OF_SIMULATION;
		
		index = 0;
		bytes = new byte[EventSize[type]];
		temp = new byte[4];
	}
	
	public EndOfSimulationEvent(int workerId){
		type = END_OF_SIMULATION;
		this.workerId = workerId;
		shutdown = true;
		
		index = 0;
		bytes = new byte[EventSize[type]];
		temp = new byte[4];
	}
	
	public EndOfSimulationEvent(int workerId, boolean shutdown){
		type = END_OF_SIMULATION;
		this.workerId = workerId;
		this.shutdown = shutdown;
		
		index = 0;
		bytes = new byte[EventSize[type]];
		temp = new byte[4];
	}
	
	public byte[] marshalling(){
		index = 0;
		bytes = new byte[EventSize[type]];
		temp = new byte[4];
		
		temp = EventTypeFactory.int2bytes(type);
		getNextBytes(4);
		temp = EventTypeFactory.int2bytes(workerId);
		getNextBytes(4);
		
		// Only temp[0] is replaced; getNextBytes(1) writes it to offset 8, the last byte of the
		// 9-byte buffer.
		if (shutdown)
			temp[0] = 0x01;
		else
			temp[0] = 0x00;
		getNextBytes(1);
		
		return bytes;
	}
	
	public EndOfSimulationEvent unmarshalling(byte[] bytes){
		return this;
	}
	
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
	
	public int getType(){
		return END_OF_SIMULATION;
	}
}
