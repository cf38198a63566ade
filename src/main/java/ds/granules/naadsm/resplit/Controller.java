package ds.granules.naadsm.resplit;

import cgl.narada.event.NBEvent;
import cgl.narada.event.NBEventException;
import cgl.narada.service.ServiceException;

import ds.granules.dataset.Dataset;
import ds.granules.dataset.DatasetCollection;
import ds.granules.dataset.StreamingAccess;
import ds.granules.exception.MarshallingException;
import ds.granules.naadsm.resplit.event.Checkpoint;
import ds.granules.naadsm.resplit.event.EndOfDayEvent;
import ds.granules.naadsm.resplit.event.EndOfSimulationEvent;
import ds.granules.naadsm.resplit.event.EventType;
import ds.granules.naadsm.resplit.event.EventTypeFactory;
import ds.granules.naadsm.resplit.event.MultiRestore;
import ds.granules.naadsm.resplit.event.MultiSplitByDensity;
import ds.granules.naadsm.resplit.event.OutputVariableValue;
import ds.granules.naadsm.resplit.event.Restore;
import ds.granules.naadsm.resplit.event.StartNewDayEvent;
import ds.granules.operation.MapReduceBase;
import ds.granules.operation.MapReduceException;
import ds.granules.operation.ProcessingException;
import ds.granules.results.Results;
import ds.granules.results.ResultsFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedList;

/**
 * Controller Granule for running synchronous algorithm
 *
 * Basic functionality: all workers perform the same daily simulation
 * then synchronize with others at the end of needed records are received
 */

public class Controller extends MapReduceBase{
	
	  private Results exchangeResults; 
	  private int currentDay;
	  private boolean initialSplit;
	  private boolean finished;
	  private int numberOfWorkers; 
	  private int numberOfActiveWorkers;
	  private Checkpoint[] checkpoints;
	  private int finishCheckpoint;
	  private byte[] buffer;
	  private boolean[] workerDoneToday;// identifies whether the END_OF_DAY message of a worker has already been received today
	  private boolean[] workerFinished;
	  private double[] executionTime;
	  private double[] ratio;
	  private int[] numMessagesReceived; // number of messages received from each worker

	  /**
	   * The folder of execution_time.txt and workers.txt: Java system property resplit.dir of the Resource
	   */
	  private static final String DIR = System.getProperty("resplit.dir", "/s/chopin/e/proj/granules/user/Granules/trunk/bin");
	  
	  //for timing the program
	  private long startTime;
	  private long endTime;
	  private long currentTime;

	/**
	 * concatenating the two arrays of byte to be one array, if one of the given array is null then the resulting array should be the other array
	 * @param array1 altogether with array2 to generate a one concatenated array
	 * @param array2 altogether with array1 to generate a one concatenated array
	 */
	  public static byte[] combineByte(byte[] array1, byte[] array2){
		  byte[] newArray;
		  if (array1 == null)
			  return array2;
		  else if (array2 == null)
			  return array1;
		  newArray = new byte[array1.length + array2.length];
		  System.arraycopy(array1, 0, newArray, 0, array1.length);
		  System.arraycopy(array2, 0, newArray, array1.length, array2.length);
		  return newArray;
	  }
	  
	  /**
	   * This function is for Debugging
	   * @param event
	   */
	  public static void printEventMessage(EventType event){
		  byte[] temp = event.marshalling();
		  for (int i = 0; i < temp.length; i++)
		     System.out.print(temp[i]+" ");
		  System.out.println();
	  }
	  
	  /**
	   * To pickup the END_OF_DAY message from a LinkedList of messages if exists, 
	   * otherwise it would return a null value
	   * @param eventList a LinkedList of messages that are received from the client
	   * @return the marshaled END_OF_DAY instance in bytes
	   */
	  public static byte[] pickupEndOfDay(LinkedList<EventType> eventList){
		  for (int i = 0; i < eventList.size(); i++)
			  if (eventList.get(i).getType() == EventType.END_OF_DAY)
				  return eventList.get(i).marshalling();
		  return null;
	  } 

