/*
 * Runs one simulation worker: it launches the NAADSM executable through a JavaGenericComputation,
 * forwards Granules stream events to it, and publishes what the executable sends back. execute
 * drains the "WORKER_DATA"+number stream and dispatches on each event's content synopsis:
 * broadcast downstream data goes to downStreamProcess, checkpoint requests are buffered, and
 * events addressed to this worker either restore it through activation or are forwarded to the
 * executable. handleMessage is the callback for the executable's output; it checks the MD5
 * description and routes checkpoints and other results to the "Sync/...", "Async/Checkpoint"
 * outputs. The active flag, the request buffer and checkpointProcess are shared by these paths,
 * and startSpare runs once, on the first execute, before anything is sent.
 */
package ds.granules.naadsm.dynamicmerge;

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
import ds.granules.naadsm.dynamicmerge.event.Checkpoint;
import ds.granules.naadsm.dynamicmerge.event.EventType;
import ds.granules.naadsm.dynamicmerge.event.EventTypeFactory;
import ds.granules.naadsm.dynamicmerge.event.RequestForFTCheckpoint;
import ds.granules.naadsm.dynamicmerge.event.Restore;
import ds.granules.naadsm.dynamicmerge.event.StartNewDayEvent;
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
 * The start-up and main class for a worker computation running the NAADSM
 * executable. The worker will start up the actual executable within the
 * JavaGenericComputation.
 */
public class Worker extends MapReduceBase implements JavaMessageHandler{

    /**
     * The java generic computation object
     */
    JavaGenericComputation jc;

    /**
     * Whether this worker is currently active.
     */
    private boolean active;

    /**
     * Worker Node finished already ?
     */
    private boolean finished;


    /**
     * Marshalled RequestForFTCheckpoint bytes gathered by execute; downStreamProcess puts them in
     * front of the next downstream payload and then resets this to an empty array.
     */
    private byte [] buffer;

    FileWriter writer;
    BufferedWriter out;


    /**
     * Set when a checkpoint request is buffered; handleMessage then splits the next checkpoint
     * from the executable into two outputs and clears this flag again.
     */
    boolean checkpointProcess;

    /**
     * Guards startSpare so the executable is launched only on the first execute call.
     */
    boolean started;

    /**
     * Command used to launch the executable: a fixed default, replaced by the "cmdLine" directive
     * when that is non-empty.
     */
    String sysCommand;

    /**
     * The results object used by the Worker program.
     */
    private Results exchangeResults;

    /**
     * When true, the hexadecimal dumps of exchanged byte arrays are not printed to standard
     * output.
     */
    private boolean silent;

    File output;

    /**
     * Constructor: used to setup the Worker.
     */
    public Worker() {
        //Set the domain of the service
        setDomain("Generic");
        setVersionInformation(200);
        setOperationIdentifier("ABCDEFGHIJKLMN");
        //set the service to be initially inactive
        started = false;
        finished = false;
        this.silent = true;
        this.active = false;
        this.jc = new JavaGenericComputation("Worker");
        // Starts empty rather than null, so the first buffered request takes the length-zero
        // branch in execute.
        buffer = new byte[0];
        exchangeResults = createResults(false, false);
        this.checkpointProcess = false;
    }

