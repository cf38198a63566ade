/*
 * Carries one exposure between two herds on a given day, encoded in 26 bytes: type code, worker
 * ID, day, exposing herd, exposed herd and contact type as big-endian ints, then one byte each for
 * adequate and traceable. marshalling writes through getNextBytes and unmarshalling reads through
 * getNextValue. Both advance the shared index cursor, so the field order in the two must match.
 */
package ds.granules.naadsm.staticsplit.event;

public class ExposureEvent extends EventType {
	int index;
	int worker_ID;
	int dayNumber;
    int indexExposingHerd;
    int indexExposedHerd;
    int contactType;
    boolean adequate;
	boolean traceable;

	byte[] bytes;
	byte[] temp;

    public int getWorkerID(){ return worker_ID; }
    public int getDayNumber(){ return dayNumber; }
    public int getIndexExposingHerd(){ return indexExposingHerd; }
    public int getIndexExposedHerd(){ return indexExposedHerd; }
    public int getContactType(){ return contactType; }
    public boolean isAdequate(){ return adequate; }
    public boolean isTraceable(){ return traceable; }
	public ExposureEvent()
	{
		type  = EventType.EXPOSURE;
		index = 0;
		bytes = new byte[EventType.EventSize[ type ] ];
		temp  = new byte[4];
	}

	public byte[] marshalling()
	{
		bytes = new byte[EventType.EventSize[ type ] ];
		temp  = new byte[4];
		index = 0;
		
		temp = EventTypeFactory.int2bytes(type);
		getNextBytes(4);
		temp = EventTypeFactory.int2bytes(worker_ID);
		getNextBytes(4);
		temp = EventTypeFactory.int2bytes(dayNumber);
		getNextBytes(4);
		temp = EventTypeFactory.int2bytes(indexExposingHerd);
		getNextBytes(4);
		temp = EventTypeFactory.int2bytes(indexExposedHerd);
		getNextBytes(4);
		temp = EventTypeFactory.int2bytes(contactType);
		getNextBytes(4);
		// temp still holds the contact-type bytes; only temp[0] is overwritten and copied, at
		// offset 24.
		if(adequate)
			temp[0] = 1;
		else
			temp[0] = 0;
		getNextBytes(1);
		
		if(traceable)
			temp[0] = 1;
		else
			temp[0] = 0;
		getNextBytes(1);
		return bytes;
	}
	
	public ExposureEvent unmarshalling(byte[] bytes)
	{
		this.bytes = bytes;
		// Offset 4 skips the type code the caller already read; the array is kept by reference.
		index = 4;
		
		getNextValue(4);
		worker_ID = EventTypeFactory.bytes2int(temp);
		getNextValue(4);
		dayNumber = EventTypeFactory.bytes2int(temp);
		getNextValue(4);
		indexExposingHerd = EventTypeFactory.bytes2int(temp);
		getNextValue(4);
		indexExposedHerd = EventTypeFactory.bytes2int(temp);
		getNextValue(4);
		contactType = EventTypeFactory.bytes2int(temp);
		getNextValue(1);
		// getNextValue(1) filled only temp[0]; any nonzero byte means true.
		if(temp[0] == 0)
			adequate = false;
		else
			adequate = true;
		
		getNextValue(1);
		if(temp[0] == 0)
			traceable = false;
		else
			traceable = true;
		
		return this;
	}
	
	public void getNextBytes(int size)
	{
		for(int i = 0; i < size; i++)
		{
			bytes[i + index] = temp[i];
		}
		index += size;
	}
	
	public void getNextValue(int size)
	{
		for(int i = 0; i < size; i++)
		{
			temp[i] = bytes[i + index];
		}
		index += size;
	}
	public int getType()
	{
		return EXPOSURE;
	}
};
