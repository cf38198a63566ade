/*
 * Encodes a checkpoint request from a worker: a one-byte checkpoint kind and a go-inactive flag.
 * The 10-byte layout is the type code and worker ID as 4-byte ints, then the kind byte, then the
 * flag byte. Callers fill it through the three-argument constructor or the setters before calling
 * marshalling. unmarshalling fills the same fields starting at offset 4.
 */
package ds.granules.naadsm.dynamicmerge.event;

public class RequestForFTCheckpoint extends EventType {

	int index;
	int worker_ID;
	/**
	 * Set at declaration, so this field already holds REQUEST_FOR_FT_CHECKPOINT when either
	 * constructor body runs and when marshalling writes the type code.
	 */
	int type = EventType.REQUEST_FOR_FT_CHECKPOINT;
	byte typeOfFTCheckpoint;
	boolean goInactive;

	byte[] bytes;
	byte[] temp;

	public RequestForFTCheckpoint(){
		this.index = 0;
		this.bytes = new byte[EventType.EventSize[this.type]];
		this.temp = new byte[4];
	}

	public RequestForFTCheckpoint(int ID, byte type, boolean goInactive){
		this.worker_ID = ID;
		this.index = 0;
		// sized by the checkpoint type argument; marshalling allocates the real buffer
		this.bytes = new byte[EventType.EventSize[type]];
		this.temp = new byte[4];
		this.typeOfFTCheckpoint = type;
		this.goInactive = goInactive;
	}

	public void setWorkerID(int id){
		this.worker_ID = id;
	}
	public int getWorkerID(){
		return this.worker_ID;
	}
	public void setGoInactive(boolean flag){
		this.goInactive = flag;
	}
	public void setType(byte num){
		this.typeOfFTCheckpoint = num;
	}
	/**
	 * Returns the opposite of goInactive, so a request built with goInactive false is active.
	 */
	public boolean active(){
		return !this.goInactive;
	}

	public byte[] marshalling(){
		this.bytes = new byte[EventType.EventSize[this.type]];
		this.temp = new byte[4];

		this.index = 0;
		this.temp = EventTypeFactory.int2bytes(this.type);
		this.getNextBytes(4);
		this.temp = EventTypeFactory.int2bytes(this.worker_ID);
		this.getNextBytes(4);
		// The kind is copied as a raw signed byte, so any value from -128 to 127 round-trips
		// unchanged.
		this.temp[0] = this.typeOfFTCheckpoint;
		this.getNextBytes(1);
		if(this.goInactive) this.temp[0] = 1;
		else this.temp[0] = 0;
		this.getNextBytes(1);

		return this.bytes;
	}

	public RequestForFTCheckpoint unmarshalling(byte[] bytes){
		this.bytes = bytes;
		this.index = 4;

		this.getNextValue(4);
		this.worker_ID = EventTypeFactory.bytes2int(temp);
		this.getNextValue(1);
		this.typeOfFTCheckpoint = this.temp[0];
		this.getNextValue(1);
		// Only 0 means stay active; any other byte sets goInactive.
		if(this.temp[0]==0){
			this.goInactive = false;
		}
		else this.goInactive = true;

		return this;
	}

	public void getNextBytes(int size) {

		for(int i = 0;i<size;i++){
			this.bytes[i+this.index] = this.temp[i];
		}
		this.index += size;
	}

	public void getNextValue(int size) {
		for(int i = 0;i<size;i++){
			this.temp[i] = this.bytes[i+this.index];
		}
		this.index += size;
	}

	public int getType(){return REQUEST_FOR_FT_CHECKPOINT;}
}
