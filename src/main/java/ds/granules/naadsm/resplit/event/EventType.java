/*
 * Defines the base of the event wire format: every record starts with a 4-byte type code, and the
 * static tables give each code a fixed serialized size. unmarshalling reads that leading code and
 * hands the whole array to a fresh instance of the matching subclass. marshalling, when inherited,
 * casts this to the class named by type and calls its version. Subclasses set type in their
 * constructors and use EventSize to size their buffers, so a new event needs a new code, a size
 * entry at the same position and a case in both switches.
 */
package ds.granules.naadsm.resplit.event;

import java.io.Serializable;

public class EventType implements Serializable{

	/**
	 * These codes are the wire type values and the indices into EventSize. Each subclass's getType
	 * returns its code by name, and the switch cases below must stay in step with them.
	 */
	public static int START_NEW_DAY 				= 0;
	public static int END_OF_DAY 					= 1;
	public static int END_OF_SIMULATION 			= 2;
	public static int EXPOSURE 						= 3;
	public static int PUBLIC_ANNOUNCEMENT 			= 4;
	public static int QUARANTINE 					= 5;
	public static int DESTRUCTION 					= 6;
	public static int SPLIT 						= 7;
	public static int TRACE_RESULT 					= 8;
	public static int REQUEST_OF_DESTRUCTION 		= 9;
	public static int ATTEMPT_TO_INFECT 			= 10;
	public static int REQUEST_FOR_ZONE_FOCUS		= 11;
	public static int CHECKPOINT 					= 12;
	public static int RESTORE 						= 13;
	public static int REQUEST_FOR_FT_CHECKPOINT 	= 14;
	public static int OUTPUT_VARIABLE_VALUE 		= 15;
	public static int REQUEST_FOR_VACCINATION 		= 16;
	public static int VACCINATION_CANCELED 			= 17;
	public static int VACCINATION 					= 18;
	public static int SPLIT_BY_DENSITY 				= 19;
	public static int DETECTION 					= 20;
	public static int MULTI_SPLIT_BY_DENSITY 		= 21;
	/**
	 * The highest code, 22, is also the last index into EventSize, which therefore needs 23
	 * entries.
	 */
	public static int MULTI_RESTORE 				= 22;

	// serialized size in bytes of each event type, indexed by type
	public static int[] EventSize = {12, 13, 9, 26, 12, 16, 16, 16, 28, 24, 40, 16, 12, 13, 10, 21, 29, 20, 16, 16, 24, 16, 21};
	
	/**
	 * Holds one of the codes above: subclass constructors set it, and getType and the marshalling
	 * switch read it. A plain EventType keeps the default 0.
	 */
	int type;
	
	public int getType(){
		return type;
	}
	
	/**
	 * Dispatches on type to the subclass's marshalling. Every subclass overrides this
	 * method, so the cast only runs when a subclass inherits this version; a type that does not
	 * match the runtime class throws ClassCastException.
	 */
	public byte[] marshalling(){	
		// With type 20, for example, the cast succeeds only if the runtime class is Detection or a
		// subclass of it.
		switch (type){
			case 0 : {StartNewDayEvent startNewDayEvent = (StartNewDayEvent)this; return startNewDayEvent.marshalling();}
			case 1 : {EndOfDayEvent endOfDayEvent = (EndOfDayEvent)this; return endOfDayEvent.marshalling();}
			case 2 : {EndOfSimulationEvent endOfSimulationEvent = (EndOfSimulationEvent)this; return endOfSimulationEvent.marshalling();}
			case 3 : {ExposureEvent exposureEvent = (ExposureEvent)this; return exposureEvent.marshalling();}
			case 4 : {PublicAnnouncementEvent publicAnnoucementEvent = (PublicAnnouncementEvent)this; return publicAnnoucementEvent.marshalling();}	
			case 5 : {QuarantineEvent quarantineEvent = (QuarantineEvent)this; return quarantineEvent.marshalling();}	
			case 6 : {DestructionEvent destructionEvent = (DestructionEvent)this; return destructionEvent.marshalling();}
			case 7 : {SplitEvent splitEvent = (SplitEvent)this; return splitEvent.marshalling();}	
			case 8 : {TraceResult traceResult = (TraceResult)this; return traceResult.marshalling();}	
			case 9 : {RequestOfDestruction requestOfDestruction = (RequestOfDestruction)this; return requestOfDestruction.marshalling();}	
			case 10 : {AttemptToInfect attemptToInfect = (AttemptToInfect)this; return attemptToInfect.marshalling();}
			case 11 : {RequestForZoneFocus requestForZoneFocus = (RequestForZoneFocus)this; return requestForZoneFocus.marshalling();}
			case 12 : {Checkpoint checkpoint = (Checkpoint)this; return checkpoint.marshalling();}
			case 13 : {Restore restore = (Restore)this; return restore.marshalling();}
			case 14 : {RequestForFTCheckpoint requestForFTCheckpoint = (RequestForFTCheckpoint)this; return requestForFTCheckpoint.marshalling();}
			case 15 : {OutputVariableValue outputVariableValue = (OutputVariableValue)this; return outputVariableValue.marshalling();}
			case 16 : {RequestForVaccination requestForVaccination = (RequestForVaccination)this; return requestForVaccination.marshalling();}
			case 17 : {VaccinationCanceled vaccinationCanceled = (VaccinationCanceled)this; return vaccinationCanceled.marshalling();}
			case 18 : {Vaccination vaccination = (Vaccination)this; return vaccination.marshalling();}
			case 19 : {SplitByDensity splitByDensity = (SplitByDensity)this; return splitByDensity.marshalling();}
			case 20 : {Detection detection = (Detection)this; return detection.marshalling();}
			case 21 : {MultiSplitByDensity multiSplitByDensity = (MultiSplitByDensity)this; return multiSplitByDensity.marshalling();}
			case 22 : {MultiRestore multiRestore = (MultiRestore)this; return multiRestore.marshalling();}
			// Codes outside 0–22 return null rather than throwing, so the caller gets no bytes for
			// an unknown type.
			default : return null;
		}
	}
	
