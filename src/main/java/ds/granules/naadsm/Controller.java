/*
 * Runs the day-by-day coordination of a simulation that is split across worker instances. Every
 * incoming stream event is dispatched by its synopsis: a bootstrap event sets up the worker tables
 * and broadcasts day 1, an upstream event adds one worker's end-of-day report to the day's buffer,
 * and a checkpoint event hands a split region to a spare worker. The day's buffer, the done and
 * finished flags, the split counters and the timing fields are shared between the upstream and
 * checkpoint handlers, and both of those handlers are synchronized on this instance. Once every
 * active worker has reported a day, the buffer is broadcast on Sync/DownStream together with the
 * next day's start event, or with an end-of-simulation event if every worker reported that it had
 * finished. Slow workers may first be told to split, and in that case the broadcast waits for
 * their checkpoints.
 */
package ds.granules.naadsm;

import cgl.narada.event.NBEvent;
import cgl.narada.event.NBEventException;
import cgl.narada.service.ServiceException;

import ds.granules.dataset.Dataset;
import ds.granules.dataset.DatasetCollection;
import ds.granules.dataset.DatasetException;
import ds.granules.dataset.StreamingAccess;
import ds.granules.exception.MarshallingException;
import ds.granules.naadsm.event.Checkpoint;
import ds.granules.naadsm.event.EndOfDayEvent;
import ds.granules.naadsm.event.EndOfSimulationEvent;
import ds.granules.naadsm.event.EventType;
import ds.granules.naadsm.event.EventTypeFactory;
import ds.granules.naadsm.event.Restore;
import ds.granules.naadsm.event.SplitEvent;
import ds.granules.naadsm.event.StartNewDayEvent;
import ds.granules.operation.MapReduceBase;
import ds.granules.operation.MapReduceException;
import ds.granules.operation.ProcessingException;
import ds.granules.results.Results;
import ds.granules.results.ResultsFactory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.util.LinkedList;

public class Controller extends MapReduceBase {

    /**
     * Number of split events sent at the end of the last completed day, which is the number of
     * checkpoint messages that must arrive before the next day is broadcast.
     */
    private int numOfSplitWorkers;

    /**
     * Day number taken from the most recent end-of-day report; checkpointProcess starts day
     * currentDay + 1.
     */
    private int currentDay;

    /**
     * Counts the checkpoint messages received since the last day ended; it stays null until
     * upStreamProcess sets it to 0 when a day ends.
     */
    private Integer numOfFinishedSplittingWorkers;

    // List to keep record of what have been done
    private LinkedList<Boolean> finishedWorker;

    /**
     * Indexed by worker ID; an entry is true once that worker has reported the current day,
     * whether or not it has finished.
     */
    private LinkedList<Boolean> doneWorker;

    /**
     * Set when the end-of-simulation message is sent; execute then closes the input stream.
     */
    private boolean finished;

    /**
     * Count of active workers, whose IDs are 0 to numberOfWorkers - 1; it starts at 1 and grows as
     * spares are handed out.
     */
    private int numberOfWorkers;

    private int numberOfSpareWorkers;

    /**
     * Milliseconds from the last broadcast (time1) to each worker's end-of-day report, indexed by
     * worker ID; this is used to choose which workers to split.
     */
    private long[] executionTime;

    private Results exchangeResults;

    /**
     * This day's worker report bytes joined together without their trailing end-of-day events; it
     * is emptied after each new-day broadcast.
     */
    private byte[] buffer;
    long startTime = System.currentTimeMillis();
    long endTime;
    File record;
    BufferedWriter writer;

    /**
     * time1 marks the last broadcast; time2 is the moment of the current one, and their difference
     * is printed as the day's time.
     */
    long time1, time2;
    String hostName;
    /**
     * Moves one worker from the spare pool to the active set and returns its ID; for example, with
     * 1 active and 3 spare workers it returns 1 and leaves 2 active and 2 spare.
     */
    private synchronized int getNextSpare(){
	numberOfWorkers++;
	numberOfSpareWorkers--;
	return numberOfWorkers-1;
    }

    public Controller() {
	setDomain("Generic");
	setVersionInformation(200L);
	setOperationIdentifier("ABCDEFGHIJKLMN");
	finished = false;
	exchangeResults = createResults(false, false);
	buffer = new byte[0];
    }

