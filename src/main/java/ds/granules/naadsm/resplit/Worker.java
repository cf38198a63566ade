/*
 * Runs one external NAADSM simulation process per worker and relays binary events between it and
 * the worker's streaming dataset. Each execute call drains the dataset: general downstream events
 * go through downStreamProcess, events addressed to this worker's number are forwarded directly,
 * and restore events make the worker active through activation. Replies from the process arrive in
 * handleMessage, which writes them upstream and splits off the checkpoint bytes when a checkpoint
 * request has set checkpointProcess. The active and checkpointProcess flags are shared by these
 * synchronized methods, and the first execute call must launch the process before anything can be
 * forwarded to it.
 */
package ds.granules.naadsm.resplit;

import cgl.narada.event.NBEvent;
import cgl.narada.event.NBEventException;
import cgl.narada.service.ServiceException;

import ds.granules.bridge.JavaByteMessage;
import ds.granules.bridge.JavaGenericComputation;
import ds.granules.bridge.JavaMessageHandler;
import ds.granules.dataset.Dataset;
import ds.granules.dataset.DatasetCollection;
import ds.granules.dataset.StreamingAccess;
import ds.granules.exception.MarshallingException;
import ds.granules.naadsm.resplit.event.Checkpoint;
import ds.granules.naadsm.resplit.event.EventType;
import ds.granules.naadsm.resplit.event.EventTypeFactory;
import ds.granules.naadsm.resplit.event.RequestForFTCheckpoint;
import ds.granules.naadsm.resplit.event.StartNewDayEvent;
import ds.granules.operation.MapReduceBase;
import ds.granules.operation.MapReduceException;
import ds.granules.operation.ProcessingException;
import ds.granules.results.Results;
import ds.granules.results.ResultsFactory;
import ds.granules.util.MD5Checksum;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

/**
 * Bridges streamed events to and from an external NAADSM process.
 * A worker starts as a spare; worker 0 starts active. While active, downstream
 * events are forwarded to the NAADSM tool and its replies are written upstream.
 * A restore request activates the worker and forwards the payload to NAADSM.
 * After a checkpoint request, the next checkpoint reply is split: the checkpoint
 * bytes go out asynchronously, the remaining bytes go upstream.
 */
public class Worker extends MapReduceBase implements JavaMessageHandler
{
    /**
     * Connection to the external NAADSM process: startSpare launches it with this object as the
     * handler of its replies, and sendMessage forwards events to it.
     */
    JavaGenericComputation jc;
    /**
     * active decides whether non-restore events are forwarded; only worker 0 at start or a restore
     * event sets it, and a REQUEST_FOR_FT_CHECKPOINT whose active() is false clears it.
     */
    private boolean active, finished; //Spare
    private byte[] buffer;
    FileWriter writer;
    BufferedWriter out;
    /**
     * Set by a checkpoint request and cleared once handleMessage has split the next checkpoint
     * reply, so each request splits one reply.
     */
    boolean checkpointProcess;
    /**
     * Ensures the process is launched once, on the first execute call.
     */
    boolean started;
    
    String sysCommand;
    
    /**
     * Replaced by a fresh Results before each write in handleMessage, so the value built in the
     * constructor is never written.
     */
    private Results exchangeResults;
    
    /**
     * When false, every message to or from the process is dumped in hex to standard output.
     */
    private boolean silent;
    
    File output;
    
    private int workerNumber;
    
	public Worker()
	{
	    // The operation identity is fixed; each worker is told apart only by its processing
	    // directives, chiefly "Worker Number" and "cmdLine".
	    setDomain("Generic");
        setVersionInformation(200);
        setOperationIdentifier("ABCDEFGHIJKLMN");
        started = false;
        finished = false;
        silent = true;
        active = false;
		jc = new JavaGenericComputation("Worker");
		buffer = new byte[0];
		exchangeResults = createResults(false, false);
		checkpointProcess = false;
    }

