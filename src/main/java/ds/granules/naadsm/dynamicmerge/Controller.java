/*
 * Coordinates a day-by-day simulation spread over a changing set of workers by reading control
 * messages from the "CONTROLLER_DATA" stream and dispatching on each message's content synopsis.
 * Bootstrap builds the worker list and broadcasts day 1. Each worker's end-of-day report is
 * appended to a shared buffer. When every worker has reported, greedy merge and split decisions go
 * to individual workers, and their checkpoints come back to be forwarded as restores to partner
 * workers. Once all checkpoints arrive, or when nothing was split or merged, the buffer plus a
 * start-new-day event is broadcast downstream. Bootstrap, or a suspend request carrying a worker
 * list, must come before any report because every handler uses workerList.
 */
package ds.granules.naadsm.dynamicmerge;

import cgl.narada.event.NBEvent;
import cgl.narada.event.NBEventException;
import cgl.narada.service.ServiceException;

import ds.granules.dataset.Dataset;
import ds.granules.dataset.DatasetCollection;
import ds.granules.dataset.DatasetException;
import ds.granules.dataset.StreamingAccess;
import ds.granules.exception.MarshallingException;
import ds.granules.naadsm.dynamicmerge.event.Checkpoint;
import ds.granules.naadsm.dynamicmerge.event.EndOfDayEvent;
import ds.granules.naadsm.dynamicmerge.event.EndOfSimulationEvent;
import ds.granules.naadsm.dynamicmerge.event.EventType;
import ds.granules.naadsm.dynamicmerge.event.EventTypeFactory;
import ds.granules.naadsm.dynamicmerge.event.OutputVariableValue;
import ds.granules.naadsm.dynamicmerge.event.RequestForFTCheckpoint;
import ds.granules.naadsm.dynamicmerge.event.Restore;
import ds.granules.naadsm.dynamicmerge.event.SplitEvent;
import ds.granules.naadsm.dynamicmerge.event.StartNewDayEvent;
import ds.granules.operation.MapReduceBase;
import ds.granules.operation.MapReduceException;
import ds.granules.operation.ProcessingException;
import ds.granules.results.Results;
import ds.granules.results.ResultsFactory;
import ds.granules.util.MD5Checksum;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

public class Controller extends MapReduceBase {

    //current process information
    private int numOfSplitWorkers;
    /**
     * Last day number accepted from an end-of-day report. upStreamProcess rejects reports outside
     * a window starting at this value, and a suspend request overwrites it with the day carried in
     * the received worker list.
     */
    private int currentDay;
    /**
     * Checkpoints received in the current split/merge round; checkpointProcess closes the round
     * when this reaches numOfSplitWorkers + numOfMergeWorkers.
     */
    private int numOfFinishedSplitAndMergeWorkers;
    /**
     * Merge requests sent in the current round, so the same number of checkpoints is expected
     * back; numOfSplitWorkers plays the same role for splits.
     */
    private int numOfMergeWorkers;
    /**
     * When true, the read loop in execute closes the streaming access after the current message.
     */
    private boolean finished;
    /**
     * Reused for outgoing results. bootstrapProcess writes into the instance built in the
     * constructor, while the other handlers replace it before each send.
     */
    private Results exchangeResults;
    /**
     * Worker reports for the current day, concatenated with each report's trailing end-of-day
     * event removed. It is emptied after every day broadcast and on resume, so reports from an
     * interrupted day are dropped.
     */
    private byte[] buffer;// Buffer to hold Farm reports
    /**
     * Set by an Async/CheckpointRequest message. When the next day round completes, a
     * Sync/CheckpointRequest is emitted and the flag is cleared, so one request produces one
     * emission.
     */
    private boolean checkpointRequest;
    /**
     * While true, every message except a resume request is printed and dropped.
     */
    private boolean suspended;

    /**
     * Taken at construction; the elapsed time printed at end of simulation is measured from here.
     */
    long startTime = System.currentTimeMillis();
    long endTime;
    
    //write to file
    File record;
    BufferedWriter writer;
    
    /**
     * Timestamp of the previous day broadcast (first set by bootstrapProcess). Each broadcast logs
     * time2 - time1 to execution_time.txt and then moves time1 forward.
     */
    long time1;
    long time2;

    /**
     * Local host name, filled by bootstrapProcess and left empty if the lookup fails.
     */
    String hostName;

    /**
     * Tracks each worker's state and execution time. It is created by bootstrapProcess or replaced
     * wholesale by the list in a suspend request.
     */
    WorkerList workerList;

    /**
     * Split worker number mapped to the worker that receives its split-off part. checkpointProcess
     * uses this to route the split worker's checkpoint with overwrite on.
     */
    HashMap<Integer, Integer> splitMap;
    /**
     * Worker being merged away (the later one of an adjacent active pair) mapped to the worker
     * absorbing it. Its checkpoint is routed there with overwrite off.
     */
    HashMap<Integer, Integer> mergeMap;

    /**
     * When true, every accepted end-of-day report appends one line of output variables and
     * execution time to MLData.txt.
     */
    private boolean recordLog;

    // A worker list passed between the Controller and the Speculator (the suspend request carries
    // the Speculator's copy) holds these classes and nothing else.
    public static final ObjectInputFilter SUSPEND_PAYLOAD = ObjectInputFilter.Config.createFilter(
            WorkerList.class.getName() + ";" + WorkerNode.class.getName() + ";java.util.LinkedList;!*");

