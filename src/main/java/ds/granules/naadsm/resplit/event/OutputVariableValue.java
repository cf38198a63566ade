/*
 * Carries one named output variable with either an int or a float value. The layout is four-byte
 * type, worker ID, var code and name length, then the name bytes, a one-byte dataType and a
 * four-byte value; with a five-byte name the dataType sits at offset 21 and the value at 22 to 25.
 * Because the name length varies, marshalling sizes the buffer from nameLength and both directions
 * reuse temp at different sizes.
 */
package ds.granules.naadsm.resplit.event;

public class OutputVariableValue extends EventType {
	int index;
	int worker_ID;

	int varCode;
	int nameLength; // nameLength is the number of bytes in name string

	byte[] name = new byte[0];

	byte dataType; // 0 for integer, 1 for float
	int iValue;
	float fValue;

	byte[] bytes;
	byte[] temp;
	public static int VAR_NUM = 12;

	public OutputVariableValue() {
		type = OUTPUT_VARIABLE_VALUE;
		index = 0;
		bytes = new byte[EventSize[type]];
		temp = new byte[4];
	}

	/**
	 * new String uses the platform default charset. The name is empty when nameLength was 0.
	 */
	public String getName() {
		return new String(name);
	}

	public int getVarCode() {
		return varCode;
	}

	public int getWorkerID() {
		return worker_ID;
	}

	public int getIValue() {
		return iValue;
	}

	public float getFValue() {
		return fValue;
	}

	public int getNameLength() {
		return nameLength;
	}

	public byte[] marshalling() {
		bytes = new byte[EventSize[type] + nameLength];
		temp = new byte[4];
		index = 0;

		temp = EventTypeFactory.int2bytes(type);
		getNextBytes(4);

		temp = EventTypeFactory.int2bytes(worker_ID); // worker_ID
		getNextBytes(4);

		temp = EventTypeFactory.int2bytes(varCode);
		getNextBytes(4);

		temp = EventTypeFactory.int2bytes(nameLength); // length of name
		getNextBytes(4);

		// With nameLength 0 nothing is copied and name is not read; otherwise name must hold
		// nameLength bytes.
		if (nameLength > 0) {
			temp = name; // name
		}
		getNextBytes(nameLength);

		// temp may still be the name array, so a fresh four-byte array takes the type byte.
		temp = new byte[4];
		temp[0] = dataType;
		getNextBytes(1);
		// Any dataType other than 0 or 1 writes no value bytes.
		if (dataType == 0) {
			temp = EventTypeFactory.int2bytes(iValue); // write int
			getNextBytes(4);
		} else if (dataType == 1) {
			temp = EventTypeFactory.float2bytes(fValue); // write float
			getNextBytes(4);
		}

		return (bytes);
	}

	public OutputVariableValue unmarshalling(byte[] bytes) {
		this.bytes = bytes;

		index = 4;

		getNextValue(4);
		worker_ID = EventTypeFactory.bytes2int(temp);

		getNextValue(4);
		varCode = EventTypeFactory.bytes2int(temp);

		getNextValue(4);
		nameLength = EventTypeFactory.bytes2int(temp);

		// A name length of zero or less leaves name as it was, empty at first.
		if (nameLength > 0) {
			if (nameLength > bytes.length - index) {
				throw new IllegalArgumentException("name length exceeds message size");
			}
			temp = new byte[nameLength];

			getNextValue(nameLength);
			name = new byte[nameLength];
			for (int i = 0; i < nameLength; i++) {
				name[i] = temp[i];
			}
		}

		getNextValue(1);
		dataType = temp[0];

		// temp may still be the name-sized array, so it is reset; four value bytes are read
		// whatever dataType is, and the unused value is set to 0.
		temp = new byte[4];
		getNextValue(4);
		if (dataType == 0) {
			iValue = EventTypeFactory.bytes2int(temp); // read int
			fValue = 0;
		} else if (dataType == 1) {
			fValue = EventTypeFactory.bytes2float(temp); // read float
			iValue = 0;
		}

		return this;
	}

	public void getNextBytes(int size) {
		for (int i = 0; i < size; i++) {
			bytes[i + index] = temp[i];
		}
		index += size;
	}

	public void getNextValue(int size) {
		for (int i = 0; i < size; i++) {
			temp[i] = bytes[i + index];
		}
		index += size;
	}

	@Override
	public int getType() {
		return OUTPUT_VARIABLE_VALUE;
	}

}
