/*
 * Relays each round of the iteration: it takes an integer from StageOne, subtracts 50 and writes
 * the result toward StageThree, and it forwards a TERMINATE command as its own type 7 result. On
 * its first execution it looks up the file dataset the deployer attached under a fixed identifier
 * and walks the filenames assigned to it. Event handling is synchronized, and a round's output is
 * written only once no outputs are awaited, after the output tracker is reset.
 */
package ds.granules.samples.iterative;

import cgl.narada.event.NBEvent;

import ds.granules.dataset.Dataset;
import ds.granules.dataset.DatasetCollection;
import ds.granules.dataset.DatasetException;
import ds.granules.dataset.FileAccess;
import ds.granules.dataset.StreamingAccess;
import ds.granules.exception.MarshallingException;
import ds.granules.operation.MapReduceBase;
import ds.granules.operation.MapReduceException;
import ds.granules.results.ResultPayload;
import ds.granules.results.Results;
import ds.granules.results.ResultsFactory;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;

/**
 * The StageTwo job receives the value from the StageOne, subtracts 50 from it
 * and passes it on, and forwards the termination command.
 */
public class StageTwo extends MapReduceBase {
        private ResultPayload resultPayload;
        /**
         * Must equal the identifier IterativeDeployer uses when attaching this instance's file
         * dataset, or the lookup reports the dataset missing.
         */
        private String datasetIdentifier = "FileDataset-ID-IterativeStageTwo";
        private DatasetCollection datasetCollection;
        /**
         * Set only when the dataset is found and is of FILE type; stays null otherwise.
         */
        private FileAccess access = null;
        private boolean initialized = false;

        public StageTwo()  {
                setDomain("Generic");
                setVersionInformation (200);
                setOperationIdentifier ("Iterative-Stage-Two");
                resultPayload = ResultPayload.getInstance();
        }

        public void execute ()  {
                try {
                        // Initialization runs on the first execution; if it throws, the catch
                        // below logs it, initialized stays false and the next execution retries,
                        // but this call then drains no events. A missing or wrong-type dataset
                        // returns normally, so the flag is still set.
                        if (!initialized)  {
                                initializeAccessToFiles ();
                                initialized = true;
                        }
                        StreamingAccess mapReduceDataset = getMapReduceDataset ();

                        // Drains every event available at this call before returning.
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
         * Fetches this instance's dataset collection, checks the expected identifier is present,
         * and casts the dataset to FileAccess only after confirming its type is FILE; each failure
         * is reported on standard output rather than thrown.
         */
        private void initializeAccessToFiles () throws DatasetException, IOException {
                datasetCollection = getDatasetCollection ();
                if (!datasetCollection.hasDataset (datasetIdentifier))  {
                        System.out.println ("Unable to locate dataset: " + datasetIdentifier);
                        return;
                }

                Dataset dataset = datasetCollection.getDataset (datasetIdentifier);

                if (dataset.getDatasetType () == Dataset.FILE)  {
                        access = (FileAccess) dataset;
                        if (access == null)  {
                                System.out.println ("Unable to initialize the dataset");
                                return;
                        }
                        // These are the names the deployer assigned round-robin, such as file0.txt
                        // and file2.txt for the first of two StageTwos given four files.
                        Enumeration filenames = access.getFilenames ();
                        while (filenames.hasMoreElements ())  {
                                String filename = (String) filenames.nextElement ();
                        }
                }  else  {
                        System.out.println ("Incorrect datatset: " + dataset.getDatasetType () + " initialized. Returning ...");
                }
        }

        /**
         * Reads the file line by line through a 65536-character buffer, keeping nothing, then
         * closes the reader.
         */
        private void readFromFile (String filename) throws DatasetException, IOException {
                String line="";
                BufferedReader in = new BufferedReader (new FileReader (filename), 65536);
                //The lines are read and discarded
                while ((line=in.readLine ()) != null)  {
                }
                in.close ();
        }

        private synchronized void processResultsFromMap (NBEvent nbEvent) throws IOException, MarshallingException, MapReduceException  {
                String synopsis = (String)nbEvent.getContentSynopsis ();
                byte [] resultBytes = nbEvent.getContentPayload ();

                Results results = ResultsFactory.getInstance().getResults (resultBytes);
                byte [] resultPayloadBytes = results.getResultPayload ();
                ResultPayload resultPayload = ResultPayload.getInstance ();
                
                // Termination is handled before the type 1 check: a TERMINATE payload marks this
                // instance terminated and passes the command on to StageThree with
                // processingComplete true; any other type 7 payload is ignored.
                if (results.getResultType () == 7)  {
                        String receivedString = resultPayload.getString (resultPayloadBytes);
                        if (receivedString.equals("TERMINATE"))  {
                                setTeminationConditionReached ();
                                writeTermination (true);
                                System.out.println ("StageTwo: Terminate command from StageOne processed ");
                        }
            
                        return;
                } 
                
                // Results of any other type are logged and skipped, so they never count toward the
                // awaited outputs.
                if (results.getResultType () != 1)
                {
                        System.out.println ("StageOne: Incorrect ResultType received");
                        return;
                }

                int value = resultPayload.getInt (resultPayloadBytes);
                // The sender is recorded before the isAwaitingOutputs check below, so this result
                // counts toward the current round.
                setReceivedOutputFrom (results.getInstanceIdentifier ());
                System.out.println ("StageTwo: Received results (" + value + ") on [" + synopsis + "] from MAP (" + results.getInstanceIdentifier () + ")");

                if (!isAwaitingOutputs ()) {
                        resetOutputTracker ();
                        // Example: in the first round StageOne sends 1000, so 950 is written;
                        // later rounds subtract 50 from whatever StageOne sent.
                        value = value - 50;
                        writeResult (value, false);
                }
        }

        private void writeResult (int value, boolean processingComplete) throws MarshallingException, MapReduceException {
                boolean completeResult = true; //This is telling Granules to send the result now
                ResultPayload resultPayload = ResultPayload.getInstance ();
                byte [] resultPayloadBytes = resultPayload.getBytes (value);
                Results results = createResults (completeResult, processingComplete);
                results.setResultPayload (resultPayloadBytes);
                results.setResultType (1);
                writeResults (results); //This is generic so we can pass any results object
        }

        /**
         * Encodes the string TERMINATE as a type 7 result, the pair StageThree checks before
         * treating it as a termination command.
         */
        private void writeTermination (boolean processingComplete) throws MarshallingException, MapReduceException {
                boolean completeResult = true; //This is telling Granules to send the result now
                String terminateString = "TERMINATE";
                ResultPayload resultPayload = ResultPayload.getInstance ();
                byte [] resultPayloadBytes = resultPayload.getBytes (terminateString);
                Results results = createResults (completeResult, processingComplete);
                results.setResultPayload (resultPayloadBytes);
                results.setResultType (7);
                writeResults (results); //This is generic so we can pass any results object
        }
}