    /**
     * Sets the operation identity and starts with an empty report buffer, empty routing maps and
     * no pending checkpoint request; the results object is pre-built because bootstrapProcess
     * writes its first payload into it without creating a new one.
     */
    public Controller() {
        setDomain("Generic");
        setVersionInformation(200);
        setOperationIdentifier("ABCDEFGHIJKLMN");
        finished = false;
        exchangeResults = createResults(false, false);
        buffer = new byte[0];
        splitMap = new HashMap<Integer, Integer>();
        mergeMap = new HashMap<Integer, Integer>();
        checkpointRequest = false;
        recordLog = true;
    }

    /**
     * Reads incoming messages from datasets, and processes them
     * appropriately.
     */
    @Override
    public void execute() throws ProcessingException {

        NBEvent nbEvent = null;
        StreamingAccess access = null;
        // Only this dataset is read; if the collection lacks it, execute prints and returns
        // without processing anything.
        String datasetIdentifier = "CONTROLLER_DATA";
        
        DatasetCollection datasetCollection = getDatasetCollection();

        try {
            Dataset dataset = datasetCollection.getDataset(datasetIdentifier);
            if (null == dataset) {
                System.out.println("NULL DATASET!");
                return;
            }

            // type 1 is a streaming dataset
            if (dataset.getDatasetType() == Dataset.STREAMING) {
                // The cast relies on the type check just above.
                access = (StreamingAccess) dataset;

                if (access != null) {
                    // Messages are handled one at a time in arrival order until the dataset
                    // reports no more data, and each one is dispatched on its content synopsis.
                    while (dataset.isDataAvailable()) {

                        nbEvent = access.getStreamingData();
                        if (null == nbEvent) {
                            System.out.println("Receive null message from Stream dataset");
                            continue;
                        } else if (nbEvent.getContentSynopsis().equals("Async/ResumeRequest")) {
                            // Resume is tested before the suspended flag so it is the one message
                            // that gets through while suspended; the buffer is cleared and every
                            // worker restarted, so the day resumes from an empty set of reports.
                            System.out.println("(i) Resuming operation.");
                            buffer = new byte[0];
                            suspended = false;
                            workerList.startAll();
                        } else if (suspended) {
                            // Every other message arriving while suspended is discarded rather
                            // than queued, so it is not replayed after resume.
                            System.out.println("(i) Suspended; Ignoring message: " + nbEvent.getContentSynopsis());
                            continue;
                        } else if (nbEvent.getContentSynopsis().equals("Async/SuspendRequest")) {
                            System.out.println("(i) Suspending operation.");
                            suspended = true;

                            ResultsFactory resultsFactory = ResultsFactory.getInstance();
                            // The suspend payload wraps a serialized WorkerList; the filter set
                            // just below limits deserialization to WorkerList, WorkerNode and
                            // LinkedList.
                            Results results = resultsFactory.getResults(nbEvent.getContentPayload());

                            byte[] resultBytes = results.getResultPayload();
                            ByteArrayInputStream byteIn = new ByteArrayInputStream(resultBytes);
                            ObjectInputStream objIn = new ObjectInputStream(byteIn);
                            objIn.setObjectInputFilter(SUSPEND_PAYLOAD);

                            WorkerList workers = null;
                            try {
                                workers = (WorkerList) objIn.readObject();
                            } catch (Exception e) {
                                System.out.println("(!) Could not recover Worker List.");
                                e.printStackTrace();
                            }
                            objIn.close();

                            // The received list replaces the local one, and its day becomes
                            // currentDay, so later day checks in upStreamProcess use the sender's
                            // view.
                            workerList = workers;
                            currentDay = workers.currentDay;

                            // The suspender is answered on the synchronous suspend-response topic
                            // only after the worker list has been taken over.
                            Results suspendResponse = createResults(true, true);

                            suspendResponse.setResultPayload(new byte[1]); // force a payload to be written (useless)
                            writeResults("Sync/ControllerSuspendResponse", suspendResponse);
                        } else if (nbEvent.getContentSynopsis().equals("Sync/Bootstrap")) {
                            bootstrapProcess(nbEvent);
                        } else if (nbEvent.getContentSynopsis().equals("Sync/UpStream"))// start processing a new day
                        {
                            upStreamProcess(nbEvent);
                        } else if (nbEvent.getContentSynopsis().toString().equals("Sync/Checkpoint")) {
                            checkpointProcess(nbEvent);
                        } else if (nbEvent.getContentSynopsis().equals("Async/CheckpointRequest")) {
                            // Besides setting the flag, the current worker list is serialized and
                            // returned on Sync/WorkerInfo right away; the flag itself is acted on
                            // only when the next day round completes.
                            checkpointRequest = true;
                            Results workerInfo = createResults(true, true);
                            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                            ObjectOutput objOut = null;
                            objOut = new ObjectOutputStream(byteOut);
                            objOut.writeObject(workerList);
                            objOut.close();
                            byte[] workerListPayload = byteOut.toByteArray();
                            workerInfo.setResultPayload(workerListPayload);

                            writeResults("Sync/WorkerInfo", workerInfo);
                        }
                        if (finished) {
                            access.close();
                        }
                    }
                }
            } else {
                // A non-streaming dataset is not processed at all.
                System.err.println("Incorrect dataset:" + dataset.getDatasetType());
                return;
            }

        } catch (DatasetException e) {
            // Each of these exceptions ends the read loop; the method prints the exception and
            // returns instead of raising ProcessingException.
            System.out.println("DatasetException");
            e.printStackTrace();

        } catch (ServiceException e) {
            System.out.println("ServiceException");
            e.printStackTrace();
        } catch (NBEventException e) {
            System.out.println("NBEventException");
            e.printStackTrace();
        } catch (IOException e) {
            System.out.println("IOException");
            e.printStackTrace();
        } catch (MapReduceException e) {
            System.out.println("MapReduceException");
            e.printStackTrace();
        } catch (MarshallingException e) {
            System.out.println("MarshallingException");
            e.printStackTrace();
        }
    }//end function

