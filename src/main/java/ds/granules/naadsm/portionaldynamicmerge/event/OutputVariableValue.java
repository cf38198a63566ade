/*
 * Carries one named output variable and its int or float value in a variable-length message. The
 * layout is id, worker, variable code and name length as 4-byte ints, then the name bytes, a
 * one-byte data type and a 4-byte value. Data type 0 means an int and 1 means a float. With a
 * 3-byte name the message is 24 bytes, with the data type at offset 19 and the value at offsets 20
 * to 23.
 */
package ds.granules.naadsm.portionaldynamicmerge.event;

public class OutputVariableValue extends EventType {

	int index;

	int worker_ID;
	int varCode;
	int nameLength;
	byte[] name;
	byte dataType;
	int iValue;
	float fValue;
	
	byte[] bytes;
	byte[] temp;
	
	public static int VAR_NUM = 12;
	
	public OutputVariableValue() {
		type = EventType.OUTPUT_VARIABLE_VALUE;
		index = 0;

		bytes = new byte[EventSize[type]];
		temp = new byte[4];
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

		// The 21-byte base from EventSize grows by the name length. With a zero length, no name
		// bytes are written.
		bytes = new byte[EventSize[type] + nameLength];
		temp = new byte[4];

		index = 0;

		temp = EventTypeFactory.int2bytes(type);
		getNextBytes(4);

		temp = EventTypeFactory.int2bytes(worker_ID);
		getNextBytes(4);

		temp = EventTypeFactory.int2bytes(varCode);
		getNextBytes(4);
		
		temp = EventTypeFactory.int2bytes(nameLength);
		getNextBytes(4);
		
		// temp points at name itself so that getNextBytes copies nameLength bytes from it. A zero
		// length copies nothing.
		if (nameLength > 0) {
			temp = name;
		}
		getNextBytes(nameLength);
		
		temp = new byte[4];
		temp[0] = dataType;
		getNextBytes(1);
		
		// For any other data type the last four bytes stay zero, which keeps the message at its
		// full size.
		if (dataType == 0) {
			temp = EventTypeFactory.int2bytes(iValue);
			getNextBytes(4);
		}
		else if (dataType == 1) {
			temp = EventTypeFactory.float2bytes(fValue);
			getNextBytes(4);
		}

		return bytes;
	}

	public OutputVariableValue unmarshalling(byte[] data) {

		bytes = data;

		index = 4;

		getNextValue(4);
		worker_ID = EventTypeFactory.bytes2int(temp);

		getNextValue(4);
		varCode = EventTypeFactory.bytes2int(temp);

		getNextValue(4);
		nameLength = EventTypeFactory.bytes2int(temp);
		
		if (nameLength > 0) {
			
			// Rejects a length that would read past the end of the message, for example 100 when
			// only 9 bytes remain.
			if (nameLength > bytes.length - index)
				throw new IllegalArgumentException("Name length " + nameLength
						+ " exceeds remaining message size " + (bytes.length - index));
			
			// temp is resized to fit the name, because getNextValue writes into temp.
			temp = new byte[nameLength];
			
			getNextValue(nameLength);
			
			name = new byte[nameLength];
			
			for (int i = 0; i < nameLength; i++)
				name[i] = temp[i];
		}
		
		getNextValue(1);
		dataType = temp[0];
		
		temp = new byte[4];
		// Four value bytes are always consumed. For a type other than 0 or 1, neither value field
		// is changed.
		getNextValue(4);
		if (dataType == 0) {
			iValue = EventTypeFactory.bytes2int(temp);
			fValue = 0;
		}
		else if (dataType == 1) {
			fValue = EventTypeFactory.bytes2float(temp);
			iValue = 0;
		}

		return this;
	}

	public void getNextBytes(int size) {
		for (int i = 0; i < size; i++)
			bytes[i + index] = temp[i];

		index += size;
	}

	public void getNextValue(int size) {
		for (int i = 0; i < size; i++)
			temp[i] = bytes[i + index];

		index += size;
	}
	
	public int getType() {
		return OUTPUT_VARIABLE_VALUE;
	}
}
