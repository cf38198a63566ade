/*
 * Runs one worker of a split NAADSM simulation by bridging a streaming dataset and an external
 * process. The first execute call starts the process through the JavaGenericComputation bridge
 * with this object as its message handler, opens a per-worker log and queues marshalled split
 * events in buffer. Each execute then drains the worker's streaming dataset and hands every
 * Sync/DownStream event to downStreamProcess, which puts the queued split events in front of the
 * first payload only, strips a trailing flag byte and sends the rest to the process. Replies from
 * the process arrive through handleMessage and are written upstream as Sync/UpStream results.
 */
package ds.granules.naadsm.staticsplit;

import cgl.narada.event.NBEvent;
import cgl.narada.event.NBEventException;
import cgl.narada.service.ServiceException;

import ds.granules.bridge.JavaByteMessage;
import ds.granules.bridge.JavaGenericComputation;
import ds.granules.bridge.JavaMessageHandler;
import ds.granules.dataset.Dataset;
import ds.granules.dataset.DatasetCollection;
import ds.granules.dataset.DatasetException;
import ds.granules.dataset.StreamingAccess;
import ds.granules.exception.MarshallingException;
import ds.granules.naadsm.staticsplit.event.EventType;
import ds.granules.naadsm.staticsplit.event.EventTypeFactory;
import ds.granules.naadsm.staticsplit.event.SplitEvent;
import ds.granules.naadsm.staticsplit.event.StartNewDayEvent;
import ds.granules.operation.MapReduceBase;
import ds.granules.operation.MapReduceException;
import ds.granules.operation.ProcessingException;
import ds.granules.results.Results;
import ds.granules.results.ResultsFactory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Worker of the MapReduce computation; it runs the external NAADSM process
 * and relays messages between that process and the streaming data sets
 */
public class Worker extends MapReduceBase implements JavaMessageHandler {

	/**
	 * Bridge to the external simulation process
	 */
	JavaGenericComputation jc;
	
	private boolean finished;
	/**
	 * Marshalled split events built during setup; they go in front of the first downstream
	 * payload, and then the field is set to null so they are sent only once.
	 */
	private byte [] buffer;
	
	/**
	 * Writer for the per-worker log file, opened during setup and written only when silent is
	 * false.
	 */
	FileWriter writer;
	BufferedWriter out;
	
	boolean started;
	
	/**
	 * Command line for the external process; a non-empty cmdLine directive replaces this default.
	 */
	String sysCommand;
	
	File output;
	
	/**
	 * Returns a new array holding message1 followed by message2, and both must be non-null; an
	 * empty message1 yields a plain copy of message2, so lengths 0 and 8 give 8 bytes while 8 and
	 * 8 give 16.
	 */
	private byte [] combineByte(byte [] message1, byte [] message2){
		
		byte [] result = null;
		
		if (message1.length == 0){
			result = new byte[message2.length];
			for (int i = 0; i < message2.length; i++){
				result[i] = message2[i];
			}
		} else {
			result = new byte[message1.length + message2.length];
			for (int i = 0; i < message1.length; i++){
				result[i] = message1[i];
			}
			
			for (int i = 0; i < message2.length; i++){
				result[i + message1.length] = message2[i];
			}
		}
		
		return result;
	}
	
	/**
	 * Constructor; Sets up some information about the operation
	 */
	public Worker() {
		// Setup basic version information
		setDomain("Generic");
		
		setVersionInformation(200);
		
		//assign some identifier to the operation
		setOperationIdentifier("ABCDEFGHIJKLMN");
		sysCommand = "/s/chopin/e/proj/granules/jdoe/dis-naadsm/naadsm-3.2.7/bin/naadsm -h /s/chopin/e/proj/granules/jdoe/dis-naadsm/660000_population_scaled_from_kansas_9_infected.xml /s/chopin/e/proj/granules/jdoe/dis-naadsm/Kansas_params_SlowerDetection_HigherInfectionRate.xml";
		
		started = false;
		
		finished = false;
		
		silent = true;
		
		jc = new JavaGenericComputation("Worker");
		
		buffer = new byte[0];
		
		// create a Results object that can store the computation outcome
		this.exchangeResults = createResults(false, false);
	}