    /**
     * An independent module that picks up EndOfDayEvent from the input
     * message day mark (thus increase the generality of the controller)
     *
     */
    private byte[] pickupEndOfDay(byte[] message) {
        // Returns the last EventSize[END_OF_DAY] bytes of the message, where each worker report
        // carries its end-of-day event. For example, if that size were 10, a 100-byte message
        // would yield bytes 90 through 99. A message shorter than that size throws
        // ArrayIndexOutOfBoundsException, which upStreamProcess catches.
        int length = message.length;
        byte[] endOfDayArray = new byte[EventType.EventSize[EventType.END_OF_DAY]];
        for (int i = 0; i < EventType.EventSize[EventType.END_OF_DAY]; i++) {
            endOfDayArray[i] = message[length - EventType.EventSize[EventType.END_OF_DAY] + i];
        }//end for i
        return endOfDayArray;
    }//end function pickupEndOfDay

    /**
     * An independent module that picks up OutputVariableValue events from the
     * input message, walking backwards from the end-of-day mark. Any failure
     * while reading stops the scan and returns what was collected so far.
     */
    private float[] pickupOutputVariableValue(byte[] message) {
        // Records are fixed-size and laid out back to back before the trailer, so the scan steps
        // backwards one record size at a time. If the trailer were 10 bytes and a record 12,
        // records would be read at length-22, length-34 and so on. The scan stops at the first
        // record of another type, or when an index runs past either end of the message.
        int i;
        byte[] outputVariableValueArray = new byte[EventType.EventSize[EventType.OUTPUT_VARIABLE_VALUE]];
        // Indexed directly by variable code, so the array has VAR_NUM + 1 slots. Codes 1 through
        // VAR_NUM fit, slot 0 is never printed, and any code not found stays 0.0.
        float[] output = new float[OutputVariableValue.VAR_NUM + 1];
        int offset = message.length - EventType.EventSize[EventType.END_OF_DAY] - EventType.EventSize[EventType.OUTPUT_VARIABLE_VALUE];
        try {
            while (true) {
                for (i = 0; i < EventType.EventSize[EventType.OUTPUT_VARIABLE_VALUE]; i++) {
                    outputVariableValueArray[i] = message[offset + i];
                }//end for i
                EventType eventType = EventTypeFactory.createEventType(outputVariableValueArray);
                if (eventType.getType() != EventType.OUTPUT_VARIABLE_VALUE) {
                    break;
                }
                // Codes 1, 3 and 6 through 14 take the record's integer value, widened to float;
                // every other code takes its float value. Because the scan runs backwards, a code
                // that appears twice keeps the value nearer the start of the message.
                if (((OutputVariableValue) eventType).getVarCode() == 1 || ((OutputVariableValue) eventType).getVarCode() == 3 || (((OutputVariableValue) eventType).getVarCode() >= 6 && ((OutputVariableValue) eventType).getVarCode() <= 14)) {
                    output[((OutputVariableValue) eventType).getVarCode()] = ((OutputVariableValue) eventType).getIValue();
                } else {
                    output[((OutputVariableValue) eventType).getVarCode()] = ((OutputVariableValue) eventType).getFValue();
                }//end if var Num
                offset -= EventType.EventSize[EventType.OUTPUT_VARIABLE_VALUE];
            }//end while

        } catch (Exception e) {

        }
        return output;
    }//end function pickupOutputVariableValue

    /**
     * Appends message2, without its trailing end-of-day event, to message1
     */
    public static byte[] combineByte(byte[] message1, byte[] message2) {
        byte[] result;

        // An empty message1 gives the same result as the general branch with zero leading bytes.
        // The result length is message1.length + message2.length - EventSize[END_OF_DAY]. For
        // example, with a 10-byte trailer, 40 and 30 bytes give 60. A message2 shorter than the
        // trailer makes the array size negative and throws.
        if (message1.length == 0) {
            result = new byte[message2.length - EventType.EventSize[EventType.END_OF_DAY]];
            for (int i = 0; i < message2.length - EventType.EventSize[EventType.END_OF_DAY]; i++) {
                result[i] = message2[i];
            }//end for i
        } else {
            result = new byte[message1.length + message2.length - EventType.EventSize[EventType.END_OF_DAY]];
            for (int i = 0; i < message1.length; i++) {
                result[i] = message1[i];
            }//end for i

            for (int i = 0; i < message2.length - EventType.EventSize[EventType.END_OF_DAY]; i++) {
                result[i + message1.length] = message2[i];
            }//end for i
        }//end if message1 is empty first time
        return result;
    }//end function

