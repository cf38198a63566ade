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
 * The StageOne job is the one controlling the iterations.
 * <br/><br/>
 * The stage one first writes the initialValueToBeWritten of 1000. Every time all the expected outputs
 * have been received it writes the received value again, until that value reaches 1 million, at
 * which point it sends a termination command instead.
 */
public class StageOne extends MapReduceBase {
	private ResultPayload resultPayload;  
	private int initialValueToBeWritten = 1000;
	private int cummulativeValue = 0;
	private int terminationValue = 1000000;
	private boolean initialized = false;
	private int iteration = 0;
	
	public StageOne ()  {
		setDomain("Generic");
		setVersionInformation (200);
		setOperationIdentifier ("Iterative-Stage-One");
		resultPayload = ResultPayload.getInstance();
	}

	/**
	 * The first call sends the seed value and switches to data-driven execution. Later calls only
	 * drain the incoming stream.
	 */
	public void execute ()  {
		try {
			if (!initialized)  {
				writeResult (initialValueToBeWritten, false);
				initialized = true;
				changeToExecuteWhenDataAvailable ();
				return;
			}  
				
			StreamingAccess mapReduceDataset = getMapReduceDataset ();

			while (mapReduceDataset.isDataAvailable ())  {
				NBEvent nbEvent = mapReduceDataset.getStreamingData ();
				processResultsFromMap (nbEvent);
			}
						
		}  catch (DatasetException e)  {
			e.printStackTrace ();
		}  catch (IOException e)  {
			System.out.println ("Problems converting bytes to longs");
			e.printStackTrace ();
		}  catch (MarshallingException e)  {
			System.out.println ("Problems Marshalling: " + e.getMessage ());
			e.printStackTrace ();
		}  catch (MapReduceException e)  {
			System.out.println ("Problems writing Results: " + e.getMessage ());
			e.printStackTrace ();
		}
	}

	/**
	 * Type 1 marks an int payload. Every stage filters on this number, so it must match across all
	 * three.
	 */
	private void writeResult (int value, boolean processingComplete) throws MarshallingException, MapReduceException {
		boolean completeResult = true; //This is telling Granules to send the result now
		ResultPayload resultPayload = ResultPayload.getInstance ();
		byte [] resultPayloadBytes = resultPayload.getBytes (value);
		Results results = createResults (completeResult, processingComplete);
		results.setResultPayload (resultPayloadBytes);
		results.setResultType (1);
		writeResults (results); //This is generic so we can pass any results object
	}

	private void writeTermination (boolean processingComplete) throws MarshallingException, MapReduceException {
		boolean completeResult = true; //This is telling Granules to send the result now
		String terminateString = "TERMINATE";
		ResultPayload resultPayload = ResultPayload.getInstance ();
		byte [] resultPayloadBytes = resultPayload.getBytes (terminateString);
		Results results = createResults (completeResult, processingComplete);
		results.setResultPayload (resultPayloadBytes);
		// Type 7 marks the TERMINATE string, which StageTwo and StageThree check for.
		results.setResultType (7);
		writeResults (results); //This is generic so we can pass any results object
	}

	/**
	 * This replaces cummulativeValue instead of adding to it, because StageThree already sends a
	 * running sum. Results of any type other than 1 are dropped without being marked as received,
	 * so they never complete a round.
	 */
	private synchronized void processResultsFromMap (NBEvent nbEvent) throws IOException, MarshallingException, MapReduceException {
		String synopsis = (String)nbEvent.getContentSynopsis ();
		byte [] resultBytes = nbEvent.getContentPayload ();

		Results results = ResultsFactory.getInstance().getResults (resultBytes);
		byte [] resultPayloadBytes = results.getResultPayload ();
		ResultPayload resultPayload = ResultPayload.getInstance ();
		if (results.getResultType () != 1)
		{
			
			System.out.println ("StageOne: Incorrect ResultType received");
			return;
		}

		int value = resultPayload.getInt (resultPayloadBytes);
		cummulativeValue = value;
		setReceivedOutputFrom (results.getInstanceIdentifier ());
		System.out.println ("StageOne: Received result (" + cummulativeValue + ") on [" + synopsis + "] from MAP (" + results.getInstanceIdentifier () + ")");

		// The tracker is reset once all expected inputs have arrived, so the next round counts
		// afresh.
		if (!isAwaitingOutputs ()) {
			resetOutputTracker ();
			iteration++;
			// Exactly one branch runs. At or above 1000000 it sends TERMINATE with
			// processingComplete set to true and stops feeding values. Below that, the value goes
			// round again. For example, with 2 StageTwos, 1000 comes back as 1900, then 5600.
			if (cummulativeValue >= terminationValue)  {
				System.out.println ("StageOne: Termination condition with the  cummulativeValue=" + cummulativeValue + " > " + terminationValue + " reached at iteration (" + iteration + ")");
				setTeminationConditionReached ();
				writeTermination (true);
			}
			if (cummulativeValue < terminationValue) {
				writeResult (cummulativeValue, false);
			}
		}
	}	
}
