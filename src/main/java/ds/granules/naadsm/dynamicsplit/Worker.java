/*
 * Bridges a stream of broker events and an external NAADSM process that simulates one rectangular
 * patch. On its first run, execute reads the patch bounds from the processing directives and
 * starts the process through JavaGenericComputation, passing this worker as the message handler.
 * It then drains this worker's streaming dataset. Shared downstream traffic is forwarded only
 * while the worker is active, which worker 0 always is and others become after a restore message.
 * Messages addressed to this worker carry either a restore, which sets bounds and activates it, or
 * a split request, which is answered with the midpoint of its x-range. Output from the process
 * comes back through handleMessage. Checkpoints are published with the right half of the patch,
 * which this worker then gives up, and everything else goes upstream.
 */
package ds.granules.naadsm.dynamicsplit;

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
import ds.granules.naadsm.dynamicsplit.event.Checkpoint;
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

public class Worker extends MapReduceBase implements JavaMessageHandler{

  JavaGenericComputation jc;
  private float leftB,rightB,upperB,lowerB; // the boundaries of the patch
  /**
   * Set true by worker 0 on its first event, or by a restore message. It gates whether the shared
   * downstream topic is forwarded to the process.
   */
  private boolean active;
  private boolean finished;
  /**
   * Starts as an empty array. It is prepended once to the first downstream payload and then set to
   * null, so the prefix step never runs again.
   */
  private byte[] buffer;
  FileWriter writer;
  BufferedWriter out;
  boolean started;
  String sysCommand;
  private Results exchangeResults;
  /**
   * True by default, which suppresses every hex dump of traffic to and from the process.
   */
  private boolean silent;
  File output;
 
  public Worker(){
    setDomain("Generic");
    setVersionInformation(200);
    setOperationIdentifier("ABCDEFGHIJKLMN");
    started = false;
    finished = false;
    silent = true;
    active = false;
    jc = new JavaGenericComputation("Worker");
    buffer = new byte[0];
    exchangeResults = createResults(false,false);
  }
  
