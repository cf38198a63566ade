/*
 * Carries a zone-focus request: the type code, worker ID, day number and the index of the herd at
 * the center, each a four-byte int, 16 bytes written in all. marshalling and unmarshalling share
 * the cursor index and scratch array temp with getNextBytes and getNextValue, and must keep the
 * same field order.
 */
package ds.granules.naadsm.portionaldynamicmerge.event;

public class RequestForZoneFocus extends EventType {

	int index;

	int worker_ID;
	int dayNumber;
	int indexOfHerdAtCenter;
	byte[] bytes;
	byte[] temp;

	public RequestForZoneFocus() {
		super();
		this.type = EventType.REQUEST_FOR_ZONE_FOCUS;
		index = 0;
		bytes = new byte[EventSize[type]];
		temp = new byte[4];
	}

	public int getWorkerID() {
		return this.worker_ID;
	}

	public int getDayNumber() {
		return this.dayNumber;
	}

	@Override
	public byte[] marshalling() {
		// A fresh buffer on each call means arrays returned earlier are not overwritten by later
		// calls.
		bytes = new byte[EventSize[type]];
		temp = new byte[4];
		index = 0;

		temp = EventTypeFactory.int2bytes(type);
		getNextBytes(4);

		temp = EventTypeFactory.int2bytes(worker_ID);
		getNextBytes(4);

		temp = EventTypeFactory.int2bytes(dayNumber);
		getNextBytes(4);

		temp = EventTypeFactory.int2bytes(indexOfHerdAtCenter);
		getNextBytes(4);

		return bytes;
	}

	@Override
	public RequestForZoneFocus unmarshalling(byte[] marshalled_bytes) {
		this.bytes = marshalled_bytes;
		// Begins at offset 4, past the type code, so the herd index is read from bytes 12 to 15.
		index = 4;

		getNextValue(4);
		this.worker_ID = EventTypeFactory.bytes2int(temp);

		getNextValue(4);
		this.dayNumber = EventTypeFactory.bytes2int(temp);

		getNextValue(4);
		this.indexOfHerdAtCenter = EventTypeFactory.bytes2int(temp);

		return this;
	}

	@Override
	public void getNextBytes(int len) {
		int i;
		for (i = 0; i < len; i++) {
			bytes[i + index] = temp[i];
		}
		index += len;
	}

	@Override
	public void getNextValue(int len) {
		int i;
		for (i = 0; i < len; i++) {
			temp[i] = bytes[i + index];
		}
		index += len;
	}

	@Override
	public int getType() {
		return REQUEST_FOR_ZONE_FOCUS;
	}

}
