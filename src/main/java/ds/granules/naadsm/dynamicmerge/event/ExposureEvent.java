/*
 * Carries one exposure record (worker ID, day, exposing and exposed herd indexes, contact type and
 * two flags) to and from a fixed byte layout. marshalling writes six 4-byte big-endian ints, the
 * type code first, followed by two one-byte flags, for 26 bytes. unmarshalling reads the same
 * sequence starting at offset 4. Both walk the buffer with the shared index cursor and the temp
 * scratch array through getNextBytes and getNextValue, so one conversion at a time should run on
 * an instance.
 */
package ds.granules.naadsm.dynamicmerge.event;

public class ExposureEvent extends EventType {
	/**
	 * Read/write cursor into bytes; each getNextBytes or getNextValue call advances it by the
	 * number of bytes moved.
	 */
	int index;
	int worker_ID;
	int dayNumber;
	int indexExposingHerd;
	int indexExposedHerd;
	int contactType;
	boolean adequate;
	boolean traceable;
	byte[] bytes;
	/**
	 * Scratch array holding the value being copied. marshalling replaces it with each int2bytes
	 * result.
	 */
	byte[] temp;

	public int getWorkerID(){
		return worker_ID;
	}
	public int getDayNumber(){
		return dayNumber;
	}
	public int getIndexExposingHerd(){
		return indexExposingHerd;
	}
	public int getIndexExposedHerd(){
		return indexExposedHerd;
	}
	public int getContactType(){
		return contactType;
	}
	public boolean isAdequate(){
		return adequate;
	}
	public boolean isTraceable(){
		return traceable;
	}

	public ExposureEvent(){
		this.type = EventType.EXPOSURE;
		this.index = 0;
		this.bytes = new byte[EventType.EventSize[this.type]];
		this.temp = new byte[4];
	}

	public byte[] marshalling(){
		// Allocating a fresh buffer on each call means an array already returned is not
		// overwritten by a later marshalling.
		this.bytes = new byte[EventType.EventSize[this.type]];
		this.temp = new byte[4];

		this.index = 0;
		this.temp = EventTypeFactory.int2bytes(this.type);
		this.getNextBytes(4);
		this.temp = EventTypeFactory.int2bytes(this.worker_ID);
		this.getNextBytes(4);
		this.temp = EventTypeFactory.int2bytes(this.dayNumber);
		this.getNextBytes(4);
		this.temp = EventTypeFactory.int2bytes(this.indexExposingHerd);
		this.getNextBytes(4);
		this.temp = EventTypeFactory.int2bytes(this.indexExposedHerd);
		this.getNextBytes(4);
		this.temp = EventTypeFactory.int2bytes(this.contactType);
		this.getNextBytes(4);
		// temp still holds the contactType bytes here. Only temp[0] is set and copied, so each
		// flag occupies exactly one byte, 1 or 0.
		if(this.adequate)this.temp[0]=1;
		else this.temp[0]=0;
		this.getNextBytes(1);
		if(this.traceable)this.temp[0]=1;
		else this.temp[0]=0;
		this.getNextBytes(1);
		
		return this.bytes;
	}

	public ExposureEvent unmarshalling(byte[] bytes){
		// The caller's array is kept by reference. Offsets 0–3 are skipped because they hold the
		// type code that EventTypeFactory already read.
		this.bytes = bytes;
		this.index = 4;

		this.getNextValue(4);
		this.worker_ID = EventTypeFactory.bytes2int(temp);
		this.getNextValue(4);
		this.dayNumber = EventTypeFactory.bytes2int(temp);
		this.getNextValue(4);
		this.indexExposingHerd = EventTypeFactory.bytes2int(temp);
		this.getNextValue(4);
		this.indexExposedHerd = EventTypeFactory.bytes2int(temp);
		this.getNextValue(4);
		this.contactType = EventTypeFactory.bytes2int(temp);
		this.getNextValue(1);
		// Any nonzero byte reads as true, so the 1/0 written by marshalling round-trips.
		if(this.temp[0]==0)this.adequate = false;
		else this.adequate = true;
		this.getNextValue(1);
		if(this.temp[0]==0)this.traceable = false;
		else this.traceable = true;

		return this;
	}

	/**
	 * Copies the first size bytes of temp into bytes at index. temp must hold at least size bytes
	 * and bytes must have room, or an ArrayIndexOutOfBoundsException is thrown.
	 */
	public void getNextBytes(int size) {

		for(int i = 0;i<size;i++){
			this.bytes[i+this.index] = this.temp[i];
		}
		this.index += size;
	}

	/**
	 * Mirror of getNextBytes. The bytes of temp beyond size keep stale values, which is why
	 * one-byte reads look only at temp[0].
	 */
	public void getNextValue(int size) {
		for(int i = 0;i<size;i++){
			this.temp[i] = this.bytes[i+this.index];
		}
		this.index += size;
	}
	public int getType(){
		return EXPOSURE;
	}
}
