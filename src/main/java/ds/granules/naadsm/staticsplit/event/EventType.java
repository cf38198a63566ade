/*
 * Defines the base class for simulation events that convert themselves to fixed-length byte arrays
 * and back. Each kind has an integer code that also indexes EventSize, its encoded length, and
 * every encoded array starts with that code as a 4-byte big-endian int followed by the kind's
 * fields. marshalling and unmarshalling switch on the code to reach the matching subclass.
 * Subclasses override getNextBytes and getNextValue to move data through their own buffer with a
 * cursor.
 */
package ds.granules.naadsm.staticsplit.event;

import java.io.Serializable;

public class EventType implements Serializable
{
   /**
    * Codes run 0 to 11 without gaps and double as EventSize indexes; the switches below test the
    * same numbers as literals.
    */
   public static int START_NEW_DAY 	    		= 0;
   public static int END_OF_DAY 	    			= 1;	
   public static int END_OF_SIMULATION				= 2;
   public static int EXPOSURE 		    			= 3;
   public static int PUBLIC_ANNOUNCEMENT 			= 4;
   public static int QUARANTINE 		    		= 5;
   public static int DESTRUCTION 	    			= 6;
   public static int SPLIT 			    			= 7;
   public static int TRACE_RESULT 				 	= 8;
   public static int REQUEST_OF_DESTRUCTION 		= 9;
   public static int ATTEMPT_TO_INFECT 				= 10;
   public static int REQUEST_FOR_ZONE_FOCUS 		= 11;
   
   /**
    * Bytes per encoded event are 4 for the code plus the subclass fields, e.g. EXPOSURE is 4 + 5*4
    * ints + 2 flag bytes = 26. Subclass buffers are sized from this table, so a new field needs
    * its entry raised.
    */
   public static int[] EventSize = {12, 13, 4, 26, 12, 16, 16, 16, 28, 24, 40, 16};
   
   int type;
   
   public int getType()
   {
	   return type;
   }
   
   void getNextBytes(int size)
   {
	   
   }
   
   public byte[] marshalling()
   {
		//Dispatch to the concrete event type's marshalling
		switch( type )
		{
		case 0:
			StartNewDayEvent startNewDayEvent = ( StartNewDayEvent ) this;
			return startNewDayEvent.marshalling();  // final result-- byte array
		case 1:
			EndOfDayEvent endOfDayEvent = ( EndOfDayEvent ) this;
			return endOfDayEvent.marshalling();
		case 2:
			EndOfSimulationEvent endOfSimulationEvent = ( EndOfSimulationEvent ) this;
			return endOfSimulationEvent.marshalling();
		case 3:
			ExposureEvent exposureEvent = ( ExposureEvent ) this;
			return exposureEvent.marshalling();
		case 4:
			PublicAnnouncementEvent publicAnnoucementEvent = ( PublicAnnouncementEvent ) this;
			return publicAnnoucementEvent.marshalling();
		case 5:
			QuarantineEvent quarantineEvent = ( QuarantineEvent ) this;
			return quarantineEvent.marshalling();
		case 6:
			DestructionEvent destructionEvent = ( DestructionEvent ) this;
			return destructionEvent.marshalling();
		case 7:
			SplitEvent splitEvent = ( SplitEvent ) this;
			return splitEvent.marshalling();
		case 8:
			TraceResult traceResult = ( TraceResult ) this;
			return traceResult.marshalling();
		case 9:
			RequestOfDestruction requestOfDestruction = ( RequestOfDestruction ) this;
			return requestOfDestruction.marshalling();
		case 10:
			AttemptToInfect attemptToInfect = ( AttemptToInfect ) this;
			return attemptToInfect.marshalling();
		case 11:
			RequestForZoneFocus requestForZoneFocus = ( RequestForZoneFocus ) this;
			return requestForZoneFocus.marshalling();
		}
		// Only reached for codes outside 0 to 11.
		return null;
	}

	/**
	 * Ignores this instance's state: it decodes the code, lets a new subclass instance parse the
	 * whole array, and returns that instance. Unknown codes give null; nothing is caught here, so
	 * an array shorter than four bytes throws.
	 */
	public EventType unmarshalling(byte[] bytes)
	{
		//The first four bytes hold the event type
		EventType eventType = null;
		byte[] temp = new byte[4];
		temp[0] = bytes[0];
		temp[1] = bytes[1];
		temp[2] = bytes[2];
		temp[3] = bytes[3];
		
		// e.g. {0,0,0,3} gives 3, which selects ExposureEvent.
		int type = EventTypeFactory.bytes2int(temp);
		switch( type )
		{
		case 0:
			StartNewDayEvent startNewDayEvent = new StartNewDayEvent();
			eventType = startNewDayEvent.unmarshalling(bytes);  // final result event -- object!!!
			break;
		case 1:
			EndOfDayEvent endOfDayEvent = new EndOfDayEvent();
			eventType = endOfDayEvent.unmarshalling(bytes);
			break;
		case 2:
			EndOfSimulationEvent endOfSimulationEvent = new EndOfSimulationEvent();
			eventType = endOfSimulationEvent.unmarshalling(bytes);
			break;
		case 3:
			ExposureEvent exposureEvent = new ExposureEvent();
			eventType = exposureEvent.unmarshalling(bytes);
			break;
		case 4:
			PublicAnnouncementEvent publicAnnoucementEvent = new PublicAnnouncementEvent();
			eventType = publicAnnoucementEvent.unmarshalling(bytes);
			break;
		case 5:
			QuarantineEvent quarantineEvent = new QuarantineEvent();
			eventType = quarantineEvent.unmarshalling(bytes);
			break;
		case 6:
			DestructionEvent destructionEvent = new DestructionEvent();
			eventType = destructionEvent.unmarshalling(bytes);
			break;
		case 7:
			SplitEvent splitEvent = new SplitEvent();
			eventType = splitEvent.unmarshalling(bytes);
			break;
		case 8:
			TraceResult traceResult = new TraceResult();
			eventType = traceResult.unmarshalling(bytes);
			break;
		case 9:
			RequestOfDestruction requestOfDestruction = new RequestOfDestruction();
			eventType = requestOfDestruction.unmarshalling(bytes);
			break;
		case 10:
			AttemptToInfect attemptToInfect = new AttemptToInfect();
			eventType = attemptToInfect.unmarshalling(bytes);
			break;
		case 11:
			RequestForZoneFocus requestForZoneFocus = new RequestForZoneFocus();
			eventType = requestForZoneFocus.unmarshalling(bytes);
			break;
		}
		return eventType;
	}

	/**
	 * Empty hook; subclasses override it to copy size bytes from their buffer into temp.
	 */
	public void getNextValue(int size)
	{
		
	}
}