    /**
     * Reads events from the CONTROLLER_DATA stream for as long as data is available and dispatches
     * each one by its content synopsis; events with any other synopsis are printed and ignored.
     */
    public void execute() throws ProcessingException {
	StreamingAccess access = null;
	String datasetIdentifier = "CONTROLLER_DATA";
	DatasetCollection datasetCollection = getDatasetCollection();

	try {
	    // The identifier must match the dataset name that is registered when the controller is set
	    // up; if no dataset is found, the method prints a message and returns without processing
	    // anything.
	    Dataset dataset = datasetCollection.getDataset(datasetIdentifier);
	    if (dataset==null){
		System.out.println("OMG!!!!!!!!!!!!!!!!!!!!!NULL DATASET!!!!!!!!!!!!!!!!!!!!!!!!");
		return;
	    }
	    // type 1 is a streaming dataset
	    if (dataset.getDatasetType() == Dataset.STREAMING) {
		access = (StreamingAccess)dataset;

		if (access != null) {
		    while (dataset.isDataAvailable()) {
			NBEvent nbEvent = access.getStreamingData();
			if ( nbEvent == null ){
			    System.out.println("####################Receive null message from Stream dataset");
			    continue;
			}
			System.out.println(nbEvent.getContentSynopsis());
			if (nbEvent.getContentSynopsis().equals("Sync/Bootstrap")) {
			    bootstrapProcess(nbEvent);
			} else if (nbEvent.getContentSynopsis().equals("Sync/UpStream")) {
			    upStreamProcess(nbEvent);
			} else if (nbEvent.getContentSynopsis().toString().equals("Sync/Checkpoint")) {
			    checkpointProcess(nbEvent);
			}

			// Checked after every event, so the stream is closed right after the event that
			// completes the simulation.
			if (finished) {
			    access.close();
			}
		    }
		}
	    } else {
		System.err.println("Incorrect dataset:" +
				   dataset.getDatasetType());
	    }

	} catch (DatasetException excep) {
	    System.out.println("DatasetException");
	    excep.printStackTrace();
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
    }

    /**
     * Returns the last EventSize[END_OF_DAY] bytes of the message, where each worker report
     * carries its end-of-day event; the message must be at least that long, or indexing throws
     * ArrayIndexOutOfBoundsException.
     */
    private byte[] pickupEndOfDay(byte[] message){
	int length = message.length;
	byte[] endOfDayArray = new byte[EventType.EventSize[EventType.END_OF_DAY]];
	for (int i =0 ; i<EventType.EventSize[EventType.END_OF_DAY];i++){
	    endOfDayArray[i] = message[length - EventType.EventSize[EventType.END_OF_DAY]+i];
	}

	return endOfDayArray;
    }

    /**
     * Appends message2 without its trailing end-of-day event to message1; for example, with
     * message1 of 30 bytes and message2 of 50 bytes whose last E bytes are the event, the result
     * is 80 - E bytes. When message1 is empty, the result is just the stripped message2.
     */
    private byte[] combineByte(byte[] message1, byte[] message2){
	byte[] result;
	if (message1.length == 0){
	    result = new byte[message2.length - EventType.EventSize[EventType.END_OF_DAY]];
	    for (int i =0;i<message2.length - EventType.EventSize[EventType.END_OF_DAY];i++){
		result[i] =message2[i];
	    }
	}else{
	    result = new byte[message1.length + message2.length - EventType.EventSize[EventType.END_OF_DAY]];
	    for(int i = 0; i< message1.length; i++){
		result[i] = message1[i];
	    }
	    for (int i = 0; i< message2.length - EventType.EventSize[EventType.END_OF_DAY]; i++){
		result[i+message1.length] = message2[i];
	    }
	}

	return result;
    }

    /////////////////////////////////////////
    // Process Checkpoint Event
    // The restored state is sent to a spare
    // worker; once all split workers are
    // done, a new day is broadcasted with
    // switch Sync/DownStream
    /////////////////////////////////////////
    private synchronized void checkpointProcess(NBEvent nbEvent) throws MapReduceException,
									IOException,
									MarshallingException{

	// The payload is decoded as a Checkpoint, its boundaries are re-marshalled into a Restore, and
	// the Restore is sent to a newly activated spare worker on that worker's own channel.
	Results resultsEx = ResultsFactory.getInstance().getResults(nbEvent.getContentPayload());

	byte[] reportBytes = resultsEx.getResultPayload();
	Checkpoint checkpoint = new Checkpoint();
	checkpoint = checkpoint.getBoundaries(reportBytes);
	Restore restore = new Restore();
	restore.getBoundaries(checkpoint.addBoundaries());

	int newWorker = getNextSpare();

	System.out.println ("Number of new worker: "+newWorker);

	restore.worker_ID = newWorker;
	exchangeResults = createResults(false,false);
	exchangeResults.setResultPayload(restore.addBoundaries());
	writeResults("Sync/DownStream/"+newWorker,exchangeResults);

	// When this count reaches the number of splits ordered at the day's end, the held-back new day
	// is broadcast; for example, with 2 splits the second checkpoint triggers it.
	synchronized (numOfFinishedSplittingWorkers){
	    numOfFinishedSplittingWorkers++;
	}

	System.out.println("done: "+numOfFinishedSplittingWorkers);
	System.out.println("need: "+numOfSplitWorkers);

	if (numOfFinishedSplittingWorkers.intValue() ==numOfSplitWorkers ){
	    // currentDay was set by the last end-of-day report, so this starts the day after it.
	    StartNewDayEvent startNewDay = new StartNewDayEvent(0, currentDay+1);
	    System.out.println("All done: Day "+currentDay);
	    byte []bytes = startNewDay.marshalling();
	    // The layout is the buffer, then the marshalled start event, then one trailing byte set to
	    // 0; the end-of-simulation message sets that byte to 1 instead.
	    byte[] finalResult = new byte[buffer.length + EventType.EventSize[EventType.START_NEW_DAY]+1];
	    for (int i = 0; i<buffer.length;i++){
		finalResult[i]=buffer[i];
	    }
	    for (int i = 0; i<bytes.length;i++){
		finalResult[buffer.length+i]= bytes[i];
	    }
	    finalResult[buffer.length+EventType.EventSize[EventType.START_NEW_DAY]] = (byte)0;
	    // The buffer is cleared so that the next day's reports start fresh.
	    buffer = new byte[0];
	    System.out.println("FinalResult.length = " + finalResult.length);
	
	    Results ckptMessage = createResults(false,false);
	    ckptMessage.setResultPayload(finalResult);
	    writeResults("Sync/DownStream",ckptMessage);
	    time2 = System.currentTimeMillis();
	    System.out.println("Day: "+currentDay
			       +"  Length: "+finalResult.length
			       +"  Time: "+(int)(time2-time1));
	    time1=time2;
 
	}
    }

    /**
     * Adds one worker's end-of-day report to the buffer and records its timing and flags. When
     * every active worker has reported, the method either ends the simulation, orders splits, or
     * broadcasts the next day.
     */
    private synchronized void upStreamProcess(NBEvent nbEvent) throws MapReduceException,
								      ServiceException,
								      NBEventException,
								      IOException,
								      MarshallingException{
	// This is a snapshot of the active count, which is used for all of the flag scans below.
	int numberOfWorkers = this.numberOfWorkers;
	Results resultsEx = ResultsFactory.getInstance().getResults(nbEvent.getContentPayload());

	byte[] reportBytes = resultsEx.getResultPayload();

	// The report is added without its end-of-day event; that event is parsed separately on the
	// next line.
	buffer = combineByte(buffer, reportBytes);

	EndOfDayEvent endOfDayEvent = (EndOfDayEvent)EventTypeFactory.createEventType(pickupEndOfDay(reportBytes));

	currentDay = endOfDayEvent.getDayNumber();
	int num = endOfDayEvent.getWorkerID();
	long elapsedTime = System.currentTimeMillis() - time1;
	// The worker ID indexes the array, so it must be lower than the total number of configured
	// workers.
	executionTime[num]=elapsedTime;
	// A finishing worker is marked both finished and done. The simulation ends only when every
	// active worker is marked finished in the same day.
	if (endOfDayEvent.isFinished()) {
	    finishedWorker.set(endOfDayEvent.getWorkerID(), true);
	    doneWorker.set(endOfDayEvent.getWorkerID(), true);

	    boolean flag = true;
	    for (int i = 0; i<numberOfWorkers; i++){
		if (finishedWorker.get(i) == false){
		    flag = false;
		    break;
		}
	    }

	    // Simulation finished. Time to send finished message.
	    if (flag){

		System.out.println("All finished: Day "+endOfDayEvent.getDayNumber());
		endTime = System.currentTimeMillis();
		System.out.println("Elapsed Time ="+(endTime-startTime));

		EndOfSimulationEvent endOfSimulationEvent = new EndOfSimulationEvent();
		byte[] bytes = endOfSimulationEvent.marshalling();		
		// The layout is the buffer, then the end-of-simulation event, then a trailing byte of 1.
		byte[] finalResult = new byte[buffer.length + EventType.EventSize[EventType.END_OF_SIMULATION]+1];
		for (int i = 0; i<buffer.length;i++){
		    finalResult[i]=buffer[i];
		}
		for (int i = 0; i<bytes.length;i++){
		    finalResult[buffer.length+i]= bytes[i];
		}
		finalResult[buffer.length+EventType.EventSize[EventType.END_OF_SIMULATION]] = (byte)1;
		
		exchangeResults = createResults(true, true);
		exchangeResults.setResultPayload(finalResult);
		writeResults("Sync/DownStream",exchangeResults);
		Results results = createResults(true, true);
		String res = "END";
		results.setResultPayload(res.getBytes());
		// The literal END is sent separately on Sync/Result after the final downstream message.
		writeResults("Sync/Result", results);
		

		// The writer opened at bootstrap gets the last day, the length and the time, then closes.
		writer.write(""+endOfDayEvent.getDayNumber());
		writer.newLine();
		writer.write(""+finalResult.length);
		writer.newLine();
		time2 = System.currentTimeMillis();
		writer.write(""+(int)(time2-time1));
		System.out.println("Day: "+endOfDayEvent.getDayNumber()
				   +"  Length: "+finalResult.length
				   +"  Time: "+(int)(time2-time1));
		time1=time2;
		writer.newLine();
		
		System.out.println("Writer Closed!");

		writer.close();
		System.out.println("Invoked Termination Condition Reached on Controller.");
		// Setting this makes execute close the stream; the early return skips the new-day logic.
		finished = true;
		return;
	    }
	} else {
	    doneWorker.set(endOfDayEvent.getWorkerID(), true);
	}

	// The day is complete only when every active worker, 0 to numberOfWorkers - 1, has its done
	// flag set.
	boolean flag = true;
	for (int i = 0; i<numberOfWorkers; i++){
	    if (doneWorker.get(i) == false){
		flag = false;
		break;
	    }
	}
	System.out.println("NUMBER OF WORKERS = "+numberOfWorkers);
	for (int i = 0; i <numberOfWorkers; i++){
	    System.out.println(doneWorker.get(i));
	}
	
	// ALL WORKERS ARE DONE WITH THE DAY
	// DONE FLAGS ARE ALWAYS RESET AFTER A DAY FINISHES
	if ( flag ){
	    for ( int i=0; i<numberOfWorkers; i++){
		doneWorker.set(i , false);
		finishedWorker.set(i, false);
	    }
	    // Splits are recounted from zero for each day.
	    numOfSplitWorkers=0;

	    // Splitting needs a spare worker. Each active worker whose day took more than 20000 ms
	    // gets a SplitEvent on its own channel, in ID order, until the spares run out; for
	    // example, with 1 spare and times of 25000 and 30000 ms, only worker 0 is split.
	    if (numberOfSpareWorkers >0){
		long minTime= Long.MAX_VALUE;
		for (int i=0; i<numberOfWorkers; i++){
		    if (minTime > executionTime[i]){
			minTime =  executionTime[i];
		    }
		}
		int workerLeft = numberOfSpareWorkers;
		int workerActive = numberOfWorkers;
		for (int i=0; i<workerActive; i++){
		    if (workerLeft == 0) break;
		    if (executionTime[i] > 20000L){
			numOfSplitWorkers++;
			SplitEvent splitEvent = new SplitEvent();
			splitEvent.worker_ID = i;
			splitEvent.howToSplit = 1;
			splitEvent.coordinate = 0.0f;
			exchangeResults = createResults(false,false);
			exchangeResults.setResultPayload(splitEvent.marshalling());
			writeResults("Sync/DownStream/"+i,exchangeResults);
			System.out.println("SPLIT :" + i);
			workerLeft--;
			System.out.println("LEFT WORKER = " + workerLeft);
		    }
		}
	    }
	    // The checkpoint count is reset before any checkpoint for the splits just ordered can be
	    // counted.
	    numOfFinishedSplittingWorkers=0;
	    // If no splits were ordered, the next day is broadcast at once; otherwise
	    // checkpointProcess broadcasts it after the last checkpoint arrives.
	    if (numOfSplitWorkers == 0) {
		numOfFinishedSplittingWorkers=0;
		StartNewDayEvent startNewDay = new StartNewDayEvent(0, endOfDayEvent.getDayNumber() + 1);
		System.out.println("All done: Day "+endOfDayEvent.getDayNumber());
		byte []bytes = startNewDay.marshalling();
		byte[] finalResult = new byte[buffer.length + EventType.EventSize[EventType.START_NEW_DAY]+1];
		for (int i = 0; i<buffer.length;i++){
		    finalResult[i]=buffer[i];
		}
		for (int i = 0; i<bytes.length;i++){
		    finalResult[buffer.length+i]= bytes[i];
		}
		finalResult[buffer.length+EventType.EventSize[EventType.START_NEW_DAY]] = (byte)0;
		buffer = new byte[0];
		System.out.println("FinalResult.length = " + finalResult.length);
		
		exchangeResults = createResults(false,false);
		exchangeResults.setResultPayload(finalResult);
		writeResults("Sync/DownStream",exchangeResults);
		time2 = System.currentTimeMillis();
		System.out.println("Day: "+endOfDayEvent.getDayNumber()
				   +"  Length: "+finalResult.length
				   +"  Time: "+(int)(time2-time1));
		// The next day's execution times are measured from this broadcast.
		time1=time2;
	    }
	}
    }

    /**
     * Runs once when the Sync/Bootstrap event arrives. It starts with only worker 0 active and
     * treats every other configured worker as a spare. It sizes the arrays for all workers, opens
     * record.txt in the working directory and sends day 1.
     */
    private void bootstrapProcess(NBEvent nbEvent) throws MapReduceException,
							  ServiceException,
							  NBEventException,
							  IOException {
	record = new File("record.txt");
	writer = new BufferedWriter(new FileWriter(record));
	// If the local host lookup fails, the exception is swallowed and the host name stays empty.
	hostName = "";
	try {
	    InetAddress address = InetAddress.getLocalHost();
	    hostName = address.getHostName();
	}catch(Exception ex){}
	numberOfWorkers = 1;
	// This reads the directive that the deployer sets to the total worker count; for example, a
	// value of 4 gives 1 active worker and 3 spares.
	numberOfSpareWorkers = Integer.parseInt(getProcessingDirectives().get("Number of Workers").toString())-1;
	// The arrays are sized for all workers, so spares that are activated later already have slots.
	executionTime = new long[numberOfSpareWorkers + numberOfWorkers];

	finishedWorker = new LinkedList<Boolean>();
	doneWorker = new LinkedList<Boolean>();

	for (int i = 0; i<numberOfWorkers+numberOfSpareWorkers; i++){
	    finishedWorker.add(new Boolean(false));
	    doneWorker.add(new Boolean(false));
	}

	StartNewDayEvent startEvent = new StartNewDayEvent(0, 1);
	// The start event is followed by a trailing 0 byte, matching the format of later new-day
	// messages.
	byte[] startMessage = new byte[EventType.EventSize[EventType.START_NEW_DAY]+1];
	byte[] start = startEvent.marshalling();
	for (int i =0; i<EventType.EventSize[EventType.START_NEW_DAY]; i++){
	    startMessage[i] = start[i];
	}
	
	startMessage[EventType.EventSize[EventType.START_NEW_DAY]] = (byte)0;
	exchangeResults.setResultPayload(startMessage);
	writeResults("Sync/DownStream",exchangeResults);
	// This starts the timer for day 1's execution times.
	time1=System.currentTimeMillis();

    }
}