	/**
	 * When true, suppresses the hex dumps of traffic to and from the process; the constructor sets
	 * it true.
	 */
	private boolean silent;
	/**
	 * On the first call starts the external process and queues the split
	 * events, then forwards the downstream data to the process
	 */
	@Override
	public void execute() throws ProcessingException {
		try {
			if (!started) {
				// The flag is set before the work below, so if that work fails partway, for
				// example with a NumberFormatException from a directive that the outer catch
				// prints, later calls still skip setup.
				started = true;
				
				try {
					
					String cmdLine = this.getProcessingDirectives().getProperty("cmdLine");
					if (cmdLine != null && !cmdLine.isEmpty()){
						sysCommand = cmdLine;
					}
					// Passing this as the handler routes messages from the process to
					// handleMessage.
					jc.startExecution(sysCommand, 0, this);
					
					// The Worker Number directive must be an integer; it names the log file
					// output<num>.log and picks the region this worker keeps in the split loops
					// below.
					int num = Integer.parseInt(this.getProcessingDirectives().getProperty("Worker Number"));
					output = new File("./output" + num + ".log");
					writer = new FileWriter(output);
			     	out = new BufferedWriter(writer);
					
			     	int log2H = Integer.parseInt(this.getProcessingDirectives().getProperty("Number H"));
			     	int log2V = Integer.parseInt(this.getProcessingDirectives().getProperty("Number V"));
			     	// Number H and Number V are base-2 exponents; h is the grid width that turns
			     	// num into the row index num/h below.
			     	int v = (int)Math.pow(2, log2V);
			     	int h = (int)Math.pow(2,log2H);
			     	// The bounds must be integer strings; they are parsed as ints and widened to
			     	// float so halving can give fractions.
			     	float leftBound = Integer.parseInt(this.getProcessingDirectives().getProperty("Left Bound"));
			     	float rightBound = Integer.parseInt(this.getProcessingDirectives().getProperty("Right Bound"));
			     	float lowerBound = Integer.parseInt(this.getProcessingDirectives().getProperty("Lower Bound"));
			     	float upperBound = Integer.parseInt(this.getProcessingDirectives().getProperty("Upper Bound"));
			     	
			     	// halve the region per level according to the worker number; the split
			     	// events are sent ahead of the first downstream message
			     	for(int i = 0; i < log2H; i++){
			     		float where = (leftBound + rightBound)/2;
			     		int pivot = (int)Math.pow(2, (log2H - i));
			     		// Tests bit log2H-1-i of num, most significant first: 0 keeps the left
			     		// half (way 1), 1 keeps the right half (way 2). With log2H=2, num=2 and
			     		// bounds 0..100, i=0 gives pivot 4 and 2 is not below 2, so way 2 at 50;
			     		// i=1 gives pivot 2 and 0 is below 1, so way 1 at 75, leaving 50..75.
			     		if ((num % pivot) < (pivot/2)){
			     			SplitEvent splitEvent = new SplitEvent(num, 1, where);
			     			rightBound = where;
			     			byte [] send = splitEvent.marshalling();
			     			buffer = combineByte(buffer, send);
			     		} else {
			     			SplitEvent splitEvent = new SplitEvent(num, 2, where);
			     			leftBound = where;
			     			byte [] send = splitEvent.marshalling();
			     			buffer = combineByte(buffer, send);
			     		}
			     	}
			     	
			     	// Vertical splits apply the same bit test to the row num/h; way 3 keeps the
			     	// upper half and way 4 the lower. With h=4, num=6 and log2V=1 the row is 1,
			     	// and 1%2 is not below 1, so way 4.
			     	for (int i = 0; i < log2V; i++){
			     		float where = (lowerBound + upperBound)/2;
			     		int pivot = (int)Math.pow(2, (log2V - i));
			     		if (((num/h) % pivot) < (pivot/2)){
			     			SplitEvent splitEvent = new SplitEvent(num, 3, where);
			     			System.out.println("Number of worker: " + num);
			     			System.out.println("Split way: 3");
			     			System.out.println("Where: " + where);
			     			lowerBound = where;
			     			byte [] send = splitEvent.marshalling();
			     			buffer = combineByte(buffer, send);
			     		} else {
			     			SplitEvent splitEvent = new SplitEvent(num, 4, where);
			     			System.out.println("Number of worker: " + num);
			     			System.out.println("Split way: 4");
			     			System.out.println("Where: " + where);
			     			upperBound = where;
			     			byte [] send = splitEvent.marshalling();
			     			buffer = combineByte(buffer, send);
			     		}
			     	}
			     	
				} catch (IOException e){
					e.printStackTrace();
				}
			}
			
			// get the Data set that the worker should read from
			DatasetCollection dc = null;
			StreamingAccess sd = null;

			// retrieve the streaming data set ID for this worker
			String dsStreamID = "WORKER_DATA" + this.getProcessingDirectives().getProperty("Worker Number");
						
			// access the data set collection that is available on the local resource
			dc = this.getDatasetCollection();
			
			// Without a local dataset collection the call returns before reading anything; setup
			// already done stays done.
			if (dc == null) {
				return;
			}
			
			try {
				// access the streaming data set
				Dataset dataset = dc.getDataset(dsStreamID);
				
				if(dataset == null){
					System.err.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!DATASET IS NULL!!!!!!!!!!!!!!!");
					return;
				}
				
				if (dataset.getDatasetType() == Dataset.STREAMING) {
					sd = (StreamingAccess) dataset;
				} else {
					System.err.println("Incorrect dataset:" + dataset.getDatasetType());
					return;
				}
				if(sd == null){
					System.err.println("The dataset is null!");
					return;
				}
				// Drains everything available now; events with any other synopsis are read and
				// dropped.
				while(dataset.isDataAvailable()){
					NBEvent nbEvent = sd.getStreamingData();
					if(nbEvent != null){
						
						if(nbEvent.getContentSynopsis().equals("Sync/DownStream")){
							
							downStreamProcess(nbEvent);
							
							if (finished){
							}
																					
						}
						
					}
					
				}
				
			} catch (DatasetException e) {
				System.out.println("DatasetException");
				e.printStackTrace();
				return;
			} catch (ServiceException e) {
				System.out.println("ServiceException");
				e.printStackTrace();
				return;
			} catch (NBEventException e) {
				System.out.println("NBEventException");
				e.printStackTrace();
				return;
			} catch (IOException e) {
				System.out.println("IOException");
				e.printStackTrace();
				return;
			} catch (MapReduceException e) {
				System.out.println("MapReduceException");
				e.printStackTrace();
				return;
			}catch (MarshallingException e) {
				System.out.println("MarshallingException");
				e.printStackTrace();
				return;
			}
		} catch (Exception e){
			e.printStackTrace();
			return;
		}
	}
	