    private synchronized void checkpointRequestProcess(NBEvent event) throws MapReduceException,
            IOException, MarshallingException {

        // Clears the pending request and the round counters, restarts every worker, and broadcasts
        // the buffered reports with a start event for currentDay + 1, in the same way the end of a
        // checkpoint round does.
        checkpointRequest = false;

        numOfFinishedSplitAndMergeWorkers = 0;
        splitMap.clear();
        mergeMap.clear();
        workerList.startAll();
        StartNewDayEvent startNewDay = new StartNewDayEvent(0, currentDay + 1);//Get day number

        System.out.println();
        System.out.println("All done: Day " + currentDay);

        byte[] bytes = startNewDay.marshalling();
        // The downstream day message is the buffer, then the start event, then one flag byte,
        // which is 0 here while the end-of-simulation message uses 1. For example, a 200-byte
        // buffer gives 200 + EventSize[START_NEW_DAY] + 1 bytes, with the flag at the last index.
        byte[] finalResult = new byte[buffer.length + EventType.EventSize[EventType.START_NEW_DAY] + 1];
        for (int i = 0; i < buffer.length; i++) {
            finalResult[i] = buffer[i];
        }
        for (int i = 0; i < bytes.length; i++) {
            finalResult[buffer.length + i] = bytes[i];
        }
        finalResult[buffer.length + EventType.EventSize[EventType.START_NEW_DAY]] = 0;
        // Emptied after copying so the next day's reports start a fresh buffer.
        buffer = new byte[0];

        System.out.println("FinalResult.length = " + finalResult.length);
        Results ckptMessage = createResults(false, false);
        ckptMessage.setResultPayload(finalResult);
        writeResults("Sync/DownStream", ckptMessage);


        time2 = System.currentTimeMillis();
        System.out.println("Day: " + currentDay + "  Length: " + finalResult.length + "  Time: " + (int) (time2 - time1));
        // write results of single spread to file
        File file = new File("execution_time.txt");

        // Appends "day length milliseconds" to execution_time.txt in the working directory,
        // creating the file if it is absent.
        FileWriter fw;
        if (!file.exists()) {
            file.createNewFile();
            fw = new FileWriter(file, true);
        } else {
            fw = new FileWriter(file, true);
        }

        fw.write(currentDay + "  " + finalResult.length + "  " + (int) (time2 - time1) + "\n");

        fw.close();

        // The next day's duration is measured from this broadcast.
        time1 = time2;

    }

    /**
     * Handles a checkpoint sent back by a worker that was told to split or merge. The checkpoint
     * content is forwarded as a restore to the partner worker. Once every split and merge of the
     * round has answered, the buffered day is broadcast and the next day starts.
     */
    private synchronized void checkpointProcess(NBEvent event) throws MapReduceException,
            IOException, MarshallingException {


        ResultsFactory resultsFactory = ResultsFactory.getInstance();
        Results resultsEx = resultsFactory.getResults(event.getContentPayload());
        byte[] reportBytes = resultsEx.getResultPayload();

        Checkpoint checkpoint = new Checkpoint();
        checkpoint = checkpoint.unmarshalling(reportBytes);
        Restore restore = new Restore();

        int newWorker;
        // Prints the worker numbers of the full list and of the active list, for tracing which
        // workers exist at this point.
        System.out.println("#### Lists content ####");
        for (int i = 0; i < workerList.list.size(); i++) {
            System.out.print(workerList.list.get(i).getWorkerNumber() + " ");
        }
        System.out.println();
        for (int i = 0; i < workerList.activeList.size(); i++) {
            System.out.print(workerList.activeList.get(i).getWorkerNumber() + " ");
        }
        System.out.println();
        System.out.println("#### ############# ####");
        // A split worker's checkpoint goes to the worker created for the split, with overwrite on
        // so that worker takes the state as is. A merged-away worker's checkpoint goes to the
        // absorbing worker with overwrite off. A sender in neither map is ignored and not counted.
        if (splitMap.containsKey(checkpoint.getWorkerID())) {
            restore.setOverwrite(true);
            newWorker = splitMap.get(checkpoint.getWorkerID()).intValue();
        } else if (mergeMap.containsKey(new Integer(checkpoint.getWorkerID()))) {
            restore.setOverwrite(false);
            newWorker = mergeMap.get(checkpoint.getWorkerID()).intValue();
        } else {
            System.out.println("STUCK");
            return;
        }

        System.out.println("Number of new worker: " + newWorker);

        restore.setWorkerID(newWorker);
        restore.setContent(checkpoint.getContent());

        exchangeResults = createResults(false, false);
        exchangeResults.setResultPayload(restore.marshalling());
        // Restores are addressed to one worker by appending its number to the downstream topic, so
        // only that worker receives the state.
        writeResults("Sync/DownStream/" + newWorker, exchangeResults);

        numOfFinishedSplitAndMergeWorkers++;

        System.out.println(numOfFinishedSplitAndMergeWorkers + " ^^^ " + numOfSplitWorkers + " ^^^ " + numOfMergeWorkers);

        // The round ends only when the count matches every split and merge ordered by
        // upStreamProcess. For example, two splits and one merge need three checkpoints, and the
        // third one triggers the broadcast.
        if (numOfFinishedSplitAndMergeWorkers == numOfSplitWorkers + numOfMergeWorkers) {
            // A pending checkpoint request is emitted once a round completes, with type 7 and
            // goInactive off, and then cleared so it fires once.
            if (checkpointRequest) {
                System.out.println("STH DIFF");
                Results checkpointRequestResult = createResults(false, false);
                RequestForFTCheckpoint request = new RequestForFTCheckpoint();
                request.setGoInactive(false);
                request.setType((byte) 7);
                checkpointRequestResult.setResultPayload(request.marshalling());
                writeResults("Sync/CheckpointRequest", checkpointRequestResult);
                checkpointRequest = false;
            }

            // Round state is reset and all workers restarted before the broadcast, so the next
            // day's reports are counted against a clean round.
            numOfFinishedSplitAndMergeWorkers = 0;
            splitMap.clear();
            mergeMap.clear();
            workerList.startAll();
            // The next day is currentDay + 1. currentDay was set by the last accepted end-of-day
            // report.
            StartNewDayEvent startNewDay = new StartNewDayEvent(0, currentDay + 1);//Get day number

            System.out.println();
            System.out.println("All done: Day " + currentDay);

            byte[] bytes = startNewDay.marshalling();
            // Same layout as every day broadcast: buffer, start event, and a trailing 0 flag.
            byte[] finalResult = new byte[buffer.length + EventType.EventSize[EventType.START_NEW_DAY] + 1];
            for (int i = 0; i < buffer.length; i++) {
                finalResult[i] = buffer[i];
            }
            for (int i = 0; i < bytes.length; i++) {
                finalResult[buffer.length + i] = bytes[i];
            }
            finalResult[buffer.length + EventType.EventSize[EventType.START_NEW_DAY]] = 0;
            buffer = new byte[0];

            System.out.println("FinalResult.length = " + finalResult.length);
            Results ckptMessage = createResults(false, false);
            ckptMessage.setResultPayload(finalResult);
            writeResults("Sync/DownStream", ckptMessage);


            // Logs the day's duration since the previous broadcast to execution_time.txt and moves
            // time1 forward.
            time2 = System.currentTimeMillis();
            System.out.println("Day: " + currentDay + "  Length: " + finalResult.length + "  Time: " + (int) (time2 - time1));
            // write results of single spread to file
            File file = new File("execution_time.txt");

            FileWriter fw;
            if (!file.exists()) {
                file.createNewFile();
                fw = new FileWriter(file, true);
            } else {
                fw = new FileWriter(file, true);
            }

            fw.write(currentDay + "  " + finalResult.length + "  " + (int) (time2 - time1) + "\n");

            fw.close();

            time1 = time2;
        }


    }