	private synchronized void syncExecution()
	{
	    try
		{
		    // A missing or non-numeric worker number throws NumberFormatException, which the outer
		    // catch prints, so the whole execution is skipped.
		    int num = Integer.parseInt(getProcessingDirectives().getProperty("Worker Number"));
		    workerNumber = num;
		    
		    if(!started)
			{
			    startSpare();
			    started = true;
			    // Worker 0 begins active; every other worker stays a spare until a restore event
			    // addressed to it arrives.
			    if(num == 0)
			    {
			        active = true;
			    }
			}
		    
			StreamingAccess streamingDs = null;
			// Each worker reads its own dataset, for example worker 3 reads WORKER_DATA3.
			String workerDatasetID = "WORKER_DATA"+getProcessingDirectives().getProperty("Worker Number");
        
			DatasetCollection dsCol = getDatasetCollection();
			
			if(dsCol == null){
			    return;
			}
			Dataset ds = dsCol.getDataset(workerDatasetID);
			if(ds == null){
			    System.err.println("DATASET IS NULL!!!!!!!!!!!!!!!");
			    return;
			}
			
			// STREAMING is the only dataset type cast to StreamingAccess; any other type ends this
			// execution.
			if(ds.getDatasetType() == Dataset.STREAMING)
			{
				streamingDs = (StreamingAccess) ds;				
			}
			else
			{
				System.err.println("Incorrect dataset:"+ds.getDatasetType());
				return;
			}
			
			if(streamingDs != null)
			{		    
				// Drains every available event in one call; a null event is skipped without ending
				// the loop.
				while(ds.isDataAvailable())
				{
					NBEvent event = streamingDs.getStreamingData();
					
					if(event == null){
					    continue;
					}
					
					if(event.getContentSynopsis().equals("Sync/DownStream")){
					    downStreamProcess(event);
						continue;
					}
					
					if(event.getContentSynopsis().equals("Sync/CheckpointRequest")){
				        System.out.println("Worker "+num+" got checkpoint request!");
					    // An inactive worker returns here, which ends the whole drain, not just
					    // the handling of this event.
					    if(!active){
					        return;
					    }
					    
					    Results r = ResultsFactory.getInstance().getResults(event.getContentPayload());
					    
					    byte[] dataB = r.getResultPayload();
					    RequestForFTCheckpoint rcp = (RequestForFTCheckpoint) EventTypeFactory.createEventType(dataB);
					    rcp.setWorkerID(num);
						// The marshalled request is appended to buffer; a null or empty buffer
						// simply takes the new bytes.
						if(buffer == null){
						    buffer = rcp.marshalling();
						} else if(buffer.length == 0){
						    buffer = rcp.marshalling();
						} else{
						    byte[] array = rcp.marshalling();
						    buffer = Controller.combineByte(buffer, array);
						}
					    // Makes handleMessage treat the next checkpoint reply from the process as
					    // checkpoint bytes followed by output bytes.
					    checkpointProcess = true;
					// Events addressed to this worker
					} else if(event.getContentSynopsis().equals("Sync/DownStream/"+num)){
					    byte[] data = event.getContentPayload();
					    Results r = ResultsFactory.getInstance().getResults(data);
					    byte[] bb = r.getResultPayload();
					    // Only the first event picks the branch; for a restore, activation
					    // forwards the whole payload, not just this event.
					    EventType eventType = Controller.parseEvents(bb).getFirst();
					    
					    // Receive Restore request
					    if(eventType.getType() == EventType.RESTORE || eventType.getType() == EventType.MULTI_RESTORE){
					        activation(event);
					    }
					    else {
						    // A spare ignores non-restore events, and the return also stops the
						    // rest of the drain.
						    if(!active){
						        return;
						    }					    
						    if(eventType.getType() == EventType.REQUEST_FOR_FT_CHECKPOINT)
						    {
						        RequestForFTCheckpoint checkpoint = (RequestForFTCheckpoint)eventType;
						        // The request is still forwarded below because active was true
						        // when checked; only later events are dropped.
						        if(!(checkpoint.active())){
						            active = false;
						        }
						    }						    
						    
						    // Only the single parsed event is re-marshalled and sent, so any
						    // further events in the same payload are not forwarded.
						    JavaByteMessage msg = new JavaByteMessage(5); 
				            byte[] ba = eventType.marshalling();
				            msg.setInput(ba);
				            byte[] message = msg.toByteArray();
				            if(!silent)
	                        {
	                            System.out.println("----------------ALL Send to NAADSM:-------------------");
	                            for(int i=0; i<message.length;i++)
	                            {
	                                System.out.print(Integer.toHexString(message[i])+" ");
	                            }
	                            System.out.println();
	                            System.out.println("---------------------------------------------------");
	                        }
						    
	                        try{
                                // The MD5 checksum of the event bytes travels as the message
                                // description, the same check handleMessage applies to replies.
                                msg.setDescription(MD5Checksum.getMD5Checksum(ba));
	                        } catch(NoSuchAlgorithmException ex){
	                            ex.printStackTrace();
	                        }
						    jc.sendMessage(msg);
					    }
					}  
				}
			}
			else
			{
				System.err.println("The dataset is null!");
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	    	    
	}
	
	
	/**
	 * Each scheduled execution drains the dataset once while holding this object's lock.
	 */
	public void execute() throws ProcessingException
    {
		syncExecution();        
    }
	
	
	/**
	 * Marks the worker active before forwarding, so later events are forwarded even if the send
	 * below fails; the full result payload, which may hold several events, goes to the process
	 * unchanged.
	 */
	private synchronized void activation(NBEvent event) throws IOException, MarshallingException
	{
	    int num = Integer.parseInt(getProcessingDirectives().getProperty("Worker Number"));
	    active = true;
        Results r = ResultsFactory.getInstance().getResults(event.getContentPayload());
        JavaByteMessage msg = null;
        
        byte[] ba = r.getResultPayload();
       
        try{
            msg = new JavaByteMessage(5);
            msg.setInput(ba);
            msg.setDescription(MD5Checksum.getMD5Checksum(ba));
            jc.sendMessage(msg);
            
            if(!silent)
            {
                System.out.println("----------------Send to NAADSM:-------------------");
                for(int i=0; i<ba.length;i++)
                {
                    System.out.print(Integer.toHexString(ba[i])+" ");
                }
                System.out.println();
                System.out.println("---------------------------------------------------");
            }
            
	        if(!silent){
	            byte[] message = msg.toByteArray();
			    System.out.println("----------------ALL Send to NAADSM:-------------------");
	            for(int i=0; i<message.length;i++)
                {
                    System.out.print(Integer.toHexString(message[i])+" ");
                }
                System.out.println();
                System.out.println("---------------------------------------------------");
            }
            
               System.out.println("************ Worker "+num+" is active!"+" The size of the message is:"+ba.length);
        } catch (Exception ex) {
                ex.printStackTrace();
        }
	    
	}
	
	
	/**
	 * Launches the NAADSM process; a non-empty "cmdLine" directive replaces the default command,
	 * while a null or empty one keeps it. An IOException is only printed, and syncExecution still
	 * sets started afterwards, so the launch is not retried.
	 */
	private synchronized void startSpare()
	{
	    int num = Integer.parseInt(getProcessingDirectives().getProperty("Worker Number"));
	    
	    
	    sysCommand = "/s/chopin/e/proj/granules/someuser/dis-naadsm/naadsm-3.2.18__PortionalDynamicMerge/bin/naadsm -V 0 --rng-seed 3 -o ./tmp/naadsm_output_"+".log -h "+
	        "/s/chopin/e/proj/granules/someuser/dis-naadsm/660000_population_scaled_from_kansas_9_infected.xml /s/chopin/e/proj/granules/someuser/param_20130219/param_20130219.xml";
	    String cmdLine = getProcessingDirectives().getProperty("cmdLine");
	    if(cmdLine != null && !cmdLine.isEmpty()){
		    sysCommand = cmdLine;
	    }        
	    try{
	        jc.startExecution(sysCommand, 0, this);
	    }catch(IOException ex){
	        ex.printStackTrace();
	    }
	    
	}
	
	/**
	 * Handles broadcast events by the last event in the batch: START_NEW_DAY reaches the process
	 * only when active, END_OF_SIMULATION always does, and every other type is dropped.
	 */
	private synchronized void downStreamProcess(NBEvent event) 
	    throws ServiceException, NBEventException, IOException, MapReduceException, MarshallingException, NullPointerException, NoSuchAlgorithmException
	{
	    byte[] data = null;
	    byte[] toSend = null;
	    
		int num = Integer.parseInt(getProcessingDirectives().getProperty("Worker Number"));
		EventType eventType = null;

		try
		{
			
			byte[] payload =  event.getContentPayload();
			
			// A missing payload, result or result payload ends processing quietly; exceptions
			// while decoding are printed and also end it.
			if(payload == null)
			{
				System.out.println("Payload NULL");
				return;
			}
			Results res = ResultsFactory.getInstance().getResults(payload);
			            
	        if(res == null)
	        	return;
	        
	        data = res.getResultPayload();
	        
	        if(data == null)
	        	return;
		}
		catch(RuntimeException ex)
		{
		    System.out.println("Taylor told me to do this!");
		    ex.printStackTrace();
		    return;
		}		
		catch(Exception ex)
		{
		    System.out.println("Worker:"+num+" has error");
			ex.printStackTrace();
			return;
		}

	    // Only the last event in the batch decides what is forwarded.
	    eventType = Controller.parseEvents(data).getLast();
	    
	    
	    int type = eventType.getType();
	    
	    
	    
	    if(type == EventType.START_NEW_DAY && active)
	    {
	        StartNewDayEvent ev = (StartNewDayEvent)eventType;
	        
	        ev.setWorker(num);
	        byte[] newEvent = ev.marshalling();
	        // Overwrite the trailing StartNewDay event with the one carrying this worker's number
	        toSend = data;
	        // The loop copies exactly EventSize[START_NEW_DAY] bytes into the tail; if that size
	        // were 12 and data held 100 bytes, bytes 88 to 99 would be replaced. toSend aliases
	        // data, so the received payload is changed in place.
	        for(int i=0; i<EventType.EventSize[EventType.START_NEW_DAY]; i++)
	    	{
	    		toSend[data.length-EventType.EventSize[EventType.START_NEW_DAY]+i]=newEvent[i];
	    	}
	        
	        JavaByteMessage msg = new JavaByteMessage(5); 
            
            msg.setInput(toSend);
            byte[] message = msg.toByteArray();
            
            if(!silent)
            {
                System.out.println("----------------ALL Send to NAADSM:-------------------");
                for(int i=0; i<message.length;i++)
                {
                    System.out.print(Integer.toHexString(message[i])+" ");
                }
                System.out.println();
                System.out.println("---------------------------------------------------");
            }
            
            try{
                msg.setDescription(MD5Checksum.getMD5Checksum(toSend));
            }catch(NoSuchAlgorithmException ex){
                ex.printStackTrace();
            }
            jc.sendMessage(msg);
	    } else if (type == EventType.END_OF_SIMULATION){
	        
	        // End of simulation is forwarded even by a spare worker, so every worker's process
	        // receives it.
	        toSend = data;
	        JavaByteMessage msg = new JavaByteMessage(5);
            msg.setInput(toSend);
            byte[] message = msg.toByteArray();
            
            if(!silent)
            {
                System.out.println("----------------ALL Send to NAADSM:-------------------");
                for(int i=0; i<message.length;i++)
                {
                    System.out.print(Integer.toHexString(message[i])+" ");
                }
                System.out.println();
                System.out.println("---------------------------------------------------");
            }
	        
	        try{
                msg.setDescription(MD5Checksum.getMD5Checksum(toSend));
            }catch(NoSuchAlgorithmException ex){
                ex.printStackTrace();
            }
            jc.sendMessage(msg);
            
            // The one-byte suspend response must be written before System.exit, which ends the JVM
            // so nothing after it runs.
            Results suspendResponse = createResults(true,true);
            suspendResponse.setResultPayload(new byte[1]);
            writeResults("Sync/WorkerSuspendResponse",suspendResponse);
            
	        System.exit(0);
	    }
	}

	
	/**
	 * Called with each raw reply from the process; the reply is unwrapped, checked against its
	 * checksum and routed upstream.
	 */
	public synchronized void handleMessage(byte[] par)
	{
	    if(!silent)
		{
			try
			{
		        System.out.println("----------------Got From NAADSM:-------------------");
		        for(int i=0; i<par.length;i++)
		            System.out.print(Integer.toHexString(par[i])+" ");
		        System.out.println();
		        System.out.println("---------------------------------------------------");
			}
			catch(Exception ex)
			{
			    ex.printStackTrace();
			}
		}
	    	
	    
	    JavaByteMessage msg = new JavaByteMessage(par); 
		byte[] ba = msg.getInput();
		try
		{
			// A checksum mismatch is only logged; the bytes are still processed.
			if(!(msg.getDescription().equals(MD5Checksum.getMD5Checksum(ba))))
	    	{
	    		System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! Error in byte Array!");	
	    	}
		}
		catch(NoSuchAlgorithmException ex)
		{
		    ex.printStackTrace();
		}
		
							
		boolean checkpoint;
		EventType eventType;
		// Any failure while parsing classifies the reply as ordinary output rather than a
		// checkpoint.
		try{				
		    eventType = EventTypeFactory.createEventType(ba);
		    if(eventType.getType() == EventType.CHECKPOINT){
		        checkpoint = true;
		    } else {
		        checkpoint = false;
		    }
		}catch(Exception ex){
		    checkpoint = false;
		}

		try
	    {
			if(checkpoint){
			    Checkpoint ck = (Checkpoint) EventTypeFactory.createEventType(ba);
			    // With no pending request, the checkpoint is re-marshalled and sent whole on the
			    // synchronous checkpoint channel.
			    if(!checkpointProcess){
			        int num = Integer.parseInt(getProcessingDirectives().getProperty("Worker Number"));
			        
			        byte[] res = ck.marshalling();
			        
		            exchangeResults = createResults(false, false);
                    exchangeResults.setResultPayload(res);
                    writeResults("Sync/Checkpoint", exchangeResults);
			    } else {
				    int i = 0;
				    byte[] checkpointBytes, outputBytes;
				    checkpointBytes = ck.marshalling();
				    // The reply is taken to start with the checkpoint, so the rest is output: a
				    // 500-byte reply whose checkpoint marshals to 120 bytes yields 380 output
				    // bytes copied from offset 120.
				    outputBytes = new byte[ba.length - checkpointBytes.length];
				    for(i = 0; i<outputBytes.length; i++){
	                    outputBytes[i] = ba[i+checkpointBytes.length];
	                }
	                
	                Results rt = createResults(false, false);
	                rt.setResultPayload(outputBytes);
	                // Output goes upstream before the checkpoint is sent asynchronously, and
	                // clearing the flag afterwards limits the split to this one reply.
	                writeResults("Sync/UpStream", rt);
	                
	                Results checkpointResult = createResults(false, false);
	                checkpointResult.setResultPayload(checkpointBytes);
	                writeResults("Async/Checkpoint", checkpointResult);
	                
	                
	                checkpointProcess = false;
			    }
            } else {
                int num = Integer.parseInt(getProcessingDirectives().getProperty("Worker Number"));
                System.out.println(num+" has done.");
                
                // Replies that are not checkpoints are sent upstream unchanged.
                exchangeResults = createResults(false, false);
                exchangeResults.setResultPayload(ba);
                writeResults("Sync/UpStream", exchangeResults);
            }
		}
	    catch(MapReduceException ex)
	    {
	        ex.printStackTrace();
	    }
	}
    
}