	private void downStreamProcess(NBEvent nbEvent) throws ServiceException, NBEventException, IOException, MapReduceException, MarshallingException, NullPointerException {
		int num = Integer.parseInt(this.getProcessingDirectives().getProperty("Worker Number"));
		// A payload that decodes to no Results, or to Results with no payload, sends nothing and
		// leaves the buffer for the next event.
		Results results = ResultsFactory.getInstance().getResults(nbEvent.getContentPayload());
		if (results == null){
			return;
		}
		byte [] send = results.getResultPayload();
		
		if (send == null){
			return;
		}
	
		// Only the first payload that gets this far finds buffer non-null; the split events go in
		// front of it, so a 24-byte buffer and a 20-byte payload give 44 bytes.
		if (buffer != null){
			byte [] extraSend = new byte[send.length + buffer.length];
			for (int k = 0; k < buffer.length; k++){
				extraSend[k] = buffer[k];
			}
			for (int k = 0; k < send.length; k++){
				extraSend[k + buffer.length] = send[k];
			}
			
			buffer = null;
			send = extraSend;
		}
		
		// the trailing byte selects the handling: 0 means the payload ends with a
		// start-new-day event that gets tagged with this worker's number
		if (send[send.length - 1] == 0){
    		JavaByteMessage jbm = new JavaByteMessage(5);
    		byte [] start = new byte [EventType.EventSize[EventType.START_NEW_DAY]];
    		
    		for(int i = 0; i < EventType.EventSize[EventType.START_NEW_DAY]; i++){
    			start[i] = send[send.length - 1 - EventType.EventSize[EventType.START_NEW_DAY] + i];
    		}
    		
    		StartNewDayEvent startEvent = (StartNewDayEvent)EventTypeFactory.createEventType(start);
    		startEvent.setWorker(num);
    		start = startEvent.marshalling();
    		
    		// Drops the flag byte, then overwrites the last S bytes with the re-marshalled event
    		// that now carries this worker's number.
    		byte [] bytes = new byte[send.length - 1];
    		for(int i = 0; i < send.length - 1; i++){
    			bytes[i] = send[i];
    		}
    		
    		for(int i = 0; i < EventType.EventSize[EventType.START_NEW_DAY]; i++){
    			bytes[bytes.length - EventType.EventSize[EventType.START_NEW_DAY] + i] = start[i];
    		}
    		
    		jbm.setInput(bytes);
    		byte [] totalMessage = jbm.toByteArray();
    		
    		if(!silent){
    			out.write("----------------ALL Send to NAADSM:-------------------\n");
    			for (int i = 0; i < totalMessage.length; i++){
    				out.write(Integer.toHexString(totalMessage[i]) + " ");
    			}
    			out.newLine();
    			
	    		System.out.println("----------------ALL Send to NAADSM:-------------------");
				for (int i = 0; i < totalMessage.length; i++){
					System.out.print(Integer.toHexString(totalMessage[i]) + " ");
				}
				System.out.println();
				System.out.println("---------------------------------------------------");
    		}
    		
    		jc.sendMessage(jbm);
		} else if (send[send.length - 1] == 1){
    		JavaByteMessage jbm = new JavaByteMessage(5);
    		
    		byte [] bytes = new byte[send.length - 1];
    		for(int i = 0; i < send.length - 1; i++){
    			bytes[i] = send[i];
    		}
    		    		
    		jbm.setInput(bytes);
    		byte [] totalMessage = jbm.toByteArray();
    		
    		if(!silent){
    			out.write("----------------ALL Send to NAADSM:-------------------\n");
    			for (int i = 0; i < totalMessage.length; i++){
    				out.write(Integer.toHexString(totalMessage[i]) + " ");
    			}
    			out.newLine();
    			
	    		System.out.println("----------------ALL Send to NAADSM:-------------------");
				for (int i = 0; i < totalMessage.length; i++){
					System.out.print(Integer.toHexString(totalMessage[i]) + " ");
				}
				System.out.println();
				System.out.println("---------------------------------------------------");
    		}
    		
    		jc.sendMessage(jbm);
		}
	}
	
	/**
	 * Forwards a message from the external process upstream
	 */
	@Override
	public void handleMessage(byte[] message) {
		if(!this.silent){
			try {
				out.write("----------------Got From NAADSM:-------------------\n");
				for (int i = 0; i < message.length; i++){
					out.write(Integer.toHexString(message[i]) + " ");
				}
				out.newLine();
			
				System.out.println("----------------Got From NAADSM:-------------------");
				for (int i = 0; i < message.length; i++){
					System.out.print(Integer.toHexString(message[i]) + " ");
				}
				System.out.println();
				System.out.println("---------------------------------------------------");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Locks on the shared results field so concurrent callbacks write upstream one at a time;
		// each message gets its own local Results, which shadows the field.
		synchronized (this.exchangeResults){
			// The raw message is wrapped in a JavaByteMessage and only its input part goes
			// upstream.
			JavaByteMessage jbm = new JavaByteMessage(message);
			Results exchangeResults = createResults(false, false);
			exchangeResults.setResultPayload(jbm.getInput());
			try {
				this.writeResults("Sync/UpStream", exchangeResults);
			} catch (MapReduceException e) {
				e.printStackTrace();
			}
		}
	}
	
	// results object to use while writing the data
	private Results exchangeResults;
}