	/**
	 * The receiver's own fields are not read, so any instance, even a plain EventType, can decode
	 * any record. The shown subclasses override this method, so this switch is reached through a
	 * plain EventType or a subclass that inherits it.
	 */
	public EventType unmarshalling(byte[] bytes){
		EventType eventType = null;
		// bytes2int is given a separate array holding just the 4-byte type code; an input shorter
		// than 4 bytes throws ArrayIndexOutOfBoundsException at these reads, before any dispatch.
		byte[] temp = new byte[4];
		temp[0] = bytes[0];
		temp[1] = bytes[1];
		temp[2] = bytes[2];
		temp[3] = bytes[3];
		int type = EventTypeFactory.bytes2int(temp);
		
		// Each case builds a new instance, whose constructor sets its own type and buffer, and
		// lets it parse the full array including the leading code. A code with no case leaves
		// eventType null, and that null is returned.
		switch (type){
			case 0 : {
				StartNewDayEvent startNewDayEvent = new StartNewDayEvent(); 
				eventType = startNewDayEvent.unmarshalling(bytes); 
				break;}
			case 1 : {
				EndOfDayEvent endOfDayEvent = new EndOfDayEvent();
				eventType = endOfDayEvent.unmarshalling(bytes);
				break;}
			case 2 : {
				EndOfSimulationEvent endOfSimulationEvent = new EndOfSimulationEvent();
				eventType = endOfSimulationEvent.unmarshalling(bytes);
				break;}
			case 3 : {
				ExposureEvent exposureEvent = new ExposureEvent();
				eventType = exposureEvent.unmarshalling(bytes);
				break;}
			case 4 : {
				PublicAnnouncementEvent publicAnnoucementEvent = new PublicAnnouncementEvent();
				eventType = publicAnnoucementEvent.unmarshalling(bytes);
				break;}	
			case 5 : {
				QuarantineEvent quarantineEvent = new QuarantineEvent();
				eventType = quarantineEvent.unmarshalling(bytes);
				break;}
			case 6 : {
				DestructionEvent destructionEvent = new DestructionEvent();
				eventType = destructionEvent.unmarshalling(bytes);
				break;}
			case 7 : {
				SplitEvent splitEvent = new SplitEvent();
				eventType = splitEvent.unmarshalling(bytes);
				break;}
			case 8 : {
				TraceResult traceResult = new TraceResult();
				eventType = traceResult.unmarshalling(bytes);
				break;}
			case 9 : {
				RequestOfDestruction requestOfDestruction = new RequestOfDestruction();
				eventType = requestOfDestruction.unmarshalling(bytes);
				break;}
			case 10 : {
				AttemptToInfect attemptToInfect = new AttemptToInfect();
				eventType = attemptToInfect.unmarshalling(bytes);
				break;}
			case 11 : {
				RequestForZoneFocus requestForZoneFocus = new RequestForZoneFocus();
				eventType = requestForZoneFocus.unmarshalling(bytes);
				break;}
			case 12 : {
				Checkpoint checkpoint = new Checkpoint();
				eventType = checkpoint.unmarshalling(bytes);
				break;}
			case 13 : {
				Restore restore = new Restore();
				eventType = restore.unmarshalling(bytes);
				break;}
			case 14 : {
				RequestForFTCheckpoint requestForFTCheckpoint = new RequestForFTCheckpoint();
				eventType = requestForFTCheckpoint.unmarshalling(bytes);
				break;}
			case 15 : {
				OutputVariableValue outputVariableValue = new OutputVariableValue();
				eventType = outputVariableValue.unmarshalling(bytes);
				break;}
			case 16 : {
				RequestForVaccination requestForVaccination = new RequestForVaccination();
				eventType = requestForVaccination.unmarshalling(bytes);
				break;}
			case 17 : {
				VaccinationCanceled vaccinationCanceled = new VaccinationCanceled();
				eventType = vaccinationCanceled.unmarshalling(bytes);
				break;}
			case 18 : {
				Vaccination vaccination = new Vaccination();
				eventType = vaccination.unmarshalling(bytes);
				break;}
			case 19 : {
				SplitByDensity splitByDensity = new SplitByDensity();
				eventType = splitByDensity.unmarshalling(bytes);
				break;}
			case 20 : {
				Detection detection = new Detection();
				eventType = detection.unmarshalling(bytes);
				break;}
			case 21 : {
				MultiSplitByDensity multiSplitByDensity = new MultiSplitByDensity();
				eventType = multiSplitByDensity.unmarshalling(bytes);
				break;}
			case 22 : {
				MultiRestore multiRestore = new MultiRestore();
				eventType = multiRestore.unmarshalling(bytes);
				break;}
		}
		
		return eventType;
	}
	 
	/**
	 * These are no-ops in the base; each shown subclass declares its own cursor-based version over
	 * its own bytes, temp and index fields.
	 */
	public void getNextValue(int size){
		
	}
	
	void getNextBytes(int size){
		
	}
}