    /**
     * Handles one worker's end-of-day report: checks its day, appends it to the buffer and marks
     * the worker stopped. It ends the simulation if every worker has finished. Otherwise, once
     * every worker has reported, it orders merges and splits, or broadcasts the next day directly
     * when there are none.
     */
    private synchronized void upStreamProcess(NBEvent event) throws MapReduceException,
            ServiceException, NBEventException, IOException, MarshallingException {
        // Worker count is read once, and every loop over executionTime(i) below uses it as the
        // bound.
        int numberOfWorkers = workerList.numberOfWorkers;
        // Worker numbers with the largest and second-largest execution time, filled by the scan
        // after all workers report.
        int maxTimeWorker = 0, secondTimeWorker = 0;

        ResultsFactory resultsFactory = ResultsFactory.getInstance();
        Results resultsEx = resultsFactory.getResults(event.getContentPayload());
        byte[] reportBytes = resultsEx.getResultPayload();
        try {

            // Output variables are taken from the records just before the end-of-day trailer,
            // indexed by variable code.
            float[] outputVariables = pickupOutputVariableValue(reportBytes);//same as an array statistics.var_code as index number

            byte[] temp = pickupEndOfDay(reportBytes);
            EventType eventType = EventTypeFactory.createEventType(temp);
            EndOfDayEvent endOfDayEvent = (EndOfDayEvent) eventType;
            int day = endOfDayEvent.getDayNumber();
            // Accepts days from currentDay to currentDay + 2. For example, with currentDay 5, days
            // 5, 6 and 7 pass while 4 and 8 are dropped before the buffer or the worker state
            // changes.
            if (day > currentDay + 2 || day < currentDay) {
                System.out.println("Day mismatch!");
                return;
            }
            currentDay = day;
            // The day is copied into the worker list too, so it travels with the list in
            // WorkerInfo replies and suspend payloads.
            workerList.currentDay = day;

            // The report is added without its own end-of-day trailer; the day broadcast later adds
            // a single start or end event for the whole buffer.
            buffer = combineByte(buffer, reportBytes);

            int num = endOfDayEvent.getWorkerID();
            // Stopped marks this worker's report as received; isAllDone below decides when the
            // whole day is in.
            workerList.stop(num);//Mark this worker as stopped

            if (recordLog) {
                File file = new File("MLData.txt");

                FileWriter fw;
                if (!file.exists()) {
                    file.createNewFile();
                    fw = new FileWriter(file, true);
                } else {
                    fw = new FileWriter(file, true);
                }

                // One line per report: worker number, variable values for codes 1 to VAR_NUM in
                // order, then the worker's execution time.
                fw.write(num + " ");
                for (int i = 1; i < OutputVariableValue.VAR_NUM + 1; i++) {
                    fw.write(outputVariables[i] + " ");
                }
                fw.write(workerList.executionTime(num) + "\n");

                fw.close();
            }
            
            if (endOfDayEvent.isFinished()) {
                // The worker is recorded as finished; only when every worker has finished does the
                // simulation end here.
                workerList.finishWorker(endOfDayEvent.getWorkerID());
                //If all the worker have just finished their subtasks
                if (workerList.isAllFinished()) {
                    System.out.println("All finished: Day " + endOfDayEvent.getDayNumber());
                    endTime = System.currentTimeMillis();
                    System.out.println("Elapsed Time =" + (endTime - startTime));
                    EndOfSimulationEvent endOfSimulationEvent = new EndOfSimulationEvent(num);
                    byte[] bytes = endOfSimulationEvent.marshalling();
                    // The final broadcast has the same layout as a day broadcast, but with an
                    // end-of-simulation event and a trailing flag of 1.
                    byte[] finalResult = new byte[buffer.length + EventType.EventSize[EventType.END_OF_SIMULATION] + 1];
                    for (int i = 0; i < buffer.length; i++) {
                        finalResult[i] = buffer[i];
                    }
                    for (int i = 0; i < bytes.length; i++) {
                        finalResult[buffer.length + i] = bytes[i];
                    }
                    finalResult[buffer.length + EventType.EventSize[EventType.END_OF_SIMULATION]] = 1;

                    exchangeResults = createResults(true, true);

                    exchangeResults.setResultPayload(finalResult);

                    try {
                        // The MD5 checksum of the exact broadcast bytes is printed. A missing MD5
                        // algorithm only prints the exception and the broadcast still goes out.
                        System.out.println("~~~~~~~CHECKSUM CONTROLLER~~~~~~~" + MD5Checksum.getMD5Checksum(finalResult));
                    } catch (NoSuchAlgorithmException e1) {
                        e1.printStackTrace();
                    }
                    // The buffered data goes downstream first, then "END" on Sync/Result.
                    writeResults("Sync/DownStream", exchangeResults);
                    Results results = createResults(true, true);
                    String res = "END";
                    results.setResultPayload(res.getBytes());
                    writeResults("Sync/Result", results);


                    time2 = System.currentTimeMillis();
                    System.out.println("Day: " + endOfDayEvent.getDayNumber() + "  Length: " + finalResult.length + "  Time: " + (int) (time2 - time1));
                    // write results of single spread to file
                    File file = new File("execution_time.txt");

                    FileWriter fw;
                    if (!file.exists()) {
                        file.createNewFile();
                        fw = new FileWriter(file, true);
                    } else {
                        fw = new FileWriter(file, true);
                    }

                    fw.write(endOfDayEvent.getDayNumber() + "  " + finalResult.length + "  " + (int) (time2 - time1) + "\n");

                    fw.close();

                    time1 = time2;


                    // The per-worker time file comes from the dynamicmerge.workersFile system
                    // property, with a fixed fallback path.
                    File file1 = new File(System.getProperty("dynamicmerge.workersFile", "/s/chopin/e/proj/granules/jdoe/Granules/trunk/bin/workers.txt"));
                    FileWriter fw1;
                    if (!file1.exists()) {
                        file1.createNewFile();
                        fw1 = new FileWriter(file1, true);
                    } else {
                        fw1 = new FileWriter(file1, true);
                    }

                    System.out.println("************** Working Time *************");
                    // Console shows each worker's time divided by 1000 using integer division; the
                    // file gets the undivided value.
                    for (int i = 0; i < numberOfWorkers; i++) {
                        System.out.print(workerList.executionTime(i) / 1000 + " ");
                        fw1.write(workerList.executionTime(i) + " ");
                    }

                    fw1.write("\n");
                    System.out.println();
                    System.out.println("************** ************ *************");

                    fw1.close();

                    System.out.println("Invoked Termination Condition Reached on Controller.");
                    // Returning here skips the split and merge stage, so nothing else is sent
                    // after the end of simulation.
                    return;
                }
            }

            int j;
            //Greedy merge: decide which workers to be merged
            Set<Integer> mergeSet = new HashSet<Integer>();
            //check if all the workers are done with one spread of the simulation
            if (workerList.isAllDone()) {
                //For split or merge, we need all the workers to finish at the same time
                long minTime = Long.MAX_VALUE;
                // One pass keeps the largest and second-largest times with strict comparisons, so
                // ties keep the earlier worker. For example, times 3000, 9000 and 7000 give max
                // 9000 for worker 1 and second 7000 for worker 2.
                long maxTime = Long.MIN_VALUE;
                long secondMaxTime = Long.MIN_VALUE;


                for (int i = 0; i < numberOfWorkers; i++) {
                    if (minTime > workerList.executionTime(i)) {
                        minTime = workerList.executionTime(i);
                    }

                    if (maxTime < workerList.executionTime(i)) {
                        secondMaxTime = maxTime;
                        secondTimeWorker = maxTimeWorker;

                        maxTime = workerList.executionTime(i);
                        maxTimeWorker = i;

                    } else if (secondMaxTime < workerList.executionTime(i)) {
                        secondMaxTime = workerList.executionTime(i);
                        secondTimeWorker = i;
                    }
                }
                //write results of single spread to file
                File file = new File("workers.txt");

                // Appends one line of per-worker times, per completed day, to workers.txt in the
                // working directory.
                FileWriter fw;
                if (!file.exists()) {
                    file.createNewFile();
                    fw = new FileWriter(file, true);
                } else {
                    fw = new FileWriter(file, true);
                }

                System.out.println("************** Working Time *************");
                for (int i = 0; i < numberOfWorkers; i++) {
                    System.out.print(workerList.executionTime(i) / 1000 + " ");
                    fw.write(workerList.executionTime(i) + " ");
                }

                fw.write("\n");
                System.out.println();
                System.out.println("************** ************ *************");

                fw.close();

                //Greedy Merge
                numOfMergeWorkers = 0;
                // Merging is tried only with at least two active workers and a slowest worker
                // above 5000, in executionTime units.
                if (workerList.numberOfActiveWorkers >= 2 && maxTime > 5000) {

                    // Neighbouring active workers are paired in list order.
                    // numberOfActiveWorkers() is re-read each pass because mergeWorkers may change
                    // the active list.
                    for (int i = 0; i < workerList.numberOfActiveWorkers() - 1; i++) {

                        int posInList = workerList.activeList.get(i).getWorkerNumber();
                        int pos2InList = workerList.activeList.get(i + 1).getWorkerNumber();

                        // A pair merges when its combined time is under three quarters of the
                        // slowest worker. For example, with maxTime 10000 the threshold is 7500,
                        // so 3000 + 4000 merges and 4000 + 4000 does not.
                        if ((workerList.activeList.get(i).executionTime + workerList.activeList.get(i + 1).executionTime) < 0.75 * (double) maxTime) {
                            // The later worker of the pair is the one merged away, and its
                            // checkpoint will be routed to the earlier one.
                            mergeMap.put(new Integer(pos2InList), new Integer(posInList));

                            // Both workers of a merged pair are excluded from splitting later in
                            // this same round.
                            mergeSet.add(new Integer(pos2InList));
                            mergeSet.add(new Integer(posInList));

                            workerList.mergeWorkers(posInList, pos2InList);

                            numOfMergeWorkers++;
                            byte type = 7;
                            // Only the worker being merged away gets the request, with type 7 and
                            // goInactive on; its checkpoint arrives later through
                            // checkpointProcess.
                            RequestForFTCheckpoint request = new RequestForFTCheckpoint(pos2InList, type, true);

                            exchangeResults = createResults(false, false);
                            exchangeResults.setResultPayload(request.marshalling());
                            writeResults("Sync/DownStream/" + pos2InList, exchangeResults);
                            System.out.println("Merge:" + posInList + " and " + pos2InList);
                        }
                    }//end for i (decide which pair of workers to be merged)
                }//end if more than 2 workers are Active

                //Greedy Split : only check the active worker to see if it needs split. Notice the sequence. Can be optimized
                numOfSplitWorkers = 0;

                // Splitting needs a spare worker to take over the split-off part.
                if (workerList.numberOfSpareWorkers() > 0) {
                    // sort the worker list into descending time sequence
                    LinkedList<WorkerNode> sortedList = new LinkedList<WorkerNode>();
                    // The copy is ordered by descending execution time with a pairwise swap sort,
                    // so the slowest active workers are offered a split first while spares last.
                    sortedList.addAll(workerList.list);
                    for (int i = 0; i < sortedList.size() - 1; i++) {
                        for (j = i + 1; j < sortedList.size(); j++) {
                            if (sortedList.get(i).executionTime < sortedList.get(j).executionTime) {
                                WorkerNode tempNode = sortedList.get(i);
                                sortedList.set(i, sortedList.get(j));
                                sortedList.set(j, tempNode);
                            }
                        }//end for j
                    }//end for i


                    // Counts active workers as splits are ordered; it grows by one per split.
                    int workerActive = workerList.numberOfActiveWorkers();
                    for (int i = 0; i < sortedList.size(); i++) {

                        if (sortedList.get(i).active) {
                            int posInList = sortedList.get(i).getWorkerNumber();
                            // Position in the active list before the split. After splitWorker, the
                            // worker that follows this position is taken as the one receiving the
                            // split-off part.
                            int posInActiveList = workerList.activeList.indexOf(sortedList.get(i));

                            // A worker splits if a spare remains and either it is the only active
                            // worker, or its time is at least 0.75 of the maximum and it was not
                            // just merged. For example, with maxTime 10000 an unmerged worker at
                            // 8000 splits and one at 7000 does not. The single-worker case holds
                            // only before the first split.
                            if (workerList.numberOfSpareWorkers() != 0 && (workerActive == 1 || (sortedList.get(i).executionTime >= 0.75 * (double) maxTime) && !mergeSet.contains(new Integer(posInList)))) {
                                System.out.println("posInList = " + posInList + ", i = " + i);
                                SplitEvent splitEvent = new SplitEvent();
                                splitEvent.worker_ID = posInList;
                                splitEvent.howToSplit = 1;
                                // The split coordinate returned by the worker list is sent to the
                                // worker, together with split mode 1.
                                splitEvent.coordinate = workerList.splitWorker(posInList);
                                System.out.println("SPLIT on " + splitEvent.coordinate);
                                workerActive++;
                                numOfSplitWorkers++;

                                System.out.println("SPLIT: " + new Integer(posInList) + " to " + new Integer(workerList.activeList.get(posInActiveList + 1).getWorkerNumber()));

                                // Lets checkpointProcess route this worker's checkpoint to its new
                                // partner with overwrite on.
                                splitMap.put(new Integer(posInList), new Integer(workerList.activeList.get(posInActiveList + 1).getWorkerNumber()));

                                exchangeResults = createResults(false, false);
                                exchangeResults.setResultPayload(splitEvent.marshalling());
                                // Sent only to the worker being split; it answers with a
                                // checkpoint, and the day broadcast waits for it.
                                writeResults("Sync/DownStream/" + posInList, exchangeResults);
                                System.out.println("SPLIT :" + posInList);
                                System.out.println("LEFT WORKER = " + workerList.numberOfSpareWorkers());
                            }//end if splitable
                        }//end if active


                    }//end for

                }//end if spare workers exist

                mergeSet.clear();

                // With no splits or merges, no checkpoints are awaited, so the day is closed and
                // broadcast here; otherwise checkpointProcess does it when the last checkpoint
                // arrives.
                if (numOfSplitWorkers + numOfMergeWorkers == 0) {
                    // A pending checkpoint request is emitted here as well, so it fires at the end
                    // of the round whether or not any split or merge happened.
                    if (checkpointRequest) {
                        System.out.println("STH DIFF");
                        Results checkpointRequestResult = createResults(false, false);
                        RequestForFTCheckpoint request = new RequestForFTCheckpoint();
                        request.setGoInactive(false);
                        request.setType((byte) 7);
                        checkpointRequestResult.setResultPayload(request.marshalling());
                        writeResults("Sync/CheckpointRequest", checkpointRequestResult);
                        checkpointRequest = false;
                    }

                    numOfFinishedSplitAndMergeWorkers = 0;
                    // The next day number comes from this report's day + 1, which equals
                    // currentDay + 1 because currentDay was just set from it.
                    StartNewDayEvent startNewDay = new StartNewDayEvent(0, endOfDayEvent.getDayNumber() + 1);//Get day number

                    System.out.println();
                    System.out.println("All done: Day " + endOfDayEvent.getDayNumber());
                    workerList.startAll();
                    byte[] bytes = startNewDay.marshalling();
                    // Same layout as the other day broadcasts: buffer, start event, then a 0 flag.
                    byte[] finalResult = new byte[buffer.length + EventType.EventSize[EventType.START_NEW_DAY] + 1];
                    for (int i = 0; i < buffer.length; i++) {
                        finalResult[i] = buffer[i];
                    }
                    for (int i = 0; i < bytes.length; i++) {
                        finalResult[buffer.length + i] = bytes[i];
                    }
                    finalResult[buffer.length + EventType.EventSize[EventType.START_NEW_DAY]] = 0;
                    // Cleared so the next day's reports start from an empty buffer.
                    buffer = new byte[0];

                    System.out.println("FinalResult.length = " + finalResult.length);
                    exchangeResults = createResults(false, false);
                    exchangeResults.setResultPayload(finalResult);

                    try {
                        System.out.println("~~~~~~~CHECKSUM CONTROLLER~~~~~~~" + MD5Checksum.getMD5Checksum(finalResult));
                    } catch (NoSuchAlgorithmException e1) {
                        e1.printStackTrace();
                    }
                    writeResults("Sync/DownStream", exchangeResults);


                    //Record exe time of each spread. For debugging
                    time2 = System.currentTimeMillis();
                    // Logs the day's duration since the previous broadcast to execution_time.txt,
                    // then moves time1 forward.
                    System.out.println("Day: " + endOfDayEvent.getDayNumber() + "  Length: " + finalResult.length + "  Time: " + (int) (time2 - time1));
                    // write results of single spread to file
                    File file1 = new File("execution_time.txt");

                    FileWriter fw1;
                    if (file1.exists()) {
                        file1.createNewFile();
                        fw1 = new FileWriter(file1, true);
                    } else {
                        fw1 = new FileWriter(file1, true);
                    }

                    fw1.write(endOfDayEvent.getDayNumber() + "  " + finalResult.length + "  " + (int) (time2 - time1) + "\n");

                    fw1.close();

                    time1 = time2;

                }//end if no merges and splits are needed
            }//end if(workerList.isAllDone())
        } catch (Exception e) {
            // Any exception after the reports are decoded, including index errors from a short
            // report, is printed and the method returns. State already changed before the failure
            // stays changed.
            e.printStackTrace();
        }
    }