	  /**
	   * This function is for pick up END_OF_DAY message from the last several bytes of
	   * the message array
	   * @param message THE full message we have received
	   */
	  public static byte[] pickupEndOfDay(byte[] message){
		  int position = message.length;//message position, pointing to a specific byte in the byte array, from where we can read EventType records and calculate the end of the String message
		  //Read the end of day message
		  byte[] endOfDayArray = new byte[EventType.EventSize[EventType.END_OF_DAY]];
		  for (int i = 0; i < EventType.EventSize[EventType.END_OF_DAY]; i++)
			   endOfDayArray[i] = message[position-EventType.EventSize[EventType.END_OF_DAY]+i];
		  return endOfDayArray;
	  }
	  

	
	/**
	* To pick up all the OUTPUT_VARIABLE_VALUE messages from a LinkedList with one pass scanning, 
	* then return the values stored in the memory of Java program
	* @param eventList a LinkedList of messages that are received from the client
	* @return output is a array that stores all the values of Output_Variable_Value messages
	* @throws MapReduceException
	*/
	public double[] pickupOutputVariableValue(LinkedList<EventType> eventList) throws MapReduceException {
		double[] output = new double[OutputVariableValue.VAR_NUM+1];
		for (int i = 0; i < eventList.size(); i++)
			if (eventList.get(i).getType() == EventType.OUTPUT_VARIABLE_VALUE){
			     OutputVariableValue outputVariableValue = (OutputVariableValue)eventList.get(i);
				 exchangeResults = createResults(false, false);
				 exchangeResults.setResultPayload(outputVariableValue.marshalling());
				 writeResults("Async/OutputVariables", exchangeResults);
				 if (outputVariableValue.getVarCode() > 0)
						output[outputVariableValue.getVarCode()] = (double)outputVariableValue.getIValue() +
																			   outputVariableValue.getFValue();
			}
		return output;
	}
	
	/**
	 * To pick up all the OUTPUT_VARIABLE_VALUE messages from a Byte[] array with one pass process
	 * then store the values in the memory of the Java program
	 * @param message the full message received from the client
	 */
	public double[] pickupOutputVariableValue(byte[] message) {
		 byte[] outputVariableValueArray = new byte[EventType.EventSize[EventType.OUTPUT_VARIABLE_VALUE]];
		 double[] output = new double[OutputVariableValue.VAR_NUM+1];
		 int position = message.length - EventType.EventSize[EventType.END_OF_DAY];//message position, pointing to a specific byte in the byte array, from where we can read EventType records and calculate the end of the String message
		 position -= EventType.EventSize[EventType.OUTPUT_VARIABLE_VALUE]; 
		 while (true){
			 try{
				  for (int i = 0; i < EventType.EventSize[EventType.OUTPUT_VARIABLE_VALUE]; i++)
					   outputVariableValueArray[i] = message[position+i];
				  EventType eventType = EventTypeFactory.createEventType(outputVariableValueArray);
				  if (eventType.getType() != EventType.OUTPUT_VARIABLE_VALUE) 
					  return output;
                  OutputVariableValue outputVariableValue = (OutputVariableValue)eventType;
				  exchangeResults = createResults(false, false);
				  exchangeResults.setResultPayload(outputVariableValue.marshalling());
				  writeResults("Async/OutputVariables", exchangeResults);
				  if (outputVariableValue.getVarCode() == 1 | outputVariableValue.getVarCode() == 3 | 
					  outputVariableValue.getVarCode() >= 6 && outputVariableValue.getVarCode() <= 14 )
						  output[outputVariableValue.getVarCode()] = outputVariableValue.getIValue();
				  else
					  output[outputVariableValue.getVarCode()] = outputVariableValue.getFValue();
				  position -= EventType.EventSize[EventType.OUTPUT_VARIABLE_VALUE];
			 }
			 catch (Exception e){
				 break;
			 }
		 }
		 return output;
	}

	
	private synchronized void checkpointRequestProcess (NBEvent nbEvent) throws MapReduceException, IOException, MarshallingException {
	}

