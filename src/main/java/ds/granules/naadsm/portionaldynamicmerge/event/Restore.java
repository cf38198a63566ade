/*
 * Carries a checkpoint to restore on a worker: the type code, the worker ID, an overwrite flag,
 * the content length and then the raw content bytes. setContent records both the array and its
 * length, and marshalling relies on that length to size the buffer and to copy the content after
 * the 13-byte header. unmarshalling reads from offset 0, checks the type code, checks the stored
 * length against the bytes that remain, and copies the content into a new array.
 */
package ds.granules.naadsm.portionaldynamicmerge.event;

public class Restore extends EventType {

	int index;

	int worker_ID;
	int length; // length of content of checkpoint
	boolean overwrite;

	byte[] bytes;
	byte[] content;
	byte[] temp;

	public Restore() {
		super();
		this.type = EventType.RESTORE;
		index = 0;
		bytes = new byte[EventSize[type]];
		temp = new byte[4];
	}

	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
	}

	public boolean getOverwrite() {
		return this.overwrite;
	}

	public void setContent(byte[] content) {
		// Stores the caller's array itself; content.length throws NullPointerException when
		// content is null.
		this.content = content;
		this.length = content.length;
	}

	public byte[] getContent() {
		return this.content;
	}

	public void setWorkerID(int workerID) {
		this.worker_ID = workerID;
	}

	public int getWorkerID() {
		return this.worker_ID;
	}

	@Override
	public byte[] marshalling() {
		// Adds room for the content past the fixed size; with 10 content bytes the header takes
		// offsets 0 to 12 and the content 13 to 22.
		bytes = new byte[EventSize[type] + this.length];
		temp = new byte[4];
		index = 0;

		temp = EventTypeFactory.int2bytes(type);
		getNextBytes(4);

		temp = EventTypeFactory.int2bytes(worker_ID);
		getNextBytes(4);

		if (overwrite) {
			temp[0]=1;
		} else {
			temp[0]=0;
		}
		getNextBytes(1);
		
		temp = EventTypeFactory.int2bytes(this.length);
		getNextBytes(4);

		// getNextBytes(...)不会判断长度，所以拷贝可能有问题
		for (int i = 0; i < this.length; i++) {
			bytes[i + index] = content[i];
		}

		return bytes;
	}

	@Override
	public Restore unmarshalling(byte[] marshalled_bytes) {
		this.bytes = marshalled_bytes;
		index = 0;

		getNextValue(4);
		// A wrong type code only prints a message; reading goes on with the rest of the array.
		if (EventTypeFactory.bytes2int(temp) != EventType.RESTORE) {
			System.out.println("Unmarshalling Error!!!");
		}

		getNextValue(4);
		this.worker_ID = EventTypeFactory.bytes2int(temp);

		getNextValue(1);
		if (temp[0] == 0) {
			overwrite = false;
		} else {
			overwrite = true;
		}

		getNextValue(4);
		int contentLength = EventTypeFactory.bytes2int(temp);
		// The length must fit in what is left after the 13-byte header; with a 20-byte array, 7
		// bytes remain, so a stored length of 8 is rejected.
		if (contentLength < 0 || contentLength > bytes.length - index) {
			throw new IllegalArgumentException("Invalid checkpoint content length: " + contentLength);
		}
		this.length = contentLength;

		content = new byte[this.length];
		for (int i = 0; i < this.length; i++) {
			content[i] = bytes[index + i];
		}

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
		return RESTORE;
	}
}
