/*
 * Runs the coordination side of a day-by-day distributed simulation by reading messages from the
 * "CONTROLLER_DATA" stream and dispatching them by synopsis. Bootstrap must arrive first: it
 * allocates the per-worker tables and the record writer, then broadcasts the start of day 1. Each
 * upstream report is appended to a shared buffer and timed. When every active worker has reported
 * a day, the controller either broadcasts the buffer with the next day's start event, or sends
 * split requests to slow workers and waits for their checkpoints. Each checkpoint hands a restore
 * to a newly activated spare worker, and the last one triggers the broadcast.
 */
package ds.granules.naadsm.dynamicsplit;

import cgl.narada.event.NBEvent;
import cgl.narada.event.NBEventException;
import cgl.narada.service.ServiceException;

import ds.granules.dataset.Dataset;
import ds.granules.dataset.DatasetCollection;
import ds.granules.dataset.DatasetException;
import ds.granules.dataset.StreamingAccess;
import ds.granules.exception.MarshallingException;
import ds.granules.naadsm.dynamicsplit.event.Checkpoint;
import ds.granules.naadsm.dynamicsplit.event.EndOfDayEvent;
import ds.granules.naadsm.dynamicsplit.event.EndOfSimulationEvent;
import ds.granules.naadsm.dynamicsplit.event.EventType;
import ds.granules.naadsm.dynamicsplit.event.EventTypeFactory;
import ds.granules.naadsm.dynamicsplit.event.Restore;
import ds.granules.naadsm.dynamicsplit.event.SplitEvent;
import ds.granules.naadsm.dynamicsplit.event.StartNewDayEvent;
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
	 * Number of split requests sent in the current round; checkpointProcess broadcasts the next
	 * day once this many checkpoints have arrived.
	 */
	private int numOfSplitWorkers;
	private int currentDay;
	/**
	 * Counts checkpoints handled in the current round; upStreamProcess resets it to 0 whenever all
	 * active workers have finished a day.
	 */
	private Integer numOfFinishedSplittingWorkers;
	/**
	 * One flag per worker slot, covering both active and spare slots; set when a worker reports
	 * that its simulation has finished, and cleared after each completed day.
	 */
	private LinkedList<Boolean> finishedWorker;
	/**
	 * One flag per worker slot, set on any end-of-day report and cleared after each completed day.
	 */
	private LinkedList<Boolean> doneWorker;
	private boolean finished;
	/**
	 * Active workers hold ids 0..numberOfWorkers-1; getNextSpare extends that range.
	 */
	private int numberOfWorkers;
	private int numberOfSpareWorkers;
	/**
	 * Indexed by worker id: milliseconds from time1 until that worker's latest end-of-day report
	 * arrived.
	 */
	private long[] executionTime; // execution time
	private Results exchangeResults;
	/**
	 * Day reports of the current day with their end-of-day tails removed; it is emptied whenever a
	 * new day is broadcast.
	 */
	private byte[] buffer;
	
	long startTime = System.currentTimeMillis();
	long endTime;
	
	//Write to File
	File record;
	BufferedWriter writer;
	
	/**
	 * Start of the current day; set at bootstrap and again after each day's broadcast.
	 */
	long time1;
	long time2;
	
	String hostName;
	
	// manage idle workers
	private synchronized int getNextSpare() {
		// Moves one spare into the active range and returns its id; with 3 active and 1 spare it
		// returns 3, leaving 4 active and 0 spare.
		numberOfWorkers++;
		numberOfSpareWorkers--;
		return numberOfWorkers-1;
	}
	
	// constructor
	public Controller(){
    	setDomain("Generic" );
        setVersionInformation(new Long( 200 ));
        setOperationIdentifier("ABCDEFGHIJKLMN");
        finished = false;
        // Payload holder used by bootstrapProcess; the other paths create fresh ones.
        exchangeResults = createResults(false, false);
        buffer = new byte[0];
	}
	
	@Override
	public void execute() throws ProcessingException {
		StreamingAccess access = null;
		Dataset dataset;
		String datasetIdentifier = "CONTROLLER_DATA";
		DatasetCollection datasetCollection = getDatasetCollection();
		try {
			dataset = datasetCollection.getDataset(datasetIdentifier);
			if (dataset == null) {
				System.out.println("NULL DATASET!");
				return; // Should throw an exception here.
			}
			if (dataset.getDatasetType() == Dataset.STREAMING) {
				access = (StreamingAccess)dataset;
				if (access == null) {
					return;
				}

				// Drains the stream while data is available; messages with any other synopsis are
				// ignored.
				while (dataset.isDataAvailable()) {
					NBEvent nbEvent = access.getStreamingData();
					if (nbEvent == null) {
						System.out.println("Receive null message from Stream dataset");
						continue;
					}
				
					// *****************************************************************
					// from each worker, process the day information
					if (nbEvent.getContentSynopsis().equals("Sync/Bootstrap")) { // bootstrap
						bootstrapProcess(nbEvent);
					}
					else if (nbEvent.getContentSynopsis().equals("Sync/UpStream")) {
						upStreamProcess(nbEvent);
					}
					else if (nbEvent.getContentSynopsis().equals("Sync/Checkpoint")) {
						checkpointProcess(nbEvent);
					}
				
					// Set by upStreamProcess after the end-of-simulation broadcast, so the stream
					// is closed once the run is over.
					if (finished) {
						access.close();
					}
				}
			}
			else {
				System.err.println("Incorrect dataset:" + dataset.getDatasetType());
				return; // Should throw an exception here.
			}
		} catch (DatasetException de) {
			System.out.println("DatasetException");
			de.printStackTrace();
			
		} catch (ServiceException se) {
			System.out.println("ServiceException");
			se.printStackTrace();
			
		} catch (NBEventException nbee) {
			System.out.println("NBEventException");
			nbee.printStackTrace();
			
		} catch (IOException ioe) {
			System.out.println("IOException");
			ioe.printStackTrace();
			
		} catch (MapReduceException mre) {
			System.out.println("MapReduceException");
			mre.printStackTrace();
			
		} catch (MarshallingException me) {
			System.out.println("MarshallingException");
			me.printStackTrace();
			
		} 
	}
	
	// pick up the end of day message at the tail of the combined message
	private byte[] pickupEndOfDay(byte[] message) {
		// Copies the last EventSize[END_OF_DAY] bytes, so the message must be at least that long;
		// with a 40-byte message and a 12-byte event it copies bytes 28..39.
		int length = message.length;
		byte[] endOfDayArray = new byte[EventType.EventSize[EventType.END_OF_DAY]];
		for (int i = 0; i < EventType.EventSize[EventType.END_OF_DAY]; i++) 
		{
			endOfDayArray[i] = message[length-EventType.EventSize[EventType.END_OF_DAY]+i];
		}
		return endOfDayArray;
	}
	
	
	// append the second message, without its trailing end of day event, to the first
	private byte[] combineByte(byte[] message1, byte[] message2) {
		// Both branches give the same bytes; with a 30-byte buffer, a 40-byte message and a
		// 12-byte event, the result is 58 bytes, with message bytes 0..27 placed at 30..57.
		byte[] result;
		if (message1.length == 0) {
			result = new byte[message2.length - EventType.EventSize[EventType.END_OF_DAY]];
			for (int i = 0; i < message2.length - EventType.EventSize[EventType.END_OF_DAY]; i++) {
				result[i] = message2[i];
			}
		}
		else {
			result = new byte[message1.length + message2.length - EventType.EventSize[EventType.END_OF_DAY]];
			for (int i = 0; i < message1.length; i++) {
				result[i] = message1[i];
			}
			for (int i = 0; i < message2.length - EventType.EventSize[EventType.END_OF_DAY]; i++) {
				result[i+message1.length] = message2[i];
			}
		}
		return result;
	}
	
	// split process
	private synchronized void checkpointProcess(NBEvent nbEvent) throws MapReduceException, IOException, MarshallingException {
		// Called once per split worker, after that worker has answered a SplitEvent with its
		// checkpoint.
		Results resultsEx = ResultsFactory.getInstance().getResults(nbEvent.getContentPayload());  // de-marshalling
		byte[] reportBytes = resultsEx.getResultPayload(); 
		Checkpoint checkpoint = new Checkpoint();
		checkpoint = checkpoint.getBoundaries(reportBytes);
		Restore restore = new Restore();
		// The restore is filled from the checkpoint's serialized boundaries, so it carries the
		// same boundary values.
		restore.getBoundaries(checkpoint.addBoundaries());
			
		// The restore goes to the private topic of the newly activated id, not to the worker that
		// split.
		int newWorker = getNextSpare();
		System.out.println("Number of new worker: "+newWorker);
		restore.worker_ID = newWorker;
		exchangeResults = createResults(false, false);
		exchangeResults.setResultPayload(restore.addBoundaries());
		writeResults("Sync/DownStream/" + newWorker, exchangeResults);
		
		//notify all workers that spliting is done, they need to start simulation
		synchronized(numOfFinishedSplittingWorkers)
		{
			numOfFinishedSplittingWorkers++;
		}
		// The last expected checkpoint releases the day: the buffered reports plus the start of
		// day currentDay+1 are broadcast, then the buffer is cleared.
		if(numOfFinishedSplittingWorkers==numOfSplitWorkers)
		{
			StartNewDayEvent startNewDay = new StartNewDayEvent(0,currentDay+1);
			System.out.println();
			System.out.println("All done: Day " + (currentDay));
			byte[] bytes = startNewDay.marshalling();

			// Layout: buffer, start-of-day event, one trailing byte; a value of 0 in that byte
			// marks a continuing run, while the end of simulation uses 1.
			byte[] finalResult = new byte[buffer.length+EventType.EventSize[EventType.START_NEW_DAY]+1];
			
			for (int i = 0; i < buffer.length; i++) {
				finalResult[i] = buffer[i];
			}
			
			for (int i = 0; i < bytes.length; i++) {
				finalResult[buffer.length+i] = bytes[i];
			}	
			
			finalResult[buffer.length+EventType.EventSize[EventType.START_NEW_DAY]] = (byte)0;
			
			buffer = new byte[0];
			
			System.out.println("FinalResult.length = "+finalResult.length);
			Results ckptMessage = createResults(false, false);
			ckptMessage.setResultPayload(finalResult);
			writeResults("Sync/DownStream", ckptMessage);
			
			time2 = System.currentTimeMillis();
			System.out.println("Day: " + (currentDay) + "  Length: " + finalResult.length + "  Time: "+(int) (time2-time1));
			time1 = time2;
		}
	}
	
	// upstream process
	private synchronized void upStreamProcess(NBEvent nbEvent) throws MapReduceException, ServiceException, NBEventException, IOException, MarshallingException {
		// This local copy shadows the field, so every loop below uses the active count as it was
		// on entry.
		int numberOfWorkers = this.numberOfWorkers;
			Results resultsEx = ResultsFactory.getInstance().getResults(nbEvent.getContentPayload());  // de-marshalling
			byte[] reportBytes = resultsEx.getResultPayload();
			
			// The end-of-day tail is dropped before buffering; it is parsed separately below.
			buffer = combineByte(buffer, reportBytes);
			EndOfDayEvent endOfDayEvent = (EndOfDayEvent) EventTypeFactory.createEventType(pickupEndOfDay(reportBytes));
					
			
			// checkpointProcess reads this later to number the next day.
			currentDay = endOfDayEvent.getDayNumber();
			
			// 1.identify when and what to split
			// 2.reset day identifier
			// 3.launch a SplitDaily event to specify where to split
			
			int num = endOfDayEvent.getWorkerID();
			long elapsedTime = System.currentTimeMillis()-time1;
			// Time since the day started, stored per reporting worker; split decisions below read
			// these values.
			executionTime[num] = elapsedTime;
			
			if (endOfDayEvent.isFinished()) {
				
				// print execution times
				for( int i = 0; i < numberOfWorkers; i++)
				{
					System.out.println( executionTime[i] + " " );
				}	
				System.out.println();
				
				// A finished worker also counts as done for this day.
				finishedWorker.set(endOfDayEvent.getWorkerID(), true);
				doneWorker.set(endOfDayEvent.getWorkerID(),true);
				// check whether all simulation domains have finished
				boolean flag = true;
				for (int i = 0; i < numberOfWorkers; i++) {
					if (!finishedWorker.get(i)) {
						flag = false;
						break;
					}
				}
				// if all simulation domains have finished
				if (flag) {
					// send the end of simulation message
					System.out.println("All finished: Day " + (endOfDayEvent.getDayNumber()));

					endTime = System.currentTimeMillis();
					System.out.println("Elapsed Time ="+(endTime-startTime));
					EndOfSimulationEvent endOfSimulationEvent = new EndOfSimulationEvent();
					byte[] bytes = endOfSimulationEvent.marshalling();

					byte[] finalResult = new byte[buffer.length+EventType.EventSize[EventType.END_OF_SIMULATION]+1];
					
					for (int i = 0; i < buffer.length; i++) {
						finalResult[i] = buffer[i];
					}
					
					for (int i = 0; i < bytes.length; i++) {
						finalResult[buffer.length+i] = bytes[i];
					}	
					
					finalResult[buffer.length+EventType.EventSize[EventType.END_OF_SIMULATION]] = (byte)1;
					
					exchangeResults = createResults(true, true);
					
					exchangeResults.setResultPayload(finalResult);
					
					writeResults("Sync/DownStream", exchangeResults);

					// "END" is sent on the separate Sync/Result topic, besides the downstream
					// broadcast.
					Results results = createResults(true, true);
					
					String res = "END"; 

					results.setResultPayload(res.getBytes());
					
					writeResults("Sync/Result", results);
					
					// record.txt gets the last day number, the broadcast length and the day time,
					// and is then closed; no later write can follow.
					writer.write(""+endOfDayEvent.getDayNumber());
					writer.newLine();
					writer.write(""+finalResult.length);
					writer.newLine();
					
					time2 = System.currentTimeMillis();
					writer.write(""+(int) (time2-time1));
					System.out.println("Day: " + (endOfDayEvent.getDayNumber()) + "  Length: " + finalResult.length + "  Time: "+(int) (time2-time1));
					time1 = time2;
					
					writer.newLine();					
					System.out.println("Writer Closed!");
					writer.close();					
					// Makes execute close the stream after this message.
					finished = true;
					System.out.println("Invoked Termination Condition Reached on Controller.");
					return;
				}
			}
			else {
				doneWorker.set(endOfDayEvent.getWorkerID(),true);
			}
			
			// 记录每个线程结束的时间
			boolean flag = true;
			// The day is complete once every active id has reported.
			for (int i = 0; i < numberOfWorkers; i++) {
				if (!doneWorker.get(i)) {
					flag = false;
					break;
				}
			}
			
			System.out.print(endOfDayEvent.getWorkerID()+" ");
			if (flag) {
				// The folder is the Resource's -Ddynamicsplit.outputDir, by default the path below.
				// A folder that cannot be written costs only the times, not the day broadcast.
				try {
					// Appends one line per completed day with the times of all slots, spares
					// included; a folder that cannot be written only loses this line.
					File file = new File(System.getProperty("dynamicsplit.outputDir", "/s/chopin/e/proj/granules/jdoe/Granules/trunk/bin"), "execution_time.txt");
					FileWriter fw;
					if (!file.exists()) {
						file.createNewFile();
						fw = new FileWriter(file, false);
					}
					else {
						fw = new FileWriter(file, true);
					}
					System.out.println("");
					System.out.println("====================");
					for( int i = 0; i < executionTime.length; i++)
					{
						fw.write(executionTime[i] + " ");
						System.out.print(executionTime[i]/1000 + " " );
					}	
					fw.write("\n");
					fw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				System.out.println("");
				System.out.println("====================");
				
				// Clears flags for all active slots so the next day starts from none reported.
				for(int i = 0; i < numberOfWorkers; i++){
					doneWorker.set(i, false);
					finishedWorker.set(i, false);
				}
				numOfSplitWorkers=0;
				// Splits happen only while spare workers remain.
				if( numberOfSpareWorkers > 0 ){
					// find the minimum, largest and second largest execution times
					long minTime = Long.MAX_VALUE;
					long maxTime = Long.MIN_VALUE;
					long secondMaxTime = Long.MIN_VALUE;
					
					// Finds the largest and second largest times; for 5000, 20000 and 9000 it
					// yields a maximum of 20000 and a second of 9000.
					for (int i = 0; i < numberOfWorkers; i++) {
							if( minTime > executionTime[i] ) minTime = executionTime[i];
							if( maxTime < executionTime[i] ) {
								secondMaxTime = maxTime;
								maxTime = executionTime[i];
							}
							else{
								if(secondMaxTime < executionTime[i])
									secondMaxTime = executionTime[i];
							}
					}
					
					int workerLeft = numberOfSpareWorkers;
					int workerActive = numberOfWorkers;
					
					double dWorkerLeft = 1.0*workerLeft;
					double dWorkerActive = 1.0*workerActive;
					
					// Simplifies to (active-1)/(active+spare-2)+1; with 2 active and 2 spare it is
					// 1.5, giving thresholds 12000 and 22500, and with 1 active the rate is
					// exactly 1.
					double rate = 1.0*((dWorkerActive-1.0)/(dWorkerActive+dWorkerLeft))*((dWorkerLeft+dWorkerActive)/(dWorkerActive+dWorkerLeft-2.0))+1.0;
					
					int lowThreshold = (int)(8000.0*rate);
					int highThreshold  = (int)(15000.0*rate);
					
					// A worker splits if its time reaches the low threshold and it is the only
					// active worker, or it exceeds the high threshold, or its time is at least 1.5
					// times the second largest time. With rate 1.5, a time of 13000 is skipped
					// because it is below 19500, while 25000 splits.
					for( int i = 0; i < workerActive; i++ )
					{
						if( workerLeft == 0 ) break;
						
						if( executionTime[i] < lowThreshold ) continue;
						else if(  !( (workerActive == 1) || (executionTime[i] > highThreshold) || (executionTime[i] >= 1.5*secondMaxTime) ) ) continue;
						else
						{
							numOfSplitWorkers++;
							SplitEvent splitEvent = new SplitEvent();
							splitEvent.worker_ID = i;
							splitEvent.howToSplit = 1;
							splitEvent.coordinate = (float)0.0;
							exchangeResults = createResults(false, false);
							exchangeResults.setResultPayload(splitEvent.marshalling());
							writeResults("Sync/DownStream/"+i, exchangeResults);
							System.out.println("SPLIT :"+i );
							
							System.out.println("rate:" + rate + " low:" + lowThreshold + " high:" + highThreshold );
							
							// Each split reserves one spare; the actual id is taken later in
							// checkpointProcess through getNextSpare.
							workerLeft--;
							System.out.println("LEFT WORKER = " + workerLeft);
						}
					}
				}	
				numOfFinishedSplittingWorkers=0;
				
				//notify all workers to start simulation
				if(numOfSplitWorkers==0)
				{
					numOfFinishedSplittingWorkers=0;
					StartNewDayEvent startNewDay = new StartNewDayEvent(0,endOfDayEvent.getDayNumber()+1);
					System.out.println();
					System.out.println("All done: Day " + (endOfDayEvent.getDayNumber()));
					byte[] bytes = startNewDay.marshalling();

					byte[] finalResult = new byte[buffer.length+EventType.EventSize[EventType.START_NEW_DAY]+1];
					
					for (int i = 0; i < buffer.length; i++) {
						finalResult[i] = buffer[i];
					}
					
					for (int i = 0; i < bytes.length; i++) {
						finalResult[buffer.length+i] = bytes[i];
					}	
					
					finalResult[buffer.length+EventType.EventSize[EventType.START_NEW_DAY]] = (byte)0;
					
					buffer = new byte[0];
					
					System.out.println("FinalResult.length = "+finalResult.length);
					exchangeResults = createResults(false, false);
					exchangeResults.setResultPayload(finalResult);
					writeResults("Sync/DownStream", exchangeResults);
					time2 = System.currentTimeMillis();
					System.out.println("Day: " + (endOfDayEvent.getDayNumber()) + "  Length: " + finalResult.length + "  Time: "+(int) (time2-time1));
					time1 = time2;
					
				}			
				
			}
		
	}
	
	// bootstrap process
	private void bootstrapProcess(NBEvent nbEvent) throws MapReduceException, ServiceException, NBEventException, IOException {
		
		// Must run before any upstream or checkpoint message, because the lists, the time table
		// and the writer are created here; record.txt is overwritten in the working directory.
		record = new File("record.txt");
		writer = new BufferedWriter(new FileWriter(record));
		hostName = "";
		
		try {
			InetAddress address = InetAddress.getLocalHost();
			hostName = address.getHostName();
		}
		catch (Exception e) {
			
		}
		
		// set spare workers
		numberOfWorkers = 1;
		// The directive set by Deployer counts all workers: 1 starts active and the rest are
		// spare, so 4 gives 1 active, 3 spare and tables of size 4.
		numberOfSpareWorkers = Integer.parseInt(getProcessingDirectives().get("Number of Workers").toString())-1;
		executionTime = new long[numberOfSpareWorkers+numberOfWorkers];
		// initial all false
		finishedWorker = new LinkedList<Boolean>();
		doneWorker = new LinkedList<Boolean>();
		for (int i = 0; i < numberOfWorkers+numberOfSpareWorkers; i++) {
			finishedWorker.add(new Boolean(false));
			doneWorker.add(new Boolean(false));
		}
		
		
		// Day 1 start message: the event followed by a 0 byte, matching the later day broadcasts.
		StartNewDayEvent startEvent = new StartNewDayEvent(0,1);
		byte[] startMessage = new byte[EventType.EventSize[EventType.START_NEW_DAY]+1];
		byte[] start = startEvent.marshalling();
		for (int i = 0; i < EventType.EventSize[EventType.START_NEW_DAY]; i++) {
			startMessage[i] = start[i];
		}
		startMessage[EventType.EventSize[EventType.START_NEW_DAY]] = (byte)0;
		exchangeResults.setResultPayload(startMessage);
		writeResults("Sync/DownStream", exchangeResults);
		// Day 1 timing starts after the broadcast.
		time1 = System.currentTimeMillis();
		
	}
	
	
}
