/*
 * Serializes one output-variable reading: worker ID, a variable code, a name only when the code is
 * OTHER_VAR_CODE, and a value tagged as integer or float. The layout varies in length. The type
 * code, worker ID and varCode come first as 4-byte ints. For code 0 they are followed by a 4-byte
 * length and one byte per name character. Then comes a one-byte data type and a 4-byte value.
 * marshalling and unmarshalling must keep this same order, both moving through the index cursor
 * and temp scratch via getNextBytes and getNextValue.
 */
package ds.granules.naadsm.dynamicmerge.event;

public class OutputVariableValue extends EventType{
	int index;
	int worker_ID;
	int varCode;
	byte dataType;
	/**
	 * Data-type tags: 0 means iValue is carried and 1 means fValue is; only one of the two goes
	 * into the bytes.
	 */
	private static byte DT_INTEGER = (byte)0;
	private static byte DT_FLOAT = (byte) 1;
	int iValue;
	float fValue;
	byte[] bytes;
	byte[] temp;
	int length;
	char[] name;
	public static int VAR_NUM = 12;
	/**
	 * varCode 0 is the one code whose layout carries a name.
	 */
	private static int OTHER_VAR_CODE = 0;

	public OutputVariableValue(){
		this.type = EventType.OUTPUT_VARIABLE_VALUE;
		this.index = 0;
		this.bytes = new byte[EventType.EventSize[this.type]];
		this.temp = new byte[4];
	}

	public int getVarCode(){
		return this.varCode;
	}

	public int getWorkerID(){
		return this.worker_ID;
	}

	public int getIValue(){
		return this.iValue;
	}

	public float getFValue(){
		return this.fValue;
	}

	public byte[] marshalling(){
		this.bytes = new byte[EventType.EventSize[this.type]];
		this.temp = new byte[4];

		this.index = 0;
		this.temp = EventTypeFactory.int2bytes(this.type);
		this.getNextBytes(4);
		this.temp = EventTypeFactory.int2bytes(this.worker_ID);
		this.getNextBytes(4);
		this.temp = EventTypeFactory.int2bytes(this.varCode);
		this.getNextBytes(4);
		// Example: a name of length 3 adds 4 + 3 bytes, so the data-type byte moves from offset 12
		// to offset 19.
		if(this.varCode == OutputVariableValue.OTHER_VAR_CODE){
			this.temp = EventTypeFactory.int2bytes(this.length);
			this.getNextBytes(4);
			for(int i=0; i<this.length; ++i){
				// Each char is narrowed to its low 8 bits. Because unmarshalling casts the signed
				// byte back to char, only characters 0–127 come back unchanged.
				this.temp[0] = (byte)this.name[i];
				this.getNextBytes(1);
			}
		}
		// For a dataType other than 0 or 1, this tag byte is the last thing written.
		this.temp[0] = this.dataType;
		this.getNextBytes(1);
		if(this.dataType == OutputVariableValue.DT_INTEGER){
			this.temp = EventTypeFactory.int2bytes(this.iValue);
			this.getNextBytes(4);
		}
		else if(this.dataType == OutputVariableValue.DT_FLOAT){
			this.temp = EventTypeFactory.float2bytes(this.fValue);
			this.getNextBytes(4);
		}
		
		return this.bytes;
	}

	public OutputVariableValue unmarshalling(byte[] bytes){
		this.bytes = bytes;
		this.index = 4;

		this.getNextValue(4);
		this.worker_ID = EventTypeFactory.bytes2int(temp);
		this.getNextValue(4);
		this.varCode = EventTypeFactory.bytes2int(temp);
		if(this.varCode == OutputVariableValue.OTHER_VAR_CODE){
			this.getNextValue(4);
			this.length = EventTypeFactory.bytes2int(temp);
			// After the length is read the index is 16, so a 30-byte buffer allows at most 14 name
			// bytes. A negative or larger length throws, and EventTypeFactory turns that into
			// null. The check bounds the name alone, not the five bytes that follow it.
			if(this.length < 0 || this.length > this.bytes.length - this.index){
				throw new IllegalArgumentException("invalid name length: " + this.length);
			}
			this.name = new char[this.length];
			for(int i=0;i<this.length;++i){
				this.getNextValue(1);			
				this.name[i] = (char) this.temp[0];
			}
		}
		this.getNextValue(1);
		this.dataType = this.temp[0];
		// Four bytes are consumed after the tag whatever its value. A tag other than 0 or 1 leaves
		// both iValue and fValue unchanged.
		this.getNextValue(4);
		if(this.dataType == OutputVariableValue.DT_INTEGER){			
			this.iValue = EventTypeFactory.bytes2int(temp);
		}
		else if(this.dataType == OutputVariableValue.DT_FLOAT){			
			this.fValue = EventTypeFactory.bytes2float(temp);		}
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

	public int getType(){return OUTPUT_VARIABLE_VALUE;}
}