  /**
   * Directive parsing and the process start sit outside the inner try. A missing or malformed
   * bound, or a failed start, reaches the outer catch and becomes a ProcessingException. Errors
   * caught by the inner handlers only print and end the run normally.
   */
  public void execute() throws ProcessingException {
    System.currentTimeMillis();
    try{
      // Initialize the directives
      if(!started){
        // Float.parseFloat throws on a null directive, so all four bounds must be present.
        leftB = Float.parseFloat(getProcessingDirectives().getProperty(
        "Left"));
        rightB = Float.parseFloat(getProcessingDirectives().getProperty(
        "Right"));
        upperB = Float.parseFloat(getProcessingDirectives().getProperty(
        "Upper"));
        lowerB = Float.parseFloat(getProcessingDirectives().getProperty(
        "Down"));
        startSpare();
        started = true;
    }
    
    
    
    StreamingAccess access = null;
    // Each worker reads the dataset named after its worker number
    String datasetIdentifier = "WORKER_DATA"+getProcessingDirectives().
    getProperty("Worker Number");
    
    // The dataset collection, through which the existing datasets are accessed
    DatasetCollection datasetCollection = getDatasetCollection();
    // Without a dataset collection there is nothing to read, so the run ends quietly.
    if(datasetCollection == null)
      return;
    try{
    Dataset dataset = datasetCollection.getDataset(datasetIdentifier);
      if(dataset == null){
        System.err.println("DATASET IS NULL!!!!!!!!!!!!!!!");
        return;
      }
      if(dataset.getDatasetType() == Dataset.STREAMING){
        access = (StreamingAccess)dataset;
      }else{
        System.err.println("Incorrect dataset:"+dataset.getDatasetType());
        return;
      }
      if(access == null){
        System.err.println("The dataset is null!");
        return;
      }
      // Events that come back null are skipped, and the loop keeps polling while the dataset
      // reports data available.
      while(dataset.isDataAvailable()){
        NBEvent nbEvent = access.getStreamingData();
        if(nbEvent == null)
          continue;
        // The number of this worker
        int num = Integer.parseInt(getProcessingDirectives().getProperty("Worker Number"));
        // Worker 0 is always active
        if(num == 0)
        this.active = true;
        //Get the down stream and process it
        if(this.active && nbEvent.getContentSynopsis().equals("Sync/DownStream")){
          //If it's active, the message send to RSS.
          this.downStreamProcess(nbEvent);
          if(this.finished)
            ;
          continue;
        }
        // The payload is decoded twice: once to pick the event type, and again inside activation
        // to read the bounds.
        if(nbEvent.getContentSynopsis().equals("Sync/DownStream/"+num)){
          // Message addressed to this worker only
          byte[] resultsPayload = nbEvent.getContentPayload();
          Results results = ResultsFactory.getInstance().getResults(resultsPayload);
          byte[] bb = results.getResultPayload();
          EventType eventType = EventTypeFactory.createEventType(bb);
          //If it is a restore message, get boundary and activating this worker
          if(eventType.getType() == EventType.RESTORE){
            //result.getResult is the boundaries.
            activation(nbEvent);
            continue;
          }
          //if it is a split message, send the split coordinate to NAADSM.
          if(eventType.getType() == EventType.SPLIT){
            // The split point is the middle of the current x-range. For example, left 0 and right
            // 10 give 5.
            float coordinate = (leftB + rightB) / 2;
            SplitEvent splitEvent = (SplitEvent)eventType;
            splitEvent.coordinate = coordinate; 
            JavaByteMessage jbm = new JavaByteMessage(5);
            jbm.setInput(splitEvent.marshalling());
            byte[] totalMessage = jbm.toByteArray();
            if(!silent){
              System.out.println("----------------ALL Send to NAADSM:-------------------");
              for(int i=0;i<totalMessage.length;i++){
                System.out.print(Integer.toHexString(totalMessage[i])+" ");
              }
              System.out.println();
              System.out.println("---------------------------------------------------");
            }
            this.jc.sendMessage(jbm);
          }
        }
      }
      
    }catch(DatasetException e){
      System.out.println("DatasetException");
      e.printStackTrace(); 
    }catch (ServiceException e){
      System.out.println("ServiceException");
      e.printStackTrace();
    }catch (NBEventException e){
      System.out.println("NBEventException");
      e.printStackTrace ();
    }catch (IOException e){
      System.out.println("IOException");
      e.printStackTrace ();
    }catch (MapReduceException e){
      System.out.println("MapReduceException");
      e.printStackTrace ();
    }catch (MarshallingException e){
      System.out.println("MarshallingException");
      e.printStackTrace ();
    }
    }catch(Exception e){
      e.printStackTrace();
      throw new ProcessingException(e.toString());
    }
  }

  /**
   * Activates this worker with the boundaries carried by a restore message
   * and forwards the restore event to NAADSM.
   * @param nbEvent
   * @throws IOException 
   * @throws MarshallingException 
   */
  private void activation(NBEvent nbEvent) throws IOException, MarshallingException{
    // The restore message replaces all four bounds, so later split and checkpoint midpoints use
    // the restored patch, not the directive values.
    int num = Integer.parseInt(getProcessingDirectives().getProperty("Worker Number"));
    this.active = true;
    Restore restore = new Restore();
    restore = restore.getBoundaries(ResultsFactory.getInstance().
    getResults(nbEvent.getContentPayload()).getResultPayload());
    this.leftB = restore.left;
    this.rightB = restore.right;
    this.lowerB = restore.down;
    this.upperB = restore.up;
    // Restore event information  
    byte[] restoreEvent;
    JavaByteMessage  jbm = new JavaByteMessage(5);
    restoreEvent = restore.marshalling();
    jbm.setInput(restoreEvent);
    if(!silent){
      System.out.println("----------------Send to NAADSM:-------------------");
      for(int i=0;i<restoreEvent.length;i++){
        System.out.print(Integer.toHexString(restoreEvent[i])+" ");
      }
      System.out.println();
    System.out.println("---------------------------------------------------");
    }
    byte[] totalMessage = jbm.toByteArray();
    if(!silent){
      System.out.println("----------------ALL Send to NAADSM:-------------------");
      for(int i=0;i<totalMessage.length;i++){
        System.out.print(Integer.toHexString(totalMessage[i])+" ");
      }
      System.out.println();
    System.out.println("---------------------------------------------------");
    }
    System.out.println("************ Worker "+num + " is active!"); 
    this.jc.sendMessage(jbm);
  }
  
