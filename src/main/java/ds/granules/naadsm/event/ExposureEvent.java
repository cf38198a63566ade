package ds.granules.naadsm.event;

/**
 * This class represents exposure events.
 */
public class ExposureEvent extends EventType {
    /**
     * Write cursor into bytes during marshalling and read cursor during unmarshalling; both
     * methods reset it before use.
     */
    int index;
    int worker_ID;
    int dayNumber;
    int indexExposingHerd;
    int indexExposedHerd;
    int contactType;
    boolean adequate;
    boolean traceable;

    /**
     * Sized from EventSize[type], so that table entry must cover 4+4+4+4+4+4+1+1 = 26 bytes or
     * marshalling overruns it.
     */
    byte[] bytes;
    byte[] temp;

    public int getWorkerID() {
        return this.worker_ID;
    }

    /**
     * Get the dayNumber of this ExposureEvent.
     * @return day number of this ExposureEvent
     */
    public int getDayNumber() {
        return this.dayNumber;
    }

    /**
     * Get the index of exposing herd of this ExposureEvent.
     * @return index of exposing herd of this ExposureEvent
     */
    public int getIndexExposingHerd() {
        return this.indexExposingHerd;
    }

    /**
     * Get the index of exposed herd of this ExposureEvent.
     * @return index of exposed herd of this ExposureEvent
     */
    public int getIndexExposedHerd() {
        return this.indexExposedHerd;
    }

    /**
     * Get the type of contact of this ExposureEvent.
     * @return type of contact of this ExposureEvent
     */
    public int getContactType() {
        return this.contactType;
    }

    /**
     * Check if this ExposureEvent is adequate.
     * @return boolean, true if this ExposureEvent is adequate
     */
    public boolean isAdequate() {
        return this.adequate;
    }

    /**
     * Check if this ExposureEvent is traceable.
     * @return boolean, true if this ExposureEvent is traceable
     */
    public boolean isTraceable() {
        return this.traceable;
    }

    /**
     * Construct a new ExposureEvent with type of exposure event.
     */
    public ExposureEvent() {
        this.type = EXPOSURE;
        index = 0;
        bytes = new byte[this.EventSize[type]];
        temp = new byte[4];
    }

    /**
     * Encode the information of this ExposureEvent into byte array.
     * <p>
     * Structure:
     *   Type(4), worker_id(4), day_number(4), index_exposing_herd(4), index_exposed_herd(4),
     *                          contact_type(4), adequate(1), traceable(1)
     * @return byte array of this ExposureEvent
     */
    public byte[] marshalling() {
        // Fresh buffers each call, so an array returned earlier is not overwritten by a later
        // marshalling.
        bytes = new byte[this.EventSize[type]];
        temp = new byte[4];
        index = 0;

        temp = EventTypeFactory.int2bytes(this.type); getNextBytes(4);
        temp = EventTypeFactory.int2bytes(this.worker_ID); getNextBytes(4);
        temp = EventTypeFactory.int2bytes(this.dayNumber); getNextBytes(4);
        temp = EventTypeFactory.int2bytes(this.indexExposingHerd); getNextBytes(4);
        temp = EventTypeFactory.int2bytes(this.indexExposedHerd); getNextBytes(4);
        temp = EventTypeFactory.int2bytes(this.contactType); getNextBytes(4);

        // Only temp[0] is rewritten here; getNextBytes(1) copies just that byte, so the leftover
        // bytes of temp do not matter.
        if (this.adequate) this.temp[0] = 1;
        else this.temp[0] = 0;
        getNextBytes(1);

        if (this.traceable) this.temp[0] = 1;
        else this.temp[0] = 0;
        getNextBytes(1);

        return bytes;
    }

    /**
     * Decode the information of this ExposureEvent out of byte array.
     * <p>
     * Structure:
     *   Type(4), worker_id(4), day_number(4), index_exposing_herd(4), index_exposed_herd(4),
     *                          contact_type(4), adequate(1), traceable(1)
     * @param bytes an array of bytes representing an ExposureEvent
     * @return this ExposureEvent
     */
    public ExposureEvent unmarshalling(byte[] bytes) {
        this.bytes = bytes;
        // Starts at 4 to skip the type field; the type is not read back and stays as set by the
        // constructor.
        index = 4;

        getNextValue(4); worker_ID = EventTypeFactory.bytes2int(this.temp);
        getNextValue(4); dayNumber = EventTypeFactory.bytes2int(this.temp);
        getNextValue(4); indexExposingHerd = EventTypeFactory.bytes2int(this.temp);
        getNextValue(4); indexExposedHerd = EventTypeFactory.bytes2int(this.temp);
        getNextValue(4); contactType = EventTypeFactory.bytes2int(this.temp);

        getNextValue(1);
        // Any nonzero byte decodes as true, though marshalling only writes 0 or 1.
        if (this.temp[0] == 0) adequate = false;
        else adequate = true;

        getNextValue(1);
        if (this.temp[0] == 0) traceable = false;
        else traceable = true;

        return this;
    }

    /**
     * Copies size bytes of temp into bytes at the cursor and advances it; size must not exceed
     * temp's length.
     */
    public void getNextBytes(int size) {
        for (int i=0; i<size; i++) this.bytes[i+index] = this.temp[i];
        index = index + size;
    }

    /**
     * Reads into the current temp array, which must hold at least size bytes.
     */
    public void getNextValue(int size) {
        for (int i=0; i<size; i++) this.temp[i] = this.bytes[i+index];
        index = index + size;
    }

    /**
     * Return the type of this ExposureEvent.
     * @return type of event
     */
    public int getType() {
        return EXPOSURE;
    }
}
