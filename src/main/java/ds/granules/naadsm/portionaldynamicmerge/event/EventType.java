/*
 * Defines the numeric ids of the 21 event kinds, the base byte size of each kind's encoded form,
 * and two dispatchers keyed on that id. Every encoded event starts with its id as a 4-byte
 * big-endian int written by EventTypeFactory.int2bytes. marshalling picks the subclass that
 * matches the object's type field. unmarshalling reads the leading id and builds a fresh instance
 * of the matching subclass. Each shown subclass keeps its own byte buffer, 4-byte scratch array
 * and cursor, and moves data through them with its getNextBytes and getNextValue overrides.
 */
package ds.granules.naadsm.portionaldynamicmerge.event;

import java.io.Serializable;

public class EventType implements Serializable {

	//The event type number constants
	
	public static int START_NEW_DAY = 0;
	public static int END_OF_DAY = 1;
	public static int END_OF_SIMULATION = 2;
	public static int EXPOSURE = 3;
	public static int PUBLIC_ANNOUNCEMENT = 4;
	public static int QUARANTINE = 5;
	public static int DESTRUCTION = 6;
	public static int SPLIT = 7;
	public static int TRACE_RESULT = 8;
	public static int REQUEST_OF_DESTRUCTION = 9;
	public static int ATTEMPT_TO_INFECT = 10;
	public static int REQUEST_FOR_ZONE_FOCUS = 11;
	public static int CHECKPOINT = 12;
	public static int RESTORE = 13;
	public static int REQUEST_FOR_FT_CHECKPOINT = 14;
	public static int OUTPUT_VARIABLE_VALUE = 15;
	public static int REQUEST_FOR_VACCINATION = 16;
	public static int VACCINATION_CANCELED = 17;
	public static int VACCINATION = 18;
	public static int SPLIT_BY_DENSITY = 19;
	public static int DETECTION = 20;
	
	//the int array of the size of all possible events. It is always 4 bytes larger than the actual event size to represent the class type (int)
	public static int[] EventSize = {12, 13, 9, 26, 12, 16, 16, 16, 28, 24, 40, 16, 12, 13, 10, 21, 29, 20, 16, 16, 24};
	
	/**
	 * Each subclass constructor sets this to its own id, and the switch in marshalling reads it.
	 */
	int type;
	/**
	 * The shown subclasses override this to return their constant directly.
	 */
	public int getType() {
		return type;
	}
	/**
	 * Left empty here; the subclasses override it to copy temp into bytes at their write
	 * cursor.
	 */
	void getNextBytes(int size) {
		
	}
	
	/**
	 * Left empty here; the subclasses override it to copy bytes at their read cursor into
	 * temp.
	 */
	public void getNextValue(int size) {
		
	}
	
	/**
	 * Casts this to the subclass named by type and returns that subclass's encoded buffer. A type
	 * outside 0..20 returns null.
	 */
	public byte[] marshalling() {
		switch (type) {
		case 0:
			StartNewDayEvent startNewDayEvent = (StartNewDayEvent) this;
			return startNewDayEvent.marshalling();
		case 1:
			EndOfDayEvent endOfDayEvent = (EndOfDayEvent) this;
			return endOfDayEvent.marshalling();
		case 2:
			EndOfSimulationEvent endOfSimulationEvent = (EndOfSimulationEvent) this;
			return endOfSimulationEvent.marshalling();
		case 3:
			ExposureEvent exposureEvent = (ExposureEvent) this;
			return exposureEvent.marshalling();
		case 4:
			PublicAnnouncementEvent publicAnnoucementEvent = (PublicAnnouncementEvent) this;
			return publicAnnoucementEvent.marshalling();
		case 5:
			QuarantineEvent quarantineEvent = (QuarantineEvent) this;
			return quarantineEvent.marshalling();
		case 6:
			DestructionEvent destructionEvent = (DestructionEvent) this;
			return destructionEvent.marshalling();
		case 7:
			SplitEvent splitEvent = (SplitEvent) this;
			return splitEvent.marshalling();
		case 8:
			TraceResult traceResult = (TraceResult) this;
			return traceResult.marshalling();
		case 9:
			RequestOfDestruction requestOfDestruction = (RequestOfDestruction) this;
			return requestOfDestruction.marshalling();
		case 10:
			AttemptToInfect attemptToInfect = (AttemptToInfect) this;
			return attemptToInfect.marshalling();
		case 11:
			RequestForZoneFocus requestForZoneFocus = (RequestForZoneFocus) this;
			return requestForZoneFocus.marshalling();
		case 12:
			Checkpoint checkpoint = (Checkpoint) this;
			return checkpoint.marshalling();
		case 13:
			Restore restore = (Restore) this;
			return restore.marshalling();
		case 14:
			RequestForFTCheckpoint requestForFTCheckpoint = (RequestForFTCheckpoint) this;
			return requestForFTCheckpoint.marshalling();
		case 15:
			OutputVariableValue outputVariableValue = (OutputVariableValue) this;
			return outputVariableValue.marshalling();
		case 16:
			RequestForVaccination requestForVaccination = (RequestForVaccination) this;
			return requestForVaccination.marshalling();
		case 17:
			VaccinationCanceled vaccinationCanceled = (VaccinationCanceled) this;
			return vaccinationCanceled.marshalling();
		case 18:
			Vaccination vaccination = (Vaccination) this;
			return vaccination.marshalling();
		case 19:
			SplitByDensity splitByDensity = (SplitByDensity) this;
			return splitByDensity.marshalling();
		case 20:
			Detection detection = (Detection) this;
			return detection.marshalling();
		}
		
		return null;
	}

