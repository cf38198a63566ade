/*
 * Collects simulation output variables from the streaming dataset "COLLECTOR_DATA" and appends
 * them as per-day rows to Output.csv. Each "Async/OutputVariables" event adds one value to a map
 * keyed by variable name. Each "Sync/DownStream" event closes the current day: if values were
 * recorded, a header line and a value line are appended, and the map is cleared. The day counter
 * advances on every close, and both the map and the counter persist across execute calls.
 */
package ds.granules.naadsm;

import cgl.narada.event.NBEvent;

import ds.granules.dataset.Dataset;
import ds.granules.dataset.DatasetCollection;
import ds.granules.dataset.DatasetException;
import ds.granules.dataset.StreamingAccess;
import ds.granules.exception.MarshallingException;
import ds.granules.naadsm.resplit.event.OutputVariableValue;
import ds.granules.operation.MapReduceBase;
import ds.granules.operation.ProcessingException;
import ds.granules.results.Results;
import ds.granules.results.ResultsFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;

public class OutputVariableCollector extends MapReduceBase {
    String outputFileName;

    /**
     * Lookup from a variable code to a name, used when an event carries no explicit name; codes
     * must lie in 0 to 15, and code 0 maps to the empty string.
     */
    static String[] variableNames = { "", "mngnUAll", "mngArea",
			 	      "adqnUAll", "adqDistAvg", "latPeriodAvg", "detnUAll",
					  "trnUAll", "desnUAll", "deswUAll",
					  "adqnUDir", "adqnUInd", "adqnUAir", "vacnUAll",
					  "vacwUAll", "zoneArea" };

    /**
     * Running total for each variable name within the current day; cleared after each day is
     * written.
     */
    HashMap<String, Double> map;

	int dayNumber;

    public OutputVariableCollector() {
	setDomain("Generic");
	setVersionInformation(200);
	setOperationIdentifier("ABCDEFGHIJKLMN");
	map = new HashMap<String, Double>();
	dayNumber = 1;
    }

    public void execute() throws ProcessingException {
	StreamingAccess access = null;
	String datasetIdentifier = "COLLECTOR_DATA";
	DatasetCollection datasetCollection = getDatasetCollection();

	try {
	    Dataset dataset = datasetCollection.getDataset(datasetIdentifier);

	    if (dataset == null) {
		return;
	    } else if (dataset.getDatasetType() != Dataset.STREAMING) {
		return;
	    }

	    access = (StreamingAccess) dataset;

	    if (access != null) {
		// Reading stops when no data remains or a null event arrives; any partial day stays in the
		// map for the next call.
		while (dataset.isDataAvailable()) {
		    NBEvent nbEvent = access.getStreamingData();

		    if (nbEvent == null) {
			// Dataset has run out of data.
			return;
		    }

			  if (nbEvent.getContentSynopsis().equals("Async/OutputVariables")) {
			      outputVariableRecord(nbEvent);

			  }
		    else if (nbEvent.getContentSynopsis().equals("Sync/DownStream")) {
				if(!map.isEmpty())// if output was recorded for this day
				{
					// Relative path, so the file lands in the process working directory; the
					// writer opens it in append mode and adds to it on each day.
					File file = new File("Output.csv");
					FileWriter writer = new FileWriter(file, true);

					writer.write("day");
					// The keys are taken once and reused for both lines, so each value sits under
					// its own header. Example: map {a=2.0, b=5.0} on day 3 appends "day,a,b" and
					// "3,2.0,5.0", in the map's iteration order. The header repeats on every day
					// because that order is not fixed.
					Object[] names = map.keySet().toArray();
					for(int i=0;i<names.length;i++)
						writer.write(","+names[i]);

					writer.write("\n"+dayNumber);

					for(int i=0;i<names.length;i++)
					{
						writer.write(","+map.get(names[i]));
					}
					writer.write("\n");
					writer.close();
					map.clear();

				}
				// Advances even when nothing was recorded, so days without output leave gaps in
				// the day numbers in the file.
				dayNumber++;
			}



		}
	    }
	}
	catch (DatasetException e) {
	    e.printStackTrace();
	} catch (IOException e) {
	    e.printStackTrace();
	}
    }

	/**
	 * Unmarshals the payload, picks a name and adds the integer and float fields together into
	 * that name's total.
	 */
	private void outputVariableRecord(NBEvent nbEvent)
	{
		try{
			Results resultsEx = ResultsFactory.getInstance().getResults(nbEvent.getContentPayload());
			byte[] reportBytes = resultsEx.getResultPayload();
			OutputVariableValue outputVariableValue = new OutputVariableValue();
			outputVariableValue = outputVariableValue.unmarshalling(reportBytes);
			String variableName = new String();
			// An explicit name takes precedence over the variable code.
			if (outputVariableValue.getNameLength() > 0) {
					variableName = outputVariableValue.getName();

			 }
			else
			 {
					variableName = variableNames[outputVariableValue.getVarCode()];
			 }
			System.out.println("Name:"+variableName);
			if(map.containsKey(variableName))
			{
				// Example: a stored 4.0 plus an integer value of 2 and a float value of 0.5 gives
				// 6.5.
				Double newValue = map.get(variableName) + outputVariableValue.getFValue() + outputVariableValue.getIValue();
				map.put(variableName, newValue);
			}
			else
			{
				map.put(variableName, new Double(outputVariableValue.getIValue() + outputVariableValue.getFValue()));
			}



		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		catch (MarshallingException e) {
			e.printStackTrace();
		}
	}
}