  /**
   * Starts the external NAADSM process; a non-empty "cmdLine" directive takes the place of the
   * built-in command. When the process cannot start, the worker ends and the IOException is thrown.
   */
  private void startSpare() throws IOException{
    int num = Integer.parseInt(getProcessingDirectives().getProperty("Worker Number"));
    // Run naadsm _central_cpu of DS implementation
    sysCommand = "/s/chopin/e/proj/granules/exampleuser/dis-naadsm/" +
        "naadsm-3.2.10__DynamicSplitFinal//bin/naadsm -V 0 --rng-seed 3 -o naadsm_output_.log " +
        "-h /s/chopin/e/proj/granules/exampleuser/dis-naadsm/" +
        "660000_population_scaled_from_kansas_9_infected.xml " +
        "/s/chopin/e/proj/granules/exampleuser/dis-naadsm/" +
        "Kansas_params_SlowerDetection_HigherInfectionRate.xml";
    
    // A null or empty cmdLine directive keeps the built-in command.
    String cmdLine = this.getProcessingDirectives().getProperty("cmdLine");
    if(cmdLine != null && !cmdLine.isEmpty())
      sysCommand = cmdLine;
    try{
      this.jc.startExecution(sysCommand,0,this);
      System.out.println("Worker "+num + " is spared!");
    }catch(IOException e){
      // The termination condition is set before the failure is rethrown, so the worker is marked
      // finished even though execute turns the error into a ProcessingException.
      setTeminationConditionReached();
      throw e;
    }
  }
  
  /**
   * Forwards one downstream payload to the process. The last byte is a marker that is never sent.
   * With marker 0, the start-new-day event just before it is rewritten with this worker's number.
   * With marker 1, the bytes pass through unchanged. Any other marker sends nothing.
   */
  private void downStreamProcess(NBEvent nbEvent) throws ServiceException, 
  NBEventException, IOException, MapReduceException, MarshallingException, NullPointerException{
    byte[] send = null;
    int num = Integer.parseInt(getProcessingDirectives().getProperty("Worker Number"));
    byte[] eventPayload = nbEvent.getContentPayload();
    // Null payloads, results or result bytes end the call without sending.
    if(eventPayload==null){
      System.out.println("Payload NULL");
      return;
    }
    Results resultsEx = ResultsFactory.getInstance().getResults(eventPayload);
    if(resultsEx == null)
      return;
    send = resultsEx.getResultPayload();
    if(send == null)
      return;
    if(buffer != null){
      byte[] temp = new byte[send.length+buffer.length];
      for(int i=0;i<buffer.length;i++){
        temp[i] = buffer[i];
      }
      for(int i=0;i<send.length;i++){
        temp[i+buffer.length] = send[i];
      }
      buffer = null;
      send = temp;
    }   
    // A trailing 0 marks a payload that ends with a start-new-day event.
    if(send[send.length-1] == 0){
      JavaByteMessage jbm = new JavaByteMessage(5);
      // The start-new-day event just before the marker byte is tagged with this worker
      byte[] b = new byte[EventType.EventSize[EventType.START_NEW_DAY]];
      for(int i=0;i<EventType.EventSize[EventType.START_NEW_DAY];i++){
        // With a 30-byte payload and an event size of 8, bytes 21 to 28 are copied here, and byte
        // 29 is the marker.
        b[i] = send[send.length-1-EventType.EventSize[EventType.START_NEW_DAY]+i];
      }
      StartNewDayEvent startEvent = (StartNewDayEvent)EventTypeFactory.createEventType(b);
      startEvent.setWorker(num);
      b = startEvent.marshalling();
      // Drops the marker and writes the re-marshalled event over the same trailing slots. This
      // assumes marshalling yields exactly the event size.
      byte[] message = new byte[send.length-1];
      for(int i=0;i<message.length;i++){
        message[i] = send[i];
      }
      for(int i=0;i<EventType.EventSize[EventType.START_NEW_DAY];i++){
        message[message.length-EventType.EventSize[EventType.START_NEW_DAY]+i] = b[i];
      }
      jbm.setInput(message);
      if(!silent){
      System.out.println("----------------Send to NAADSM:-------------------");
      for(int i=0;i<message.length;i++){
        System.out.print(Integer.toHexString(message[i])+" ");
      }
      System.out.println();
      System.out.println("---------------------------------------------------");
      }
      byte[] totalMessage = jbm.toByteArray();
      if(!silent){
      System.out.println("----------------ALL Send to NAADSM:-------------------");
      for(int i=0;i<totalMessage.length;i++){
        System.out.print(Integer.toHexString(totalMessage[i])+" ");
      }
      System.out.println();
      System.out.println("---------------------------------------------------");      
      }
      this.jc.sendMessage(jbm);
    }else if(send[send.length-1] == 1){// forwarded as is, without the marker byte
      JavaByteMessage jbm = new JavaByteMessage(5);
      byte[] b = new byte[send.length-1];
      for(int i=0;i<b.length;i++){
        b[i] = send[i];
      }
      jbm.setInput(b);
      byte[] totalMessage = jbm.toByteArray();
      if(!silent){
      System.out.println("----------------ALL Send to NAADSM:-------------------");
      for(int i=0;i<totalMessage.length;i++){
        System.out.print(Integer.toHexString(totalMessage[i])+" ");
      }
      System.out.println();
      System.out.println("---------------------------------------------------");
      }
      this.jc.sendMessage(jbm);   
    }
  }
 