	private synchronized void checkpointProcess(NBEvent nbEvent){
		try {
			Results resultsEx = ResultsFactory.getInstance().getResults(nbEvent.getContentPayload());
			byte[] reportBytes = resultsEx.getResultPayload();
			Checkpoint checkpoint = new Checkpoint ();
			checkpoint = checkpoint.unmarshalling(reportBytes);
			if (this.initialSplit){
				this.initialSplit = false;
				for (int i = 1; i < this.numberOfWorkers; i++){
					MultiRestore multiRestore = new MultiRestore(i, true, this.numberOfWorkers, i+1, checkpoint.getLength(), checkpoint.getContent());
		     		exchangeResults = createResults(false, false);
		     		exchangeResults.setResultPayload(multiRestore.marshalling());
					writeResults("Sync/DownStream/"+i, exchangeResults);
				}
				this.getIntoNextDay(currentDay+1);
			}
			else {
				finishCheckpoint++; 
				checkpoints[checkpoint.getWorkerID()] = checkpoint;
				if (finishCheckpoint == numberOfActiveWorkers) {
					finishCheckpoint = 0;
					System.out.println("Time Begin: "+System.currentTimeMillis());
					LinkedList<byte[]> restoreMessages = this.createRestoreMessage(ratio, checkpoints);
					System.out.println("Time Create Messages: "+System.currentTimeMillis());
					for (int i = 0; i < restoreMessages.size(); i++){
			     		exchangeResults = createResults(false, false);
			     		exchangeResults.setResultPayload(restoreMessages.get(i));
						writeResults("Sync/DownStream/"+i, exchangeResults);
						System.out.println("Time send out message "+i+" : "+System.currentTimeMillis());
					}
					System.out.println("Time End: "+System.currentTimeMillis());
					this.getIntoNextDay(currentDay+1);
				}
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * To get a new byte[] with start offset from a given byte array
	 * @param bytes the given byte array
	 * @param offset the start offset in a accumulating way
	 */
	public static synchronized byte[] getTail(byte[] bytes, int offset) {
		  byte[] tail = new byte[bytes.length - offset];
		  
		  for (int i = 0; i < tail.length; i++)
			  tail[i] = bytes[i+offset];
		  return tail;
	}
	  
	private synchronized void resetWorkerStatus(){
		 for (int i = 0; i < this.numberOfWorkers; i++){
			 this.workerDoneToday[i] = false;
			 this.workerFinished[i] = false;
		 }
	}

    public static synchronized LinkedList<EventType> parseEvents(byte[] bytes) {
    	  byte[] tail = getTail(bytes, 0);
    	  int offset;

    	  LinkedList<EventType> eventList = new LinkedList<EventType>(); 
    	  EventType event;
    	  
    	  OutputVariableValue outputVariableValue;
    	  Checkpoint checkpoint;
    	  Restore restore;
    	  MultiSplitByDensity multiSplitByDensity;
    	  MultiRestore multiRestore;
    	  while (tail.length > 0){
    		  event = EventTypeFactory.createEventType(tail);
    		  eventList.add(event);
    		  
    		  if (event.getType() == EventType.OUTPUT_VARIABLE_VALUE){
    			  outputVariableValue = (OutputVariableValue) event;
    			  offset = EventType.EventSize[EventType.OUTPUT_VARIABLE_VALUE] + outputVariableValue.getNameLength();
    		  }else if (event.getType() == EventType.CHECKPOINT) {
    			  checkpoint = (Checkpoint) event;
    			  offset = EventType.EventSize[EventType.CHECKPOINT] + checkpoint.getLength();
    		  }
    		  else if (event.getType() == EventType.RESTORE) {
    			  restore = (Restore) event;
    			  offset = EventType.EventSize[EventType.RESTORE] + restore.getLength();
    		  }
    		  else if (event.getType() == EventType.MULTI_SPLIT_BY_DENSITY) {
    			  multiSplitByDensity = (MultiSplitByDensity) event;
    			  offset = EventType.EventSize[EventType.MULTI_SPLIT_BY_DENSITY] + multiSplitByDensity.numberOfPieces*4 - 4;
    		  }
    		  else if (event.getType() == EventType.MULTI_RESTORE) {
    			  multiRestore = (MultiRestore) event;
    			  offset = EventType.EventSize[EventType.MULTI_RESTORE] + multiRestore.getLength();
    		  }
    		  else offset = EventType.EventSize[event.getType()];
    		  tail = getTail(tail, offset);
    	  }
    	  return eventList;
      }

	private void dailyTiming(int day, int length) throws IOException{
        long newTime = System.currentTimeMillis();
        System.out.println("Day: "+day+"  Length: "+length+"  Time: "+ (int)(newTime - currentTime));
        File file = new File(DIR, "execution_time.txt");  
        FileWriter fw;
        if (!file.exists()) {
        	file.createNewFile();        
        }
        fw = new FileWriter(file, true);
        fw.write(day+"  "+length+"  "+ (int)(newTime - currentTime)+"\n");
        fw.close();
        
        File file1 = new File(DIR, "workers.txt");
        FileWriter fw1;
        if (!file1.exists()) {
        	file1.createNewFile();
        }
        fw1 = new FileWriter(file1, true);
        System.out.println("************** Working Time *************");
        for (int i = 0; i < this.numberOfWorkers; i++){
        	System.out.print(executionTime[i]/1000+" ");
        	fw1.write(executionTime[i]+" ");
        }
        fw1.write("\n");
        System.out.println();
        System.out.println("************** ************ *************");
        fw1.close();
        
        currentTime = newTime;
	}
	
	  /**
	  * Sends the buffered events together with START_NEW_DAY for the given day to all the workers
	  * and resets the daily worker status
	  * @param day the day to start
	  */
	   private synchronized void getIntoNextDay(int day){
		try {
		    StartNewDayEvent startNewDay = new StartNewDayEvent(0, day);
			byte[] bytes = startNewDay.marshalling();
			byte[] finalResult = combineByte(buffer, bytes); 
			buffer = new byte[0];
		    exchangeResults = createResults(false, false);
			exchangeResults.setResultPayload(finalResult);
			try {
				dailyTiming(day-1, finalResult.length);
			} catch (IOException e){
				e.printStackTrace();
				// the next day is timed from now even when the times could not be written
				currentTime = System.currentTimeMillis();
			}
			writeResults("Sync/DownStream", exchangeResults);
			System.out.println("All done: Day "+(day - 1));
			resetWorkerStatus();
		} catch (Exception e){
			e.printStackTrace();
		}
	   }
	  
	   
	  /**
	  * Handles the daily report of a worker. When all the active workers have reported the day,
	  * the controller either ends the simulation, sends out the initial split or a resplit,
	  * or starts the next day
	  * @param nbEvent the NBEvent received from the published data stream
	  * @throws MapReduceException
	  * @throws ServiceException
	  * @throws NBEventException
	  * @throws IOException
	  * @throws MarshallingException   
	  */
	  private synchronized void upStreamProcess(NBEvent nbEvent) throws MapReduceException, ServiceException, NBEventException, IOException, MarshallingException{
			Results resultsEx = ResultsFactory.getInstance().getResults(nbEvent.getContentPayload());
			byte[] reportBytes = resultsEx.getResultPayload();
			EndOfDayEvent endOfDayEvent = null;
			double[] outputVariables;
			
			LinkedList<EventType> eventList = parseEvents(reportBytes);
			outputVariables = pickupOutputVariableValue(eventList);
		
			endOfDayEvent = (EndOfDayEvent)EventTypeFactory.createEventType(pickupEndOfDay(eventList));
			int day = endOfDayEvent.getDayNumber();
			
			if (day > currentDay+2 || day < currentDay){
				System.out.println("Day mismatch!");
				return;
			}
			currentDay = day;
			int i = 0;
			try{
				for (; i < eventList.size(); i++)
					//the forwarded message string leaves out END_OF_DAY and OUTPUT_VARIABLE_VALUE
					if (eventList.get(i).getType() != EventType.END_OF_DAY && eventList.get(i).getType() != EventType.OUTPUT_VARIABLE_VALUE)
						buffer = combineByte(buffer, eventList.get(i).marshalling());
				double[] outputVariablesFrom0 = new double[OutputVariableValue.VAR_NUM];
				for (int i1 = 0; i1 < OutputVariableValue.VAR_NUM; i1++)
						outputVariablesFrom0[i1] = outputVariables[i1+1];
			} catch (Exception e){
				e.printStackTrace();
			}

     		int num = endOfDayEvent.getWorkerID();
     		this.executionTime[num] = System.currentTimeMillis()-currentTime;
     		
     		if (workerDoneToday[num] == true){
     			System.out.println("Error: Receive END_OF_DAY message from worker "+num + " twice!");
     			System.out.println("Previously I've got "+numMessagesReceived[num]+" messages!");
     			System.out.println("This time I've got "+eventList.size()+" messages!");
     		}
     		numMessagesReceived[num] = eventList.size();
     		workerDoneToday[num] = true;
     		workerFinished[num] = endOfDayEvent.isFinished();
			int doneToday=0, finishedToday=0, i1;
			for (i1 = 0; i1 < workerDoneToday.length; i1++)
			   if (workerDoneToday[i1] == true)
 				    doneToday++;
			for (i1 = 0; i1 < workerFinished.length; i1++)
				   if (workerFinished[i1] == true)
					   finishedToday++;

			if (doneToday == this.numberOfActiveWorkers){
				if (finishedToday == this.numberOfActiveWorkers){
					this.endTime = System.currentTimeMillis();
					System.out.println("Elapsed Time ="+(this.endTime - this.startTime));
					EndOfSimulationEvent endOfSimulationEvent = new EndOfSimulationEvent(num);
					byte[] bytes = endOfSimulationEvent.marshalling();
		     		exchangeResults = createResults(true, true);
		     		exchangeResults.setResultPayload(bytes);
					writeResults("Sync/DownStream", exchangeResults);
					Results results = createResults(true, true);
					String res = "END";
					results.setResultPayload(res.getBytes());
					writeResults("Sync/Result", results);
					try {
						dailyTiming(endOfDayEvent.getDayNumber(), bytes.length);
					} catch (IOException e){
						e.printStackTrace();
					}
					System.out.println("End of simulation");
					System.exit(0);
				}
				else {
					double averageTime=0, maxTime=0;
					for (i1 = 0; i1 < this.executionTime.length; i1++){
						averageTime += this.executionTime[i1];
						if (this.executionTime[i1] > maxTime)
							maxTime = this.executionTime[i1];
					}
					averageTime /= this.numberOfActiveWorkers;
					if (currentDay == 1){
						initialSplit = true;
						this.numberOfActiveWorkers = this.numberOfWorkers;
						float[] proportion = new float[this.numberOfWorkers-1];
						for (i1 = 1; i1 < this.numberOfWorkers; i1++)
							proportion[i1-1] = (float)(1.0*i1/this.numberOfWorkers);
						MultiSplitByDensity multiSplitByDensity = new MultiSplitByDensity(0, this.numberOfWorkers, proportion, 1);
			     		exchangeResults = createResults(false, false);
			     		exchangeResults.setResultPayload(multiSplitByDensity.marshalling());
						writeResults("Sync/DownStream/0", exchangeResults);
					}
					else if (maxTime - averageTime > 3000 && currentDay > 3){
						System.out.println("Average Time = "+ averageTime +" Max Time = " + maxTime);
						this.ratio = this.convertTimeToRatio(this.executionTime);
						LinkedList<MultiSplitByDensity> splitMessages = this.createResplitMessages(ratio);
						for (i1 = 0; i1 < splitMessages.size(); i1++){
				     		exchangeResults = createResults(false, false);
				     		exchangeResults.setResultPayload(splitMessages.get(i1).marshalling());
							writeResults("Sync/DownStream/"+i1, exchangeResults);
						}
					}
					else
						this.getIntoNextDay(endOfDayEvent.getDayNumber()+1);				
				}
			}
	  }
	
	/**
	 * When bootstrap, clear all the counters and arrays, send out START_NEW_DAY message
	 * @param nbEvent
	 * @throws MapReduceException
	 * @throws ServiceException
	 * @throws NBEventException
	 */
	private void bootstrapProcess(NBEvent nbEvent) throws MapReduceException, ServiceException, NBEventException{
		  System.out.println("Get into bootstrap");
		  byte[] start;
		  this.startTime = System.currentTimeMillis();
		  this.currentTime = this.startTime;
		  numberOfWorkers = Integer.parseInt(getProcessingDirectives().get("Number of Workers").toString());
		  workerDoneToday = new boolean[numberOfWorkers];
		  workerFinished = new boolean[numberOfWorkers];
		  this.executionTime = new double[numberOfWorkers];
		  this.numMessagesReceived = new int[numberOfWorkers];
		  this.numberOfActiveWorkers = 1;
		  this.finishCheckpoint = 0;
		  this.checkpoints = new Checkpoint[this.numberOfWorkers];
		  resetWorkerStatus();
		  StartNewDayEvent startNewDay = new StartNewDayEvent(0, 1);
		  start = startNewDay.marshalling();
		  exchangeResults = createResults(false, false);
		  exchangeResults.setResultPayload(start);
		  writeResults("Sync/DownStream", exchangeResults);
	}	  

	public Controller() {
		setDomain("Generic");
		setVersionInformation(200);
		//assuming the domain name and version number are fixed for the synchronous algorithm
		setOperationIdentifier("ABCDEFGHIJKLMN");
		//assuming the operation identifier is fixed for the synchronous algorithm
		this.exchangeResults = createResults(false, false);
		this.finished = false;
		this.currentDay = 0;
		this.initialSplit = false;
		buffer = new byte[0];
	}
	
	private synchronized void syncExecution() {
		  StreamingAccess streamingdata = null;
		  String datasetIdentifier = "CONTROLLER_DATA";
		  DatasetCollection inputDatasets = getDatasetCollection();
		  try {
		    Dataset dataset = inputDatasets.getDataset(datasetIdentifier);
		    if (dataset == null) {
		      System.out.println("NULL DATASET!");
		      return;
		    } else {
		      // type 1 is a streaming dataset
		      if (dataset.getDatasetType() == Dataset.STREAMING) {
		        streamingdata = (StreamingAccess) dataset;
		        
		        NBEvent nbEvent;
		        if (streamingdata != null) {
		          while ((dataset.isDataAvailable())) {
		        	  nbEvent = streamingdata.getStreamingData();
		        	  if (nbEvent == null) 
		        	  		System.out.println("Receive null message from Stream dataset");
				 	  else if (nbEvent.getContentSynopsis().equals("Sync/Bootstrap")){
				 		      bootstrapProcess(nbEvent);
				 	  }
		        	  else if (nbEvent.getContentSynopsis().equals("Sync/UpStream"))
		        			upStreamProcess(nbEvent);
		        	  else if (nbEvent.getContentSynopsis().equals("Sync/Checkpoint"))
		        			checkpointProcess(nbEvent);
		          }
		        }
		      } else
		          System.err.println("Incorrect dataset:" + dataset.getDatasetType());
		    		}
		    } catch (Exception exception) {
		      exception.printStackTrace();
		    }
	}

	@Override
	public void execute() throws ProcessingException {
        syncExecution();
	}
	
	public double[] convertTimeToRatio(double[] executionTime){
		double[] ratio = new double[executionTime.length];
		double totalTime = 0;
		for (int i = 0; i < executionTime.length; i++)
			totalTime += executionTime[i];
		double averageTime = totalTime/executionTime.length;
		int j = 0;
		double occupiedExecutionTime = 0;
		for (int i = 0; i < executionTime.length; i++){
			double remainTime = averageTime;
			if (i == 0)
				occupiedExecutionTime = executionTime[j];
			while (true){
				if (remainTime - occupiedExecutionTime <= 0.00000001){
					occupiedExecutionTime -= remainTime;
					ratio[i] = j+(executionTime[j] - occupiedExecutionTime)/executionTime[j];
					break;
				}
				remainTime -= occupiedExecutionTime;
				j++; 
				occupiedExecutionTime = executionTime[j];
			}
		}
		// the last worker's part ends at the end of all parts; rounding can leave it just below
		ratio[executionTime.length-1] = executionTime.length;
		return ratio;
	}
	
	public LinkedList<MultiSplitByDensity> createResplitMessages(double[] ratio){
		LinkedList<MultiSplitByDensity> splitList = new LinkedList<MultiSplitByDensity>();
		int index = 1;
		MultiSplitByDensity split;
		int i = 0;
		LinkedList<Double> proportion = new LinkedList<Double>();
		while (i < ratio.length){
			if (ratio[i] < index){
				proportion.add(new Double(ratio[i] - index + 1));
				i++;
			}
			else {
				if (!proportion.isEmpty()){
					float[] prop = new float[proportion.size()];
					for (int j = 0; j < prop.length; j++)
						prop[j] = proportion.get(j).floatValue();
					split = new MultiSplitByDensity(index-1, proportion.size()+1, prop, 0);
					proportion.clear();
					splitList.add(split);
					index++;
				}
				else {
					while (ratio[i] >= index){
						split = new MultiSplitByDensity(index-1, 1, new float[0], 0);
						splitList.add(split);
						proportion.clear();
						index++;
					    if (ratio[i] == index-1){
					    	i++;
					    	break;
					    }
					}
				}
			}
		}
		return splitList;
	}
	
	public LinkedList<byte[]> createRestoreMessage(double[] ratio, Checkpoint[] checkpoints){
		LinkedList<byte[]> restoreList = new LinkedList<byte[]>();
		for (int i = 0; i < ratio.length; i++){
			if (i == 0){
				int j = 0;
				byte[] message = new byte[0];
				for (; j < ratio[i]; j++){
					MultiRestore multiRestore = new MultiRestore(i, j==0, this.checkPieceNumber(ratio, j), 1, checkpoints[j].getLength(), checkpoints[j].getContent());
					message = this.combineByte(message, multiRestore.marshalling());
				}
				restoreList.add(message);
			}
			else if (Math.ceil(ratio[i-1]) >= ratio[i]){
				int pieceNum = this.checkPieceNumber(ratio,  (int)Math.floor(ratio[i-1]));
				int activeNum = this.checkActivePiece(ratio, i);
				MultiRestore multiRestore = new MultiRestore(i, true, pieceNum,  activeNum, checkpoints[(int)Math.floor(ratio[i-1])].getLength(), checkpoints[(int)Math.floor(ratio[i-1])].getContent());
				restoreList.add(multiRestore.marshalling());
			}
			else {
				byte[] message = new byte[0];
				if (Math.ceil(ratio[i-1]) > Math.floor(ratio[i-1])){
					int pieceNum = this.checkPieceNumber(ratio,  (int)Math.floor(ratio[i-1]));
					MultiRestore multiRestore = new MultiRestore(i, true, pieceNum, pieceNum, checkpoints[(int)Math.floor(ratio[i-1])].getLength(), checkpoints[(int)Math.floor(ratio[i-1])].getContent());
					message = this.combineByte(message, multiRestore.marshalling());
				}
				for (int j = (int)Math.ceil(ratio[i-1]); j < ratio[i]; j++){
					boolean first = Math.ceil(ratio[i-1])==Math.floor(ratio[i-1]) && j==Math.ceil(ratio[i-1]);
					MultiRestore multiRestore = new MultiRestore(i, first, this.checkPieceNumber(ratio,  j), 1, checkpoints[j].getLength(), checkpoints[j].getContent());
					message = this.combineByte(message, multiRestore.marshalling());
				}
				restoreList.add(message);
			}
		}
		return restoreList;
	}
	
	public int checkPieceNumber (double[] ratio, int num){
		int pieceNumber = 1;
		for (int i = 0; i < ratio.length; i++){
			if (Math.floor(ratio[i]) == num && Math.ceil(ratio[i])==num+1)
				pieceNumber++;
		}
		return pieceNumber;
	}
	
	public int checkActivePiece (double[] ratio, int num){
		int activePiece = 1;
		for (int i = num-1; i >= 0; i--){
			if (Math.ceil(ratio[i]) >= ratio[num])
				activePiece++;
			else
				break;
		}
		return activePiece;
	}

}
