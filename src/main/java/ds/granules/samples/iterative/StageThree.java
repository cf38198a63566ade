/*
 * Sums the integer results arriving from the StageTwos and, whenever no further outputs are
 * awaited, resets the output tracker and writes the running total as a type 1 result, which the
 * deployer routes back to StageOne. A type 7 TERMINATE result only marks termination here. The
 * total is never reset, so each round adds to the sum of the earlier rounds.
 */
package ds.granules.samples.iterative;

import cgl.narada.event.NBEvent;

import ds.granules.dataset.DatasetException;
import ds.granules.dataset.StreamingAccess;
import ds.granules.exception.MarshallingException;
import ds.granules.operation.MapReduceBase;
import ds.granules.operation.MapReduceException;
import ds.granules.results.ResultPayload;
import ds.granules.results.Results;
import ds.granules.results.ResultsFactory;

import java.io.IOException;

/**
 * The StageThree job adds up the values received from the StageTwos and
 * writes the cummulative value once all outputs have been received.
 */
public class StageThree extends MapReduceBase {
	private ResultPayload resultPayload;
	private int cummulativeValue = 0;
	String workerType="Unknown ";
	
	public StageThree() {
		setDomain("Generic");
		setVersionInformation (200);
		setOperationIdentifier("Iterative-Stage-Three");
		resultPayload = ResultPayload.getInstance();
	}

	public void execute() {
		try {
			StreamingAccess mapReduceDataset = getMapReduceDataset();

			// Drains every event available at this call before returning.
			while (mapReduceDataset.isDataAvailable())  {
				NBEvent nbEvent = mapReduceDataset.getStreamingData();
				processResultsFromMap (nbEvent);
			}
						
		}  catch (DatasetException e)  {
			e.printStackTrace();
		}  catch (IOException e)  {
			System.out.println("Problems converting bytes to longs");
			e.printStackTrace();
		}  catch (MarshallingException e)  {
			System.out.println ("Problems Marshalling: " + e.getMessage());
			e.printStackTrace();
		}  catch (MapReduceException e)  {
			System.out.println ("Problems writing Results: " + e.getMessage());
			e.printStackTrace();
		}
	}

	private synchronized void processResultsFromMap (NBEvent nbEvent) throws IOException, MarshallingException, MapReduceException {
		String synopsis = (String)nbEvent.getContentSynopsis ();
		byte [] resultBytes = nbEvent.getContentPayload ();

		Results results = ResultsFactory.getInstance().getResults (resultBytes);
		byte [] resultPayloadBytes = results.getResultPayload ();
		ResultPayload resultPayload = ResultPayload.getInstance ();
		
		// Termination is checked before the type 1 test; a type 7 payload other than TERMINATE is
		// dropped without effect.
		if (results.getResultType() == 7)  {
			String receivedString = resultPayload.getString (resultPayloadBytes);
			
			if (receivedString.equals("TERMINATE"))  {
				setTeminationConditionReached ();
				System.out.println ("StageThree: Terminate command from one of the StageTwos processed");	
			}
			
			return;
		}
		
		if (results.getResultType () != 1)
		{
			System.out.println ("StageOne: Incorrect ResultType received");
			return;
		}

		int value = resultPayload.getInt (resultPayloadBytes);
		// Worked example: two StageTwos each send 950, giving 1900; next round StageOne sends
		// 1900, each StageTwo returns 1850, and the total becomes 1900 + 3700 = 5600.
		cummulativeValue += value;
		setReceivedOutputFrom (results.getInstanceIdentifier ());
		System.out.println("StageThree: Received results (" + value + ") on [" + synopsis + "] from MAP (" + results.getInstanceIdentifier () + "). Cummulative value = " + cummulativeValue);

		if (!isAwaitingOutputs ()) {
			// Resetting before writing lets the next round's arrivals be tracked from scratch.
			resetOutputTracker ();
			System.out.println("StageThree: Writing Cummulative value = " + cummulativeValue);
			writeResult (cummulativeValue, false);
		}
	}

	private void writeResult (int value, boolean processingComplete) throws MarshallingException, MapReduceException{
		boolean completeResult = true; //This is telling Granules to send the result now
		ResultPayload resultPayload = ResultPayload.getInstance ();
		byte [] resultPayloadBytes = resultPayload.getBytes (value);
		Results results = createResults (completeResult, processingComplete);
		results.setResultPayload (resultPayloadBytes);
		// Type 1 is the integer type that StageOne and StageTwo accept.
		results.setResultType (1);
		writeResults (results); //This is generic so we can pass any results object
	}
}