  /**
   * The handler of message. According to the messages, this function need to 
   * write events to the upstream or to the split module. These information 
   * come from NAADSM.
   */
  public void handleMessage(byte[] msg){
    if(!silent){
      try{
        System.out.println("----------------Got From NAADSM:-------------------");
        for(int i=0;i<msg.length;i++){
          System.out.print(Integer.toHexString(msg[i])+" ");
        }
        System.out.println();
        System.out.println("---------------------------------------------------");
      }catch(Exception e){
        e.printStackTrace();
      }
    }
    // All of a message's work runs while holding exchangeResults, but the field is reassigned
    // inside the block.
    synchronized(this.exchangeResults){
    JavaByteMessage jbm = new JavaByteMessage(msg);
    byte[] bytes = jbm.getInput();
    boolean isCheckpoint;
    // Any decoding failure counts as non-checkpoint, so unreadable bytes are still forwarded
    // upstream unchanged.
    try{
      EventType et = EventTypeFactory.createEventType(bytes);
      if(et.getType() == EventType.CHECKPOINT)
        isCheckpoint = true;
      else
        isCheckpoint = false;
    }catch(Exception e){
      isCheckpoint = false;
    }
    try{
      if(isCheckpoint){
        // The message then is a checkpoint message
        Checkpoint checkpoint = (Checkpoint)EventTypeFactory.createEventType(bytes);
        // The checkpoint takes the right half of the patch. It must be filled before rightB
        // shrinks, or its left edge would come from the reduced range. For example, with left 0
        // and right 10, the checkpoint covers 5 to 10 and this worker keeps 0 to 5.
        checkpoint.left = (this.leftB + this.rightB) / 2;
        checkpoint.right = this.rightB;
        checkpoint.up = this.upperB;
        checkpoint.down = this.lowerB;
        System.out.println("Checkpoint message bytes number: "+checkpoint.marshalling().length);
        this.rightB = (this.leftB + this.rightB) / 2;
        // The published bytes come from addBoundaries, so their count can differ from the
        // marshalled size printed just above.
        byte[] res = checkpoint.addBoundaries();
        this.exchangeResults = this.createResults(false, false);
        this.exchangeResults.setResultPayload(res);
        System.out.println("Worker sends out bytes number: "+res.length);
        this.writeResults("Sync/Checkpoint",this.exchangeResults);
      }else{
        // Every non-checkpoint message from the process is wrapped unchanged in a fresh Results
        // and published on the upstream topic.
        this.exchangeResults = this.createResults(false, false);
        this.exchangeResults.setResultPayload(bytes);
        this.writeResults("Sync/UpStream",this.exchangeResults);
      }
    }catch (MapReduceException e){
      e.printStackTrace ();
    }
    }
  }
}