    private void bootstrapProcess(NBEvent event) throws MapReduceException,
            ServiceException, NBEventException {
        try {
            // The host name stays empty if the local lookup throws.
            hostName = "";
            try {
                InetAddress address = InetAddress.getLocalHost();
                hostName = address.getHostName();
            } catch (Exception e) {
            }
            //create worker list (all the blank worker Nodes, without IP address)
            workerList = new WorkerList(
                    Integer.parseInt(getProcessingDirectives().get("Number of Workers").toString()));
            // The first broadcast starts day 1; its one-byte trailing flag stays 0 like every day
            // broadcast.
            StartNewDayEvent startEvent = new StartNewDayEvent(0, 1);//start with day 1
            byte[] startMessage = new byte[EventType.EventSize[EventType.START_NEW_DAY] + 1];
            byte[] start = startEvent.marshalling();
            for (int i = 0; i < EventType.EventSize[EventType.START_NEW_DAY]; i++) {
                startMessage[i] = start[i];
            }
            startMessage[EventType.EventSize[EventType.START_NEW_DAY]] = 0;//no ending flag in StartNewDayEvent
            // Reuses the results object built in the constructor, so no other handler needs to run
            // first.
            exchangeResults.setResultPayload(startMessage);
            writeResults("Sync/DownStream", exchangeResults);

            //send boundary coordinates to set the first active worker
            workerList.activateWorker(0, 0);
            // Region bounds come from the directives "Left", "Right", "Upper" and "Down" and are
            // passed to worker 0 as upper, lower, left, right. A missing or non-numeric value
            // throws and is caught below, after the start message has already been sent.
            float leftB = Float.parseFloat(getProcessingDirectives().getProperty("Left"));
            float rightB = Float.parseFloat(getProcessingDirectives().getProperty("Right"));
            float upperB = Float.parseFloat(getProcessingDirectives().getProperty("Upper"));
            float lowerB = Float.parseFloat(getProcessingDirectives().getProperty("Down"));
            workerList.list.get(0).setBoundaries(upperB, lowerB, leftB, rightB);
            // All workers are started and the day timer begins, so the first logged day duration
            // is measured from bootstrap.
            workerList.startAll();
            time1 = System.currentTimeMillis();
        } catch (Exception e) {
            // Any failure is printed and not rethrown; the worker list may already exist without
            // worker 0's bounds.
            e.printStackTrace();
        }
    }//end function Bootstrap

    
}
