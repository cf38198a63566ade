/*
 * Serves as the base of the event classes and holds the numeric type tag that every encoding
 * starts with. The tag indexes EventSize and selects the case in both switches, which use literal
 * numbers, so the constants, the array positions and the cases must stay aligned. marshalling
 * dispatches on the stored type to the matching subclass, while unmarshalling reads the tag from a
 * buffer and returns a new instance of that subclass.
 */
package ds.granules.naadsm.event;

import java.io.Serializable;

public class EventType implements Serializable{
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
	
	
	// Base buffer size in bytes for each event type, indexed by type id
	public static int EventSize[] = {12,13,4,26,12,16,16,16,28,24,40,16,12,12};

	
	/**
	 * Set by each subclass constructor; left at its default of 0 it reads as START_NEW_DAY.
	 */
	int type; 		
	
	public int getType() {return type;}
	
	/**
	 * No-op defaults; the shown subclasses replace both with copies between their own bytes, temp
	 * and index fields.
	 */
	void getNextBytes(int size){}
	public void getNextValue(int size){}
	
	
	/**
	 * The shown subclasses override this method, so this dispatch matters only for classes that do
	 * not. The cast must match the type field or a ClassCastException is thrown, and an unknown
	 * tag returns null.
	 */
	public byte[] marshalling() {

		switch(type){
			case 0:{
				StartNewDayEvent startNewDayEvent = (StartNewDayEvent)this;
				return startNewDayEvent.marshalling();
			}
			case 1:{
				EndOfDayEvent endOfDayEvent = (EndOfDayEvent)this;
				return endOfDayEvent.marshalling();
			}
			case 2:{
				EndOfSimulationEvent endOfSimulationEvent = (EndOfSimulationEvent)this;
				return endOfSimulationEvent.marshalling();
			}
			case 3:{
				ExposureEvent exposureEvent = (ExposureEvent)this;
				return exposureEvent.marshalling();
			}
			case 4:{
				PublicAnnouncementEvent publicAnnoucementEvent = (PublicAnnouncementEvent)this;
				return publicAnnoucementEvent.marshalling();
			}
			case 5:{
				QuarantineEvent quarantineEvent = (QuarantineEvent)this;
				return quarantineEvent.marshalling();
			}
			case 6:{
				DestructionEvent destructionEvent = (DestructionEvent)this;
				return destructionEvent.marshalling();
			}
			case 7:{
				SplitEvent splitEvent = (SplitEvent)this;
				return splitEvent.marshalling();
			}
			case 8:{
				TraceResult traceResult = (TraceResult)this;
				return traceResult.marshalling();
			}
			case 9:{
				RequestOfDestruction requestOfDestruction = (RequestOfDestruction)this;
				return requestOfDestruction.marshalling();
			}
			case 10:{
				AttemptToInfect attemptToInfect = (AttemptToInfect)this;
				return attemptToInfect.marshalling();
			}
			case 11:{
				RequestForZoneFocus requestForZoneFocus = (RequestForZoneFocus)this;
				return requestForZoneFocus.marshalling();
			}
			case 12:{
				Checkpoint checkpoint = (Checkpoint)this;
				return checkpoint.marshalling();
			}
			case 13:{
				Restore restore = (Restore)this;
				return restore.marshalling();
			}
		}
		return null;
		
	}

	/**
	 * Reads the first 4 bytes as a big-endian tag and hands the whole buffer, tag included, to a
	 * fresh instance; this object is not changed. An unknown tag returns null. A buffer under 4
	 * bytes or a failure inside a subclass decoder throws, since nothing here catches exceptions.
	 */
	public EventType unmarshalling(byte[] b) {
		int type;
		byte[] temp = new byte[4];
		temp[0] = b[0];
		temp[1] = b[1];
		temp[2] = b[2];
		temp[3] = b[3];
		
		type = EventTypeFactory.bytes2int(temp);
		EventType eventType = null;

		switch(type){
			case 0:{
				StartNewDayEvent startNewDayEvent = new StartNewDayEvent();
				eventType = startNewDayEvent.unmarshalling(b);
				break;
			}
			case 1:{
				EndOfDayEvent endOfDayEvent = new EndOfDayEvent();
				eventType =  endOfDayEvent.unmarshalling(b);
				break;
			}
			case 2:{
				EndOfSimulationEvent endOfSimulationEvent = new EndOfSimulationEvent();
				eventType =  endOfSimulationEvent.unmarshalling(b);
				break;
			}
			case 3:{
				ExposureEvent exposureEvent = new ExposureEvent();
				eventType =  exposureEvent.unmarshalling(b);
				break;
			}
			case 4:{
				PublicAnnouncementEvent publicAnnoucementEvent = new PublicAnnouncementEvent();
				eventType =  publicAnnoucementEvent.unmarshalling(b);
				break;
			}
			case 5:{
				QuarantineEvent quarantineEvent = new QuarantineEvent();
				eventType = quarantineEvent.unmarshalling(b);
				break;
			}
			case 6:{
				DestructionEvent destructionEvent = new DestructionEvent();
				eventType = destructionEvent.unmarshalling(b);
				break;
			}
			case 7:{
				SplitEvent splitEvent = new SplitEvent();
				eventType = splitEvent.unmarshalling(b);
				break;
			}
			case 8:{
				TraceResult traceResult = new TraceResult();
				eventType = traceResult.unmarshalling(b);
				break;
			}
			case 9:{
				RequestOfDestruction requestOfDestruction = new RequestOfDestruction();
				eventType = requestOfDestruction.unmarshalling(b);
				break;
			}
			case 10:{
				AttemptToInfect attemptToInfect = new AttemptToInfect();
				eventType = attemptToInfect.unmarshalling(b);
				break;
			}
			case 11:{
				RequestForZoneFocus requestForZoneFocus = new RequestForZoneFocus();
				eventType = requestForZoneFocus.unmarshalling(b);
				break;
			}
			case 12:{
				Checkpoint checkpoint = new Checkpoint();
				eventType = checkpoint.unmarshalling(b);
				break;
			}
			case 13:{
				Restore restore = new Restore();
				eventType = restore.unmarshalling(b);
				break;
			}
		}

		return eventType;
	}
}