    /**
     * Returns a new, filled instance of the subclass named by the first four bytes, and leaves the
     * object it is called on unchanged. An unknown id gives null. Input shorter than four bytes
     * throws ArrayIndexOutOfBoundsException here, whereas EventTypeFactory.createEventType catches
     * it.
     */
    public EventType unmarshalling(byte[] bytes){
    	
    	EventType event = null;
    	
        // Only the id prefix is copied out. Each subclass's unmarshalling skips these four bytes
        // by starting its cursor at 4.
        byte[] temp = new byte[4];
        
        temp[0] = bytes[0];
        temp[1] = bytes[1];
        temp[2] = bytes[2];
        temp[3] = bytes[3];
        
        // A prefix of {0, 0, 0, 3} decodes to 3, which selects ExposureEvent.
        int type = EventTypeFactory.bytes2int(temp);
        
    	// The case labels mirror the id constants. A new event kind needs a case here, in
    	// marshalling and in EventTypeFactory.createEventType.
    	switch (type) {
    	case 0:
    		StartNewDayEvent startNewDayEvent = new StartNewDayEvent();
    		event = startNewDayEvent.unmarshalling(bytes);
    		break;
		case 1:
    		EndOfDayEvent endOfDayEvent = new EndOfDayEvent();
    		event = endOfDayEvent.unmarshalling(bytes);
    		break;
		case 2:
    		EndOfSimulationEvent endOfSimulationEvent = new EndOfSimulationEvent();
    		event = endOfSimulationEvent.unmarshalling(bytes);
    		break;
		case 3:
    		ExposureEvent exposureEvent = new ExposureEvent();
    		event = exposureEvent.unmarshalling(bytes);
    		break;
		case 4:
    		PublicAnnouncementEvent publicAnnoucementEvent = new PublicAnnouncementEvent();
    		event = publicAnnoucementEvent.unmarshalling(bytes);
    		break;
		case 5:
    		QuarantineEvent quarantineEvent = new QuarantineEvent();
    		event = quarantineEvent.unmarshalling(bytes);
    		break;
		case 6:
    		DestructionEvent destructionEvent = new DestructionEvent();
    		event = destructionEvent.unmarshalling(bytes);
    		break;
		case 7:
    		SplitEvent splitEvent = new SplitEvent();
    		event = splitEvent.unmarshalling(bytes);
    		break;
		case 8:
    		TraceResult traceResult = new TraceResult();
    		event = traceResult.unmarshalling(bytes);
    		break;
		case 9:
    		RequestOfDestruction requestOfDestruction = new RequestOfDestruction();
    		event = requestOfDestruction.unmarshalling(bytes);
    		break;
		case 10:
    		AttemptToInfect attemptToInfect = new AttemptToInfect();
    		event = attemptToInfect.unmarshalling(bytes);
    		break;
		case 11:
    		RequestForZoneFocus requestForZoneFocus = new RequestForZoneFocus();
    		event = requestForZoneFocus.unmarshalling(bytes);
    		break;
		case 12:
    		Checkpoint checkpoint = new Checkpoint();
    		event = checkpoint.unmarshalling(bytes);
    		break;
		case 13:
    		Restore restore = new Restore();
    		event = restore.unmarshalling(bytes);
    		break;
		case 14:
    		RequestForFTCheckpoint requestForFTCheckpoint = new RequestForFTCheckpoint();
    		event = requestForFTCheckpoint.unmarshalling(bytes);
    		break;
		case 15:
    		OutputVariableValue outputVariableValue = new OutputVariableValue();
    		event = outputVariableValue.unmarshalling(bytes);
    		break;
		case 16:
    		RequestForVaccination requestForVaccination = new RequestForVaccination();
    		event = requestForVaccination.unmarshalling(bytes);
    		break;
		case 17:
    		VaccinationCanceled vaccinationCanceled = new VaccinationCanceled();
    		event = vaccinationCanceled.unmarshalling(bytes);
    		break;
		case 18:
    		Vaccination vaccination = new Vaccination();
    		event = vaccination.unmarshalling(bytes);
    		break;
		case 19:
    		SplitByDensity splitByDensity = new SplitByDensity();
    		event = splitByDensity.unmarshalling(bytes);
    		break;
		case 20:
    		Detection detection = new Detection();
    		event = detection.unmarshalling(bytes);
    		break;
    	}

        return event;
	}
}