    /**
     * Processes the streaming events addressed to this worker.
     */
    public void execute() throws ProcessingException {
        try{
            // The "Worker Number" directive is parsed on every call; a missing or non-numeric
            // value throws NumberFormatException, which only the outer catch-all prints.
            int num = Integer.parseInt(getProcessingDirectives().getProperty("Worker Number"));
            //Dynamical allocation, for fault tolerance.
            if(started == false) {
                // Worker 0 becomes active at once; every other worker keeps its executable running
                // but stays inactive until a RESTORE event reaches it.
                startSpare();
                started = true;
                //For the activation of the first worker
                if(num == 0){
                    active = true;
                }
            }
            StreamingAccess streamingData = null;
            // For example, worker 2 reads the dataset "WORKER_DATA2".
            String dataStreamIdentifierToRead = "WORKER_DATA" + (getProcessingDirectives().getProperty("Worker Number"));

            /**
             * Start to init the connection part with granules. If the connection
             * between this node and Granules is realized, then Worker can send
             * out or receive the dataset.
             */
            DatasetCollection datasetCollection = getDatasetCollection();
            if (datasetCollection == null) {
                return;
            }
            try {
                //Get the specific dataset for current worker node, then do
                //the initialization job.
                Dataset dataSet = datasetCollection.getDataset(dataStreamIdentifierToRead);
                if (dataSet == null) {
                    System.err.println("DATASET IS NULL!!!!!!!!!!!!!!!");
                    return;
                }
                // Type 1 is the streaming dataset
                if (dataSet.getDatasetType() == Dataset.STREAMING) {
                    streamingData = (StreamingAccess)dataSet;

                    if (streamingData == null) {
                        System.err.println("The dataset is null!");
                        return;
                    }
                    // Drains every available event in one call; null events are skipped rather
                    // than ending the loop.
                    while(dataSet.isDataAvailable()) {
                        NBEvent event = streamingData.getStreamingData();
                        if(event == null) continue;
                    /**
                     * A multiplexing of events to be exchanged by the worker.
                     */
                        if (event.getContentSynopsis().equals("Sync/DownStream")) {

                            downStreamProcess(event);

                        }
                        
                        else if(event.getContentSynopsis().equals("Sync/CheckpointRequest")) {
                            System.out.println("Worker " + num + " got checkpoint request!");
                            // An inactive worker leaves execute at once, so any events still
                            // queued are not read in this call.
                            if(!this.active) {
                                return;
                            }
                            /**
                             * Process the checkpoint request.
                             */
                            Results results = ResultsFactory.getInstance().getResults(event.getContentPayload());
                            byte [] content = results.getResultPayload();

                            // The payload must decode to a RequestForFTCheckpoint; any other type
                            // throws ClassCastException, which reaches the outer catch-all and
                            // ends this call.
                            RequestForFTCheckpoint requestForFTCheckpoint = (RequestForFTCheckpoint)EventTypeFactory.createEventType(content);
                            // Stamps this worker's number on the request before it is buffered.
                            requestForFTCheckpoint.setWorkerID(num);
                            //accumulate this request
                            if(buffer == null) {
                                this.buffer = requestForFTCheckpoint.marshalling();
                            }
                            else if(buffer.length == 0) {
                                this.buffer = requestForFTCheckpoint.marshalling();
                            }
                            else {
                                // Later requests in the same round are joined to the earlier ones
                                // through Controller.combineByte, so several requests can travel
                                // in one downstream payload.
                                this.buffer = Controller.combineByte(buffer, requestForFTCheckpoint.marshalling());
                            }
                            this.checkpointProcess = true;
                        }

                        else if (event.getContentSynopsis().equals("Sync/DownStream/"+num)) { //Only to me.

                          //Something from DownStream.
                            System.out.println("Downstream only for me");
                            byte[] resultsPayload = event.getContentPayload();

                            Results results = ResultsFactory.getInstance().getResults(resultsPayload);
                            byte[] bb = results.getResultPayload();

                            EventType type = EventTypeFactory.createEventType(bb);
                            // RESTORE is checked before the active test because this is how an
                            // inactive spare is switched on; the loop then continues with the next
                            // event.
                            if(type.getType() == EventType.RESTORE) {
                              System.out.println("restoring");
                                activation(event);
                                continue;
                            }
                            // Apart from RESTORE, an inactive worker drops the addressed event and
                            // leaves execute.
                            if(this.active == false){ //If current worker is not active, don't execute this message.
                              return;
                            }
                            else if(type.getType() == EventType.REQUEST_FOR_FT_CHECKPOINT) { //Special case.
                                //If current worker is marked to be inactive, then
                                //this worker must be killed.
                                RequestForFTCheckpoint checkpoint = (RequestForFTCheckpoint)type;
                                // A request marked inactive deactivates this worker, but control
                                // still falls through, so this last message is still forwarded to
                                // the executable before the worker stops accepting events.
                                if(!checkpoint.active()) {
                                    this.active = false;
                                    System.out.println("I am #" + num);
                                    System.out.println("I am now inactive");
                                }
                            }
                            JavaByteMessage jbm = new JavaByteMessage(5);
                            byte [] annoationByte = type.marshalling();

                            jbm.setInput(annoationByte);
                            byte [] finalByte = jbm.toByteArray();

                            if(!silent) {
                                System.out.println("----------------ALL Send to NAADSM:-------------------");
                                for(int i = 0; i < finalByte.length; i++) {
                                    System.out.print(Integer.toHexString(finalByte[i]) + " ");
                                }
                                System.out.println();
                                System.out.println("---------------------------------------------------");
                            }
                            try {
                              // The checksum covers only the marshalled event bytes, not the
                              // wrapped message; handleMessage checks replies the same way.
                              jbm.setDescription(MD5Checksum.getMD5Checksum(annoationByte));
                            }
                            catch (NoSuchAlgorithmException e) {
                              e.printStackTrace();
                            }

                            this.jc.sendMessage(jbm);
                            System.out.println("Sent to NAADSM checkpoint message");
                        }

                  }
                } else {
                    System.err.println("Incorrect dataset:" + dataSet.getDatasetType());
                }
            } catch (DatasetException ex) {
                System.out.println("DatasetException");
                ex.printStackTrace();
            } catch (ServiceException ex) {
                System.out.println("ServiceException");
                ex.printStackTrace();
            } catch (NBEventException ex) {
                System.out.println("NBEventException");
                ex.printStackTrace();
            } catch (java.io.IOException ex) {
                System.out.println("IOException");
                System.out.println(ex.getMessage());
                ex.printStackTrace();
            } catch (MapReduceException ex) {
                System.out.println("MapReduceException");
                ex.printStackTrace();
            }catch (MarshallingException ex) {
                System.out.println("MarshallingException");
                ex.printStackTrace();
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Switches the worker on and forwards the Restore event from the payload to the executable,
     * wrapped and checksummed like the other outgoing messages.
     */
    private synchronized void activation(NBEvent event) throws IOException, MarshallingException {
        int num = Integer.parseInt(getProcessingDirectives().getProperty("Worker Number"));
        // The flag is set before the payload is decoded, so the worker stays active even if
        // unmarshalling the Restore throws.
        this.active = true;
        Restore restore = new Restore();
        restore = restore.unmarshalling(ResultsFactory.getInstance().getResults(event.getContentPayload()).getResultPayload());
        System.out.println("restore worker id=" + restore.getWorkerID());

        JavaByteMessage jbm = null;
        byte [] finalByte = null;
        try {
            jbm = new JavaByteMessage(5);
            byte [] annoationByte = restore.marshalling();
            jbm.setInput(annoationByte);
            // finalByte holds the unwrapped Restore bytes, so the checksum set below covers the
            // same bytes as in the other send paths.
            finalByte = annoationByte;
            if(!silent) {
                System.out.println("----------------Send to NAADSM:-------------------");
                for(int i = 0; i < finalByte.length; i++) {
                    System.out.print(Integer.toHexString(finalByte[i]) + " ");
                }
                System.out.println();
                System.out.println("---------------------------------------------------");
            }

            if(!silent) {
                byte [] finalByte2 = jbm.toByteArray();
                System.out.println("----------------ALL Send to NAADSM:-------------------");
                for(int i = 0; i < finalByte2.length; i++) {
                    System.out.print(Integer.toHexString(finalByte2[i]) + " ");
                }
                System.out.println();
                System.out.println("---------------------------------------------------");
            }

            System.out.println(restore.getType());
            System.out.println(finalByte.length);
            System.out.println("************ Worker " + num + " is active!");
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        try {
            jbm.setDescription(MD5Checksum.getMD5Checksum(finalByte));
        }
        catch(NoSuchAlgorithmException ne) {
            ne.printStackTrace();
        }

        this.jc.sendMessage(jbm);
    }

    /**
     * Starts the NAADSM executable for this worker.
     */
    private synchronized void startSpare() {
        int num = Integer.parseInt(getProcessingDirectives().getProperty("Worker Number"));
        // Default launch command with fixed paths and arguments, used when no "cmdLine" directive
        // is given.
        sysCommand = "/opt/sim/dis-naadsm/naadsm-3.2.18__NN/bin/naadsm" + " -V 0 --rng-seed 3 -o ./tmp/naadsm_output_.log" +
        " -h /opt/sim/dis-naadsm/660000_population_scaled_from_kansas_9_infected.xml" +" /opt/sim/dis-naadsm/Kansas_params_SlowerDetection_HigherInfectionRate.xml";

        String cmdLine = getProcessingDirectives().getProperty("cmdLine");
        if(cmdLine != null && !cmdLine.isEmpty()){
         sysCommand = cmdLine;
        }
        //Start up the executable (naadsm) within the jc.
       try{
            // Passing this as the handler routes the executable's output to handleMessage; an
            // IOException is only printed, and execute still marks the worker as started, so the
            // launch is not retried.
            jc.startExecution(sysCommand, 0, this);
            System.out.println("Worker " + num + " is spared!");
        }catch(IOException ioe){
         ioe.printStackTrace();
        }
    }

    /**
     * Turns a broadcast downstream payload into a command for the executable; the last byte of the
     * combined payload picks the kind, 0 for a new day and 1 for suspend.
     */
    private synchronized void downStreamProcess(NBEvent event) throws ServiceException, NBEventException, IOException, MapReduceException, MarshallingException, NullPointerException, NoSuchAlgorithmException {
        byte[] extraSend = null;
        int num = Integer.parseInt(getProcessingDirectives().getProperty("Worker Number"));
        byte[] eventPayload = event.getContentPayload();
        if(eventPayload == null) {
            System.out.println("Payload NULL");
            return;
        }
        // A null payload or null Results object ends processing quietly, and in that case the
        // buffered checkpoint requests stay queued for a later payload.
        Results results = ResultsFactory.getInstance().getResults(eventPayload);
       if(results== null)
            return;
        byte[] send = results.getResultPayload();
        if(send == null) return;

        // The hexadecimal dump of the raw payload replaces receive<number>.txt on each call.
        File receiveFile = new File("receive" + num + ".txt");
        if(receiveFile.exists()) {
            receiveFile.delete();
            receiveFile.createNewFile();
        }

        FileWriter fw = new FileWriter(receiveFile);
        fw.write("----------------Send to NAADSM:-------------------");
        for(int i = 0; i < send.length; i++) {
            fw.write(Integer.toHexString(send[i]) + " ");
        }
        fw.write("\n");
        fw.write("---------------------------------------------------");
        fw.close();

        // For example, 10 buffered bytes and a 30-byte payload give 40 bytes, buffer in positions
        // 0 to 9 and payload in 10 to 39, so the payload's tag byte stays last.
        if(buffer != null) {
          /**
           * Prepend the buffered checkpoint requests of this round
           * to the received payload.
           */
            extraSend = new byte[send.length + buffer.length];

            for(int i = 0; i < buffer.length; i++) {
                extraSend[i] = buffer[i];
            }
            for(int i = 0; i < send.length; i++) {
                extraSend[i + buffer.length] = send[i];
            }

            //clear buffer
            buffer = new byte[0];
        }
        else {
            // Only reached with a null buffer; if the combined payload is empty, reading its last
            // byte below throws ArrayIndexOutOfBoundsException, which the catch-all in execute
            // prints.
            extraSend = send;
        }


        if(this.active == false){
            System.out.println("worker " + num + " is inactive!!!!");
        }
        /**
         * The last byte tells the kind of message coming from the other side:
         * a. if the last byte is 0, then it is a StartNewDay event.
         * b. if it is a 1, then a suspend event.
         */

        if(extraSend[extraSend.length - 1] == 0 && this.active) {
            JavaByteMessage jbm = new JavaByteMessage(5);
            byte [] annoationByte;

            // Takes the StartNewDay record just before the tag byte: with a 40-byte payload and a
            // record size of 8, bytes 31 to 38 are copied and byte 39, the tag, is left out.
            byte [] b = new byte[EventType.EventSize[EventType.START_NEW_DAY]];
            for(int i = 0; i < EventType.EventSize[EventType.START_NEW_DAY]; i++) {
                b[i] = extraSend[extraSend.length - 1 -
                                  EventType.EventSize[EventType.START_NEW_DAY] + i];
            }
            StartNewDayEvent startEvent = (StartNewDayEvent)EventTypeFactory.createEventType(b);
            startEvent.setWorker(num);
            // The record is re-encoded with this worker's number, which assumes its marshalled
            // length still equals EventSize[START_NEW_DAY].
            b = startEvent.marshalling();

            // Drops the tag byte, then writes the stamped record over the last record-size bytes;
            // in the example above it goes back into positions 31 to 38 of the 39-byte array.
            annoationByte = new byte[extraSend.length - 1];
            for(int i = 0; i < extraSend.length - 1; i++) {
                annoationByte[i] = extraSend[i];
            }

            for(int i = 0; i < EventType.EventSize[EventType.START_NEW_DAY]; i++) {
                annoationByte[annoationByte.length - EventType.EventSize[EventType.START_NEW_DAY] + i] = b[i];
            }

            jbm.setInput(annoationByte);

            // Debug dump of the exact bytes sent, replacing temp<number>.txt on each call.
            File tempFile = new File("temp" + num + ".txt");
            if(tempFile.exists()) {
                tempFile.delete();
                tempFile.createNewFile();
            }

            FileWriter fw1 = new FileWriter(tempFile);
            fw1.write("----------------Send to NAADSM:-------------------");
            for(int i = 0; i < annoationByte.length; i++) {
                fw1.write(Integer.toHexString(annoationByte[i]) + " ");
            }
            fw1.write("\n");
            fw1.write("---------------------------------------------------");
            fw1.close();

            byte [] finalByte = jbm.toByteArray();
            if(!silent) {
                System.out.println("----------------ALL Send to NAADSM:-------------------");
                for(int i = 0; i < finalByte.length; i++) {
                    System.out.print(Integer.toHexString(finalByte[i]) + " ");
                }
                System.out.println();
                System.out.println("---------------------------------------------------");
            }
            
            try {
              jbm.setDescription(MD5Checksum.getMD5Checksum(annoationByte));
            }
            catch(NoSuchAlgorithmException e) {
              e.printStackTrace();
            }
            //Start next day
            jc.sendMessage(jbm);
        }
        /**
         * Last byte is a 1: meaning suspending.
         */
        else if(extraSend[extraSend.length - 1] == 1){
            JavaByteMessage jbm = new JavaByteMessage(5);
            byte [] annoationByte;
            // Strips only the tag byte and forwards the rest unchanged, buffered checkpoint
            // requests included.
            annoationByte = new byte[extraSend.length - 1];
            for(int i = 0; i < extraSend.length - 1; i++) {
                annoationByte[i] = extraSend[i];
            }
            jbm.setInput(annoationByte);

            byte [] finalByte = jbm.toByteArray();
            if(!silent) {
                System.out.println("----------------ALL Send to NAADSM:-------------------");
                for(int i = 0; i < finalByte.length; i++) {
                    System.out.print(Integer.toHexString(finalByte[i]) + " ");
                }
                System.out.println();
                System.out.println("---------------------------------------------------");
            }
            
            try {
              jbm.setDescription(MD5Checksum.getMD5Checksum(annoationByte));
            }
            catch(NoSuchAlgorithmException e) {
              e.printStackTrace();
            }
            
            jc.sendMessage(jbm);

            System.out.println("&&&&&&&" + num + "&&&&&&&");

            Results resultsExchanged = createResults(true, true);

            // The reply is a single byte; a new byte array holds zero, so the topic carries the
            // signal.
            resultsExchanged.setResultPayload(new byte[1]);

            writeResults("Sync/WorkerSuspendResponse", resultsExchanged);
         }
       }

         /**
          * For message coming from NAADSM.
          */
    public synchronized void handleMessage(byte[] b){
        // Callback from the executable; incoming bytes are a wrapped JavaByteMessage whose
        // description holds the sender's MD5 of the inner input.
        byte [] annoationByte = b;
        if(!this.silent) {
            try {
                System.out.println("----------------Got From NAADSM:-------------------");
                for(int i = 0; i < annoationByte.length; i++) {
                    System.out.print(Integer.toHexString(annoationByte[i]) + " ");
                }
                System.out.println();
                System.out.println("---------------------------------------------------");
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }

        JavaByteMessage jbm = new JavaByteMessage(annoationByte);

        // Everything after this works on the inner input, not on the wrapped bytes.
        annoationByte = jbm.getInput();

        //Verify the checksum of the received bytes
        try {
          String receive = jbm.getDescription();
          // A checksum mismatch is only logged, and the bytes are still processed.
          if(!receive.equals(MD5Checksum.getMD5Checksum(annoationByte))) {
              System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! Error in byte Array!");
          }
        }
        catch(NoSuchAlgorithmException e) {
          e.printStackTrace();
        }

        boolean isCheckpoint;
        try {
          // Any decode failure counts as a non-checkpoint, so unknown bytes are forwarded upstream
          // unchanged.
          EventType eventType = EventTypeFactory.createEventType(annoationByte);

          if(eventType.getType() == EventType.CHECKPOINT){
                isCheckpoint = true;
          }
          else {
              isCheckpoint = false;
          }
        }
        catch(Exception e) {
            isCheckpoint = false;
        }

        try {
          if(isCheckpoint) { //If it is checkpoint.
            // With no pending request, the whole re-marshalled checkpoint is published on
            // "Sync/Checkpoint" and replaces exchangeResults.
            if(!this.checkpointProcess) { //But there is no request from FT.
              Checkpoint checkpoint = (Checkpoint)EventTypeFactory.createEventType(annoationByte);
              System.out.println("Checkpoint message bytes number: " + checkpoint.marshalling().length);
              byte[] res = checkpoint.marshalling();
              exchangeResults = createResults(false, false);
              exchangeResults.setResultPayload(res);

              System.out.println("Worker sends out bytes number: " + res.length);
              writeResults("Sync/Checkpoint", exchangeResults);
            }
            else {
                Checkpoint checkpoint = (Checkpoint)EventTypeFactory.createEventType(annoationByte);
                byte [] thisPart = checkpoint.marshalling();
                // With a pending request, the checkpoint is expected first and its re-marshalled
                // length marks where the rest begins: with 100 bytes and a 60-byte checkpoint,
                // bytes 60 to 99 become others.
                byte [] others = new byte[annoationByte.length - thisPart.length];
                for(int i = 0; i < others.length; i++) {
                    others[i] = annoationByte[i + thisPart.length];
                }
                /**
                 * various parts of the checkpoint coming from the NAADSM side:
                 * a. one comes to the Controller: "Sync/UpStream".
                 * b. another goes to the Speculator: "Async/Checkpoint".
                 */

                Results results1 = createResults(false, false);
                results1.setResultPayload(others);

                writeResults("Sync/UpStream", results1);

                Results results2 = createResults(false, false);
                results2.setResultPayload(thisPart);

                writeResults("Async/Checkpoint", results2);

                // Cleared only after both parts are written, so the next checkpoint without a new
                // request goes to the single-output path.
                this.checkpointProcess = false;
            }
          }
          else {
              // Any other result is published unchanged on "Sync/UpStream".
              int num = Integer.parseInt(getProcessingDirectives().getProperty("Worker Number"));
              System.out.println(num + " has done." );
              exchangeResults = createResults(false, false);
              exchangeResults.setResultPayload(annoationByte);

              writeResults("Sync/UpStream", exchangeResults);
          }
        }
        catch(MapReduceException me) {
            me.printStackTrace();
        }
    }
}
