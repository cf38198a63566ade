package ds.granules.naadsm.portionaldynamicmerge;

import cgl.narada.event.NBEvent;
import cgl.narada.event.NBEventException;
import cgl.narada.service.ServiceException;

import ds.granules.dataset.Dataset;
import ds.granules.dataset.DatasetCollection;
import ds.granules.dataset.DatasetException;
import ds.granules.dataset.StreamingAccess;
import ds.granules.exception.MarshallingException;
import ds.granules.naadsm.ml.NeuralPredictor;
import ds.granules.naadsm.ml.Predictor;
import ds.granules.naadsm.portionaldynamicmerge.event.Checkpoint;
import ds.granules.naadsm.portionaldynamicmerge.event.EndOfDayEvent;
import ds.granules.naadsm.portionaldynamicmerge.event.EndOfSimulationEvent;
import ds.granules.naadsm.portionaldynamicmerge.event.EventType;
import ds.granules.naadsm.portionaldynamicmerge.event.EventTypeFactory;
import ds.granules.naadsm.portionaldynamicmerge.event.OutputVariableValue;
import ds.granules.naadsm.portionaldynamicmerge.event.RequestForFTCheckpoint;
import ds.granules.naadsm.portionaldynamicmerge.event.Restore;
import ds.granules.naadsm.portionaldynamicmerge.event.SplitByDensity;
import ds.granules.naadsm.portionaldynamicmerge.event.StartNewDayEvent;
import ds.granules.operation.MapReduceBase;
import ds.granules.operation.MapReduceException;
import ds.granules.operation.ProcessingException;
import ds.granules.results.Results;
import ds.granules.results.ResultsFactory;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * Class name: Controller
 *
 *
 * The Controller controls all the operations of load balancing and
 * FT checkpoint. The controller is consisted of three different types
 * of processes: bootstrapProcess, upStreamProcess and checkpointProcess.
 *
 */
public class Controller extends MapReduceBase{
	/**
	 * The number of workers which require splitting 
	 */
	private int numOfSplitWorkers;

	/**
	 * The current day number of simulation
	 */
	private int currentDay;

	/**
	 * The number of finished split-and-merge workers
	 */
	private int numOfFinishedSplitAndMergeWorkers;

	/**
	 * The number of workers which require merging
	 */
	private int numOfMergeWorkers;

	/**
	 * A flag indicates the termination condition of the controller.
	 *
	 */
	private boolean finished;

	/**
	 * Results of controller
	 *
	 */
	private Results exchangeResults;

	/**
	 * A buffer used to cache the contents received from workers
	 */
	private byte[] buffer;

	/**
	 *  Whether a checkpoint has been requested
	 */	
	private boolean checkpointRequest;

	/**
	 * This is the flag to indicate whether the controller is in
	 * the suspending state.
	 *
	 */
	private boolean suspended;

	/**
	 * Whether map file of load balancing is used
	 */
	private boolean withMapfile;

	/**
	 * The Instance of the DayList class indicates the load balancing 
	 * operations of each day for a given migration list
	 */
	private DayList dayList;

	// DEBUGING 

	long startTime = System.currentTimeMillis(); 
	/**
	 * The timestamp indicates the ending time of simulation
	 */
	long endTime;

	/**
	 * The File object to write records
	 */
	File record;

	/**
	 * The BufferedWriter object to write records
	 */
	BufferedWriter writer;

	/**
	 * A timestamp when controller receives a signal that all workers 
	 * have finished one day and the next day is ready to start
	 */
	long time1;

	/**
	 * A timestamp when controller receives the last piece message from all
	 * workers
	 */
	long time2;

	/**
	 * The hostname of the machine where this controller is located
	 */
	String hostName;

	/**
	 * The list of all workers involved in the workflow
	 */
	WorkerList workerList;

	/**
	 * The HashMap structure which stores the source-to-target 
	 * relationship for splitting
	 */
	HashMap<Integer,Integer> splitMap;

	/**
	 * The HashMap structure which stores the source-to-target 
	 * relationship for merging
	 */
	HashMap<Integer,Integer> mergeMap;

	/**
	 * Whether records log is used
	 */
	private boolean recordLog;
  
        private Predictor predictor;

	/**
	 * The folder of execution_time.txt, workers.txt, predicted.txt and mapFile.txt, and the model
	 * file of the predictor: Java system properties pdm.dir and pdm.model of the Resource
	 */
	private static final String DIR = System.getProperty("pdm.dir", "/s/chopin/e/proj/granules/devuser/Granules/trunk/bin");
	private static final String MODEL = System.getProperty("pdm.model", "/s/chopin/e/proj/granules/devuser/Granules/trunk/bin/Simple.ANN");

	/**
	 * Constructor of Controller()
	 */
	public Controller(){
		super();
		this.setDomain("Generic");
		this.setVersionInformation(200);
		this.setOperationIdentifier("ABCDEFGHIJKLMN");

		this.finished=false;
		exchangeResults=this.createResults(false,false);
		buffer=new byte[0];
		splitMap=new HashMap<Integer,Integer>();
		mergeMap=new HashMap<Integer,Integer>();
		this.checkpointRequest=false;
		this.recordLog=true;
	}

	/**
	 * Synchronous version of execute method.
	 */
	private synchronized void syncExecution(){
		
		StreamingAccess access=null;
		//Get a instance of the dataset collection
		String datasetIdentifier="CONTROLLER_DATA";
		DatasetCollection datasetCollection = getDatasetCollection();

		//Retrieve the corresponding dataset
		try{
			Dataset dataset=datasetCollection.getDataset(datasetIdentifier);
			if(dataset==null){
				System.out.println("NULL DATASET!");
				return;
			}
			//Test whether the dataset type is correct. The Controller operation only takes
			//Input from a streaming dataset.
			if(dataset.getDatasetType()==Dataset.STREAMING){
				access=(StreamingAccess)dataset;		
			}else{
				System.err.println("Incorrect dataset:"+dataset.getDatasetType());
				return;
			}

			if(access!=null){
				//Read data if available					
				while(dataset.isDataAvailable()){
					NBEvent nbEvent=access.getStreamingData();
					if(nbEvent==null){
						System.out.println("Receive null message from Stream dataset");
						continue;
					}else{
						
						if(nbEvent.getContentSynopsis().equals("Async/ResumeRequest")){
							System.out.println("(i) Resuming operation.");
							buffer=new byte[0];
							suspended=false;
						}else if(suspended){
							System.out.println("(i) Suspended; Ignoring message: "+nbEvent.getContentSynopsis());
							continue;
						}else if(nbEvent.getContentSynopsis().equals("Async/SuspendRequest")){
							System.out.println("(i) Suspending operation.");
							suspended=true;

							ResultsFactory resultsFactory=ResultsFactory.getInstance();
							Results results=resultsFactory.getResults(nbEvent.getContentPayload());
							byte[] resultBytes=results.getResultPayload();
				                        ByteArrayInputStream byteIn=new ByteArrayInputStream(resultBytes);
                        				ObjectInputStream objIn=new ObjectInputStream(byteIn){
								@Override
								protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException{
									if(!isWorkerListClass(desc.getName())){
										throw new InvalidClassException(desc.getName(), "Unexpected class in worker list");
									}
									return super.resolveClass(desc);
								}

								@Override
								protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException{
									throw new InvalidClassException("Unexpected proxy class in worker list");
								}
							};

						    	WorkerList workers=null;
			 				try{
                        					workers=(WorkerList) objIn.readObject();
						        }catch(Exception e){
                        					System.out.println("(!) Could not recover Worker List.");
								e.printStackTrace();
						        }
                        				objIn.close();

							workerList=workers;
							currentDay=workers.currentDay;

							Results suspendResponse=this.createResults(true,true);
                                                        suspendResponse.setResultPayload(new byte[1]);
                                                        this.writeResults("Sync/ControllerSuspendResponse",suspendResponse);
						}else if(nbEvent.getContentSynopsis().equals("Sync/Bootstrap")){
							bootstrapProcess(nbEvent);
						}else if(nbEvent.getContentSynopsis().equals("Sync/UpStream")){
							upStreamProcess(nbEvent);
						}else if((nbEvent.getContentSynopsis().toString()).equals("Sync/Checkpoint")){
							checkpointProcess(nbEvent);
						}else if(nbEvent.getContentSynopsis().equals("Async/CheckpointRequest")){
							this.checkpointRequest = true;

							Results workerInfo = this.createResults(true,true);
	
							ByteArrayOutputStream byteOut=new ByteArrayOutputStream();
							ObjectOutput objOut=new ObjectOutputStream(byteOut);
							objOut.writeObject(workerList);
							objOut.close();
							byte[]workerListPayload=byteOut.toByteArray();
							
							workerInfo.setResultPayload(workerListPayload);	
						
							this.writeResults("Sync/WorkerInfo", workerInfo);
						}
					}
					if(finished)
						access.close();																							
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
			e.printStackTrace();
		}catch (IOException e){
			System.out.println("IOException");
			e.printStackTrace();
		}catch (MapReduceException e){
			System.out.println("MapReduceException");
			e.printStackTrace();
		}catch (MarshallingException e){
			System.out.println("MarshallingException");
			e.printStackTrace();
		}
	}

	/**
	 * Tells whether a class may appear in a serialized worker list.
	 *
	 * @param name, the class name as stored in the stream
	 * @return true if the class belongs to the worker list types
	 */
	private static boolean isWorkerListClass(String name){
		String n=name;
		boolean array=false;
		while(n.startsWith("[")){
			n=n.substring(1);
			array=true;
		}
		if(array){
			if(n.startsWith("L")&&n.endsWith(";")){
				n=n.substring(1,n.length()-1);
			}else{
				return n.length()==1;
			}
		}
		return n.startsWith("ds.granules.")||n.startsWith("java.lang.")||n.startsWith("java.util.");
	}

	/**
	 * The execute function. 
	 * @throws ProcessingException
	 */
	public void execute() throws ProcessingException {
		syncExecution();
	}	

	/**
	 * Private function: pickupEndOfDay()
	 * Find the endOfDayEvent from the list of events. Transfer the
	 * endOfDayEvent to byte array and return.
	 *
	 * @param eventList, the list of events
	 * @return the byte array of endOfDayEvent
	 */
	private byte[] pickupEndOfDay(LinkedList<EventType> eventList){
		for(int i=0;i<eventList.size();i++){
			EventType event=eventList.get(i);
			if(event.getType()==EventType.END_OF_DAY){
				return event.marshalling();
			}
		}
		return null;	
	}

	/**
	 * Private function: pickupEndOfDay()
	 * Find the pieces of endOfDayEvent from the byte array.
	 * Transfer the endOfDayEvent to byte array and return.
	 *
	 * @param message, the byte array of messages
	 * @return the byte array of endOfDayEvent
	 */
	private byte[] pickupEndOfDay(byte[]message){
		int length=message.length;
		byte[]endOfDayArray=new byte[EventType.EventSize[EventType.END_OF_DAY]];
		for(int i=0;i<EventType.EventSize[EventType.END_OF_DAY];i++){
			endOfDayArray[i]=message[length-EventType.EventSize[EventType.END_OF_DAY]+i];
		}
		return endOfDayArray;
	}

	/**
	 * Private function: pickupOutputVariableValue()
	 * Find the all pieces of OutputVariableValue in the eventList 
	 * and return the double array of one message.
	 *
	 * @param eventList, the list of events
	 * @return the double array of variables
	 */
	private double[] pickupOutputVariableValue(LinkedList<EventType>eventList){
		double[]output=new double[OutputVariableValue.VAR_NUM+1];
		for(int i=0;i<eventList.size();i++){
			EventType event=eventList.get(i);
			if(event.getType()==EventType.OUTPUT_VARIABLE_VALUE){
				OutputVariableValue outputVariableValue=(OutputVariableValue)event;
				if(outputVariableValue.getVarCode()>0){
				 	output[outputVariableValue.getVarCode()]=outputVariableValue.getIValue()+outputVariableValue.getFValue();
				}
			}
		}
		return output;
	}

	/**
	 * Private function: pickupOutputVariableValue()
	 * Find the all pieces of OutputVariableValue in the byte array 
	 * and return the double array of one message.
	 *
	 * @param message, the byte array of messages
	 * @return the double array of variables
	 */
	private double[] pickupOutputVariableValue(byte[]message){
		byte[]outputVariableValueArray=new byte[EventType.EventSize[EventType.OUTPUT_VARIABLE_VALUE]];
		EventType eventType;
		OutputVariableValue outputVariableValue;
		double[] output=new double[OutputVariableValue.VAR_NUM+1];
		int ptr=message.length-EventType.EventSize[EventType.END_OF_DAY]-EventType.EventSize[EventType.OUTPUT_VARIABLE_VALUE];

		try{
		for(;;){
			for(int i=0;i<EventType.EventSize[EventType.OUTPUT_VARIABLE_VALUE];i++){
				outputVariableValueArray[i]=message[ptr+i];
			}
			eventType=EventTypeFactory.createEventType(outputVariableValueArray);
			if(eventType.getType()==EventType.OUTPUT_VARIABLE_VALUE){
				outputVariableValue=(OutputVariableValue)eventType;
				if(outputVariableValue.getVarCode()==1||outputVariableValue.getVarCode()==3||(outputVariableValue.getVarCode()>=6 && outputVariableValue.getVarCode()<=14))
				output[outputVariableValue.getVarCode()]=outputVariableValue.getIValue();
				else
				output[outputVariableValue.getVarCode()]=outputVariableValue.getFValue();
				ptr=ptr-EventType.EventSize[EventType.OUTPUT_VARIABLE_VALUE];
			}else{
				return output;
			}

		}
		}catch(Exception e){}
		return output;
	}

	/**
	 * Private function: combineByte()
	 * This function combines two segments byte into one and 
	 * raids off the end-of-day piece in message2 
	 * Both message will not be changed. 
	 *
	 * @param message1, the first byte array of messages
	 * @param message2, the second byte array of messages
	 * @return the byte array of combined messages
	 */
	public static byte[] combineByte(byte[] message1, byte[] message2){
		byte[] result;	
		if(message1.length==0){
			result=new byte[message2.length-EventType.EventSize[EventType.END_OF_DAY]];
			for(int i=0;i<message2.length-EventType.EventSize[EventType.END_OF_DAY];i++)	
				result[i]=message2[i];
		}else{
			result=new byte[message1.length+message2.length-EventType.EventSize[EventType.END_OF_DAY]];
			for(int i=0;i<message1.length;i++)
				result[i]=message1[i];
			for(int i=0;i<message2.length-EventType.EventSize[EventType.END_OF_DAY];i++)
				result[i+message1.length]=message2[i];
		}
		return result;
	}

	/**
	 * A private function checkpointRequestProcess()
	 * 
	 * This function resets the split and merge state and starts the
	 * next day by sending the buffered messages together with a
	 * StartNewDay event downstream.
	 * 
	 * @param nbEvent
	 * @throws MapReduceException
	 * @throws IOException
	 * @throws MarshallingException
	 */ 
	private synchronized void checkpointRequestProcess(NBEvent nbEvent) throws MapReduceException, IOException, MarshallingException{
		this.checkpointRequest = false;

		this.numOfFinishedSplitAndMergeWorkers=0;
		this.splitMap.clear();
		this.mergeMap.clear();
          workerList.startAll();

		//Create a StartNewDayEvent object
		StartNewDayEvent startNewDay=new StartNewDayEvent(0,currentDay+1);

		//Print some info about the from which program the next day StartNewDay
		//will be initiated.

		System.out.println();
		System.out.println("All done: Day "+currentDay);

		//add the StartNewDay event to the message
		byte[]bytes=startNewDay.marshalling();
		byte[]finalResult=new byte[buffer.length+EventType.EventSize[EventType.START_NEW_DAY]+1];
		for(int i=0;i<buffer.length;i++)
			finalResult[i]=buffer[i];
		for(int i=0;i<bytes.length;i++)
			finalResult[buffer.length+i]=bytes[i];

		//Set the finishing sign

		finalResult[buffer.length+EventType.EventSize[EventType.START_NEW_DAY]]=0;
		buffer=new byte[0];				

		System.out.println("FinalResult.length = "+finalResult.length);
		Results ckptMessage=this.createResults(false,false);
		ckptMessage.setResultPayload(finalResult);
		this.writeResults("Sync/DownStream", ckptMessage);	

		// DEBUGING
		this.time2 = System.currentTimeMillis();
		System.out.println(
			"Day: "+currentDay+
			"  Length: "+finalResult.length+
			"  Time: "+(int)(this.time2-this.time1));
		File file = new File(DIR, "execution_time.txt");
		FileWriter fw=null;

		if(!file.exists()){
			file.createNewFile();
			fw=new FileWriter(file,true);
		}else{
			fw = new FileWriter(file,true);
		}
		fw.write(currentDay+"  "+finalResult.length+
			"  "+(int)(this.time2-this.time1)+"\n");
		fw.close();
		this.time1 = this.time2;

	}


	/**
	 * A private function checkpointProcess()
	 * 
	 * This function is used to handle the new pieces of check point
	 * which are collected from workers and parse the messages which will 
	 * be restored in a newly merged or split worker.
	 * Each Restore message consists of one piece of checkpoint info
	 * (corresponding to one MapFile entity) and will be sent to the new
	 * (target) worker.
	 * A exchangeResults will be created and all messages will be send out.
	 * 
	 * @param nbEvent
	 * @throws MapReduceException
	 * @throws IOException
	 * @throws MarshallingException
	 */
	private synchronized void checkpointProcess(NBEvent nbEvent) throws MapReduceException, IOException, MarshallingException{

		//Receive a byte array including the content of checkpoint
		Results resultsEx=ResultsFactory.getInstance().getResults(nbEvent.getContentPayload());
		byte[]reportBytes=resultsEx.getResultPayload();
		//Checkpoint object to create a new checkpoint piece by unmarshalling
		Checkpoint checkpoint=new Checkpoint();
		//Unmarshalling the byte array
		checkpoint=checkpoint.unmarshalling(reportBytes);

		Restore restore=new Restore();
		int newWorker;		
		//whether we find its target from split map or merge map
		if(this.splitMap.containsKey(checkpoint.getWorkerID())){
			restore.setOverwrite(true);
			newWorker=(this.splitMap.get(checkpoint.getWorkerID())).intValue();
		}else if(this.mergeMap.containsKey(new Integer(checkpoint.getWorkerID()))){
			restore.setOverwrite(false);
			newWorker=this.mergeMap.get(checkpoint.getWorkerID()).intValue();
		}else{
			System.out.println("STUCK");	
			return;
		}

		//set workerID
		restore.setWorkerID(newWorker);
		//set content, got from checkpoint object
		restore.setContent(checkpoint.getContent());

		//Send messages out
		this.exchangeResults=this.createResults(false,false);
                this.exchangeResults.setResultPayload(restore.marshalling());
		this.writeResults("Sync/DownStream/"+newWorker,this.exchangeResults);	

		//Add up the flag when a piece of message of a new worker has been processed
		this.numOfFinishedSplitAndMergeWorkers++;
		int splitAndMergeWorkers=this.numOfSplitWorkers+this.numOfMergeWorkers;
		System.out.println(this.numOfFinishedSplitAndMergeWorkers+" ^^^ "+this.numOfSplitWorkers+" ^^^ "+this.numOfMergeWorkers);

		//Test the condition whether all pieces of messages from 
		//the new workers have been received.
		if(this.numOfFinishedSplitAndMergeWorkers==splitAndMergeWorkers){

			if(this.checkpointRequest){
				System.out.println("STH DIFF");

				Results checkpointRequestResult=this.createResults(false,false);
				RequestForFTCheckpoint request=new RequestForFTCheckpoint();
				request.setGoInactive(false);
				request.setType((byte)7);
				checkpointRequestResult.setResultPayload(request.marshalling());
				this.writeResults("Sync/CheckpointRequest",checkpointRequestResult);	
				this.checkpointRequest = false;
			}


			this.numOfFinishedSplitAndMergeWorkers=0;
			this.splitMap.clear();
			this.mergeMap.clear();
          		workerList.startAll();

			//Create a StartNewDayEvent object
			StartNewDayEvent startNewDay=new StartNewDayEvent(0,currentDay+1);

			//Print some info about the from which program the next day StartNewDay
			//will be initiated.

			System.out.println();
			System.out.println("All done: Day "+currentDay);

			//add the StartNewDay event to the message
			byte[]bytes=startNewDay.marshalling();
			byte[]finalResult=new byte[buffer.length+EventType.EventSize[EventType.START_NEW_DAY]+1];
			for(int i=0;i<buffer.length;i++)
				finalResult[i]=buffer[i];
			for(int i=0;i<bytes.length;i++)
				finalResult[buffer.length+i]=bytes[i];

			//Set the finishing sign

			finalResult[buffer.length+EventType.EventSize[EventType.START_NEW_DAY]]=0;
			buffer=new byte[0];				

			System.out.println("FinalResult.length = "+finalResult.length);
			Results ckptMessage=this.createResults(false,false);
			ckptMessage.setResultPayload(finalResult);
			this.writeResults("Sync/DownStream", ckptMessage);	

			// DEBUGING
			this.time2 = System.currentTimeMillis();
			System.out.println(
				"Day: "+currentDay+
				"  Length: "+finalResult.length+
				"  Time: "+(int)(this.time2-this.time1));
			File file = new File(DIR, "execution_time.txt");
			FileWriter fw=null;

			if(!file.exists()){
				file.createNewFile();
				fw=new FileWriter(file,true);
			}else{
				fw = new FileWriter(file,true);
			}
			fw.write(currentDay+"  "+finalResult.length+
				"  "+(int)(this.time2-this.time1)+"\n");
			fw.close();
			this.time1 = this.time2;

		}
	}


	/**
	 * Private function: getTail()
	 * Get the tail of a byte array started with position offset
	 *
	 * @param bytes, the original byte array of which is to be found the tail
	 * @param offset, the start point for finding the tail
	 */
	private byte[] getTail(byte[]bytes, int offset){
		byte[]tail=new byte[bytes.length-offset];
		for(int i=0;i<tail.length;i++)
			tail[i]=bytes[i+offset];
		return tail;
	}

	/**
	 * Private function: parseEvents()
	 * Parse different kinds of events from the message.
	 *
	 * @param bytes, the original byte array of which is to be parsed
	 * @return eventList, the list of events
	 */
	private LinkedList<EventType> parseEvents(byte[] bytes){
		EventType event;
		byte[]tail;
		int offset;
		LinkedList<EventType> eventList;

		tail=getTail(bytes,0);
		event=null;
		eventList=new LinkedList<EventType>();

		while(tail.length>0){
			event=EventTypeFactory.createEventType(tail);
			eventList.add(event);
			if(event.getType()==EventType.OUTPUT_VARIABLE_VALUE){
				OutputVariableValue outputVariableValue=(OutputVariableValue)event;
				offset=EventType.EventSize[EventType.OUTPUT_VARIABLE_VALUE]+outputVariableValue.getNameLength();
			}else 
				if(event.getType()==EventType.CHECKPOINT){
					Checkpoint checkpoint=(Checkpoint)event;
					offset=EventType.EventSize[EventType.CHECKPOINT]+checkpoint.getLength();
				}else{
					offset=EventType.EventSize[event.getType()];
				}
			tail=getTail(tail,offset);
		}
		return eventList;
	}

	/**
	 * This function is the core part of the Controller.
	 * It parses the content from each upstream message and do the
	 * corresponding decisions.
	 *
	 * Messages: contains one or more pieces of small messages.
	 * EndOfDay: is the signal
	 * OutputValue: the target load information 
	 */
	private synchronized void upStreamProcess(NBEvent nbEvent
					)throws MapReduceException, ServiceException, NBEventException, IOException, MarshallingException{
		//Get the number of workers
		int numberOfWorkers=this.workerList.numberOfWorkers;

		//get the content
		Results resultsEx=ResultsFactory.getInstance().getResults(nbEvent.getContentPayload());
		byte[]reportBytes=resultsEx.getResultPayload();
		try{
		LinkedList<EventType> eventList=parseEvents(reportBytes);
		double[] outputVariables=pickupOutputVariableValue(eventList);

		//Get one endOfDayEvent from byte array and unmarshalling
		byte[]temp=pickupEndOfDay(eventList);
		EndOfDayEvent endOfDayEvent=(EndOfDayEvent)EventTypeFactory.createEventType(temp);

		/* To judge whether the current endOfDay corresponds to the desired day
		 */
		int day=endOfDayEvent.getDayNumber();
		if(day>this.currentDay+2||day<this.currentDay){
			System.out.println("Day mismatch!");
			return;
		}

		this.currentDay=day;
		this.workerList.currentDay=day;	
		this.buffer=this.combineByte(buffer,  reportBytes);

		//Copy the output variables into a zero-based array
		//DEBUGING
		double[] outputVariablesFrom0=new double[OutputVariableValue.VAR_NUM];
		for(int i=0;i<OutputVariableValue.VAR_NUM;i++)
			outputVariablesFrom0[i]=outputVariables[i+1];

		//calculate the runtime
		int num=endOfDayEvent.getWorkerID();
		try{	
			workerList.stop(num);
		}catch(Exception e){e.printStackTrace();}

		//DEBUGING
		if(this.recordLog){
			File file = new File("MLData.txt");
			FileWriter fw=null;

			if(!file.exists()){
				file.createNewFile();
				fw=new FileWriter(file,true);
			}else{
				fw = new FileWriter(file,true);
			}
			fw.write(num+" ");
			for(int i=1;i<OutputVariableValue.VAR_NUM+1;i++)
				fw.write(outputVariables[i]+" ");
			fw.write(workerList.getExecutionTime(num)+"\n");
			fw.close();
		}


		/*	
		 *If one worker has finished its part of the job, it is marked
		 *as finished in the workerList	
		 */
		if(endOfDayEvent.isFinished()){
			workerList.finishWorker(endOfDayEvent.getWorkerID());
			//terminate the simulation once all workers have finished
			if(this.workerList.isAllFinished()){

				//All finished 
				System.out.println("All finished: Day "+endOfDayEvent.getDayNumber());

				//print the total running time in milliseconds
				endTime = System.currentTimeMillis();
				System.out.println
					("Elapsed Time ="+
					(endTime-startTime));	
				
				//Create a EndOfSimulationEvent event
				EndOfSimulationEvent endOfSimulationEvent=new EndOfSimulationEvent(num);
				byte[]bytes=endOfSimulationEvent.marshalling();
				byte[]finalResult=new byte[buffer.length+EventType.EventSize[EventType.END_OF_SIMULATION]+1];
				for(int i=0;i<buffer.length;i++)
					finalResult[i]=buffer[i];
				for(int i=0;i<bytes.length;i++)
					finalResult[buffer.length+i]=bytes[i];

			/* the last byte of finalResult is the end 
			 * of simulation sign, so set it to be
			 * one after the message has been copied
			 */
				finalResult[buffer.length+EventType.EventSize[EventType.END_OF_SIMULATION]]=(byte)1;

				//Write to DownStream
				this.exchangeResults=this.createResults(true,true);
				this.exchangeResults.setResultPayload(finalResult);
				this.writeResults("Sync/DownStream", this.exchangeResults);
				//Set the Termination flag
				String res="END";
				Results results=this.createResults(true,true);
				results.setResultPayload(res.getBytes());
				this.writeResults("Sync/Result",results);

				//DEBUGING
				this.time2 = System.currentTimeMillis();

				System.out.println(
					"Day: "+endOfDayEvent.getDayNumber()+
					"  Length: "+finalResult.length+
					"  Time: "+(int)(this.time2-this.time1));
				File file = new File(DIR, "execution_time.txt");
				FileWriter fw=null;

				if(!file.exists()){
					file.createNewFile();
					fw=new FileWriter(file,true);
				}else{
					fw = new FileWriter(file,true);
				}
				fw.write(endOfDayEvent.getDayNumber()+"  "+finalResult.length+
					"  "+(int)(this.time2-this.time1)+"\n");
				fw.close();
				this.time1 = this.time2;

				File file1 = new File(DIR, "workers.txt");
				FileWriter fw1=null;
				if(!file1.exists()){
					file1.createNewFile();
					fw1=new FileWriter(file1,true);
				}else{
				fw1 = new FileWriter(file1,true);
				}
				System.out.println("************** Working Time *************");
				for(int i=0;i<numberOfWorkers;i++){
					System.out.print(workerList.getExecutionTime(i)/1000.0+" ");
					fw1.write(workerList.getExecutionTime(i)+" ");
				}
				fw1.write("\n");
				System.out.println();
				System.out.println("************** ************ *************");
				fw1.close();


				File file2 = new File(DIR, "predicted.txt");
                                FileWriter fw2=null;
                                if(!file2.exists()){
                                        file2.createNewFile();
                                        fw2=new FileWriter(file2,true);
                                }else{
                                fw2 = new FileWriter(file2,true);
                                }
                                for(int i=0;i<numberOfWorkers;i++){
                                        fw2.write(workerList.getPredictedTime(i)+" ");
                                }
                                fw2.write("\n");
                                fw2.close();

				System.out.println("Invoked Termination Condition Reached on Controller.");
				return;
			}

		}//endOfDayEvent.isFinished

		//once all workers have reported, decide on merging and splitting
		int maxTimeWorker=0;
		int secondTimeWorker=0;
		Set<Integer> mergeSet=new HashSet<Integer>();

		if(workerList.isAllDone()){
			double minTime=Double.MAX_VALUE,
			maxTime=0,
			secondMaxTime=0;
			//find the workers with min, max and second max judgement time
			for(int i=0;i<numberOfWorkers;i++){
				if(minTime>workerList.getJudgementTime(i))
					minTime=workerList.getJudgementTime(i);
				if(maxTime<workerList.getJudgementTime(i)){
					secondMaxTime=maxTime;
					secondTimeWorker=maxTimeWorker;
					maxTime=workerList.getJudgementTime(i);
					maxTimeWorker=i;
				}else if(secondMaxTime<workerList.getJudgementTime(i)){
					secondMaxTime=workerList.getJudgementTime(i);
					secondTimeWorker=i;
				}
			} //for

			//DEBUGING
			File file = new File(DIR, "workers.txt");
			FileWriter fw=null;

			if(!file.exists()){
				file.createNewFile();
				fw=new FileWriter(file,true);
			}else{
				fw = new FileWriter(file,true);
			}
			System.out.println("************** Working Time *************");
			for(int i=0;i<numberOfWorkers;i++){
				System.out.print(workerList.getExecutionTime(i)/1000.0+" ");
				fw.write(workerList.getExecutionTime(i)+" ");
			}
			fw.write("\n");
			System.out.println();
			System.out.println("************** ************ *************");
			fw.close();

			File file2 = new File(DIR, "predicted.txt");
                        FileWriter fw2=null;
                        if(!file2.exists()){
                        	file2.createNewFile();
                                fw2=new FileWriter(file2,true);
                        }else{
                        fw2 = new FileWriter(file2,true);
                        }
                        for(int i=0;i<numberOfWorkers;i++)
                                fw2.write(workerList.getPredictedTime(i)+" ");
                        fw2.write("\n");
                        fw2.close(); 

			if(withMapfile==false){

				File mapFile = new File(DIR, "mapFile.txt");
       				FileWriter mfw=new FileWriter(mapFile,true);
        			mfw.write(currentDay+"| ");

				this.numOfMergeWorkers=0;
				//merging part
				if(workerList.numberOfActiveWorkers>=2&&maxTime>5000){
					for(int i=0; i<workerList.numberOfActiveWorkers()-1;i++){
						int posInList=workerList.activeList.get(i).getWorkerNumber();
						int pos2InList=workerList.activeList.get(i+1).getWorkerNumber();
						if( workerList.activeList.get(i).judgementTime 
						+ workerList.activeList.get(i+1).judgementTime
						< 0.75*maxTime ){ 
							this.mergeMap.put(new Integer(pos2InList),new Integer(posInList));
							mergeSet.add(new Integer(pos2InList));
							mergeSet.add(new Integer(posInList));
							workerList.mergeWorkers(posInList,pos2InList);
							//for accumulating the merged workers
							this.numOfMergeWorkers++;

							byte type=(byte)7;
							RequestForFTCheckpoint request=new RequestForFTCheckpoint(pos2InList,type,true);
							this.exchangeResults=this.createResults(false,false);
				               		this.exchangeResults.setResultPayload(request.marshalling());
							this.writeResults("Sync/DownStream/"+pos2InList,this.exchangeResults);
							mfw.write(" "+posInList+" "+pos2InList);
						}
					}
				} // merging workers

        			mfw.write("| ");

				this.numOfSplitWorkers=0;
				//splitting part
				if(workerList.numberOfSpareWorkers()>0){
					//put all workers into a sortedList
					LinkedList <WorkerNode> sortedList=new LinkedList<WorkerNode>();
					sortedList.addAll(workerList.list);
					//sort the sortedList by executionTime
					for(int i=0;i<sortedList.size()-1;i++){
						for(int j=i+1;j<sortedList.size();j++){
							if(sortedList.get(i).executionTime<sortedList.get(j).executionTime){
								WorkerNode tempNode=sortedList.get(i);
								sortedList.set(i,sortedList.get(j));
								sortedList.set(j,tempNode);
							}
						}
					}//sorting

					/*
					 *  split one worker after another until there is no spare worker
					 *  or no worker whose judgeTime is beyond the threshold
					 */
					int workerActive=workerList.numberOfActiveWorkers();
					for(int i=0;i<sortedList.size();i++){
						if(sortedList.get(i).active==true){

							// position of the worker in workerList.list
							int posInList=sortedList.get(i).getWorkerNumber();
							// position of the worker in workerList.activeList
							int posInActiveList=workerList.activeList.indexOf(sortedList.get(i));
							if(
							workerList.numberOfSpareWorkers()!=0
							&&(workerActive==1||(sortedList.get(i).judgementTime>=0.75*maxTime&&mergeSet.contains(new Integer(posInList))==false))
							){
								//create the splitByDensity obj
								SplitByDensity splitByDensity=new SplitByDensity();
								splitByDensity.howToSplit=1;
								splitByDensity.worker_ID=posInList;
								splitByDensity.proportion=0.5f;

								//split the selected source worker
								workerList.splitWorker(posInList);
								workerActive++;
								this.numOfSplitWorkers++;

								mfw.write( (new Integer(posInList)).toString()+" "+(new Integer(workerList.activeList.get(posInActiveList+1).getWorkerNumber())).toString() +" ");
							
								this.splitMap.put(new Integer(posInList), new Integer(workerList.activeList.get(posInActiveList+1).getWorkerNumber()));

								//send out the message in the splitByDensity object
								this.exchangeResults=this.createResults(false, false);
								this.exchangeResults.setResultPayload(splitByDensity.marshalling());
								this.writeResults("Sync/DownStream/"+posInList, this.exchangeResults);
							}
						}
					}
				} //split
        			mfw.write("\n"); //DEBUGING load balancing sources and targets

        			mfw.close(); //DEBUGING

				mergeSet.clear();
			}else{ 
				this.numOfMergeWorkers=0;
				LBDayNode dayNode=this.dayList.getCurrentDay();
				LBOperationNode operationNode;

				//merging part
				while((operationNode=dayNode.getMergeNode())!=null){
					//put into mergemap
					this.mergeMap.put(operationNode.getTarget(),operationNode.getSource());
					this.workerList.mergeWorkers(operationNode.getSource(),operationNode.getTarget());
					this.numOfMergeWorkers++;
					byte type=(byte)7;
					RequestForFTCheckpoint request=new RequestForFTCheckpoint(operationNode.getTarget(),type,true);
					this.exchangeResults=this.createResults(false,false);
					this.exchangeResults.setResultPayload(request.marshalling());
					this.writeResults("Sync/DownStream/"+operationNode.getTarget(),this.exchangeResults);
				}

				
				//splitting part
				this.numOfSplitWorkers=0;
				while((operationNode=dayNode.getSplitNode())!=null){
					//create the splitByDensity obj
					SplitByDensity splitByDensity=new SplitByDensity();
					splitByDensity.howToSplit=1;
					splitByDensity.worker_ID=operationNode.getSource();
					splitByDensity.proportion=0.5f;
					this.workerList.splitWorker(operationNode.getSource());
					this.numOfSplitWorkers++;
					//put into splitmap
					this.splitMap.put(new Integer(operationNode.getSource()), new Integer(operationNode.getTarget()));
					//send out the message in the splitByDensity object
					this.exchangeResults=this.createResults(false, false);
					this.exchangeResults.setResultPayload(splitByDensity.marshalling());
					this.writeResults("Sync/DownStream/"+operationNode.getSource(), this.exchangeResults);
				}

			}

			if(this.numOfSplitWorkers+this.numOfMergeWorkers==0){

				if(this.checkpointRequest){
					System.out.println("STH DIFF");

					Results checkpointRequestResult=this.createResults(false,false);
					RequestForFTCheckpoint request=new RequestForFTCheckpoint();
					request.setGoInactive(false);
					request.setType((byte)7);
					checkpointRequestResult.setResultPayload(request.marshalling());
					this.writeResults("Sync/CheckpointRequest",checkpointRequestResult);	
					this.checkpointRequest = false;
				}

				this.numOfFinishedSplitAndMergeWorkers=0;
				//if load balancing operation is not needed, start new day directly
				//Create a StartNewDayEvent object
				StartNewDayEvent startNewDay=new StartNewDayEvent(0,endOfDayEvent.getDayNumber()+1);

				//Print some info about the from which program the next day StartNewDay
				//will be initiated.
	
				System.out.println();
				System.out.println("All done: Day "+endOfDayEvent.getDayNumber());

                                this.workerList.startAll();

				//add the StartNewDay event to the message
				byte [] bytes=startNewDay.marshalling();
				byte [] finalResult=new byte[buffer.length+EventType.EventSize[EventType.START_NEW_DAY]+1];
				for(int i=0;i<buffer.length;i++)
					finalResult[i]=buffer[i];
				for(int i=0;i<bytes.length;i++)
					finalResult[buffer.length+i]=bytes[i];

				//Set the finishing sign

				finalResult[buffer.length+EventType.EventSize[EventType.START_NEW_DAY]]=(byte)0;
				buffer=new byte[0];				

				System.out.println("FinalResult.length = "+finalResult.length);
				this.exchangeResults=this.createResults(false,false);
				this.exchangeResults.setResultPayload(finalResult);
				this.writeResults("Sync/DownStream", this.exchangeResults);	

				// DEBUGING
				this.time2 = System.currentTimeMillis();
				System.out.println(
					"Day: "+endOfDayEvent.getDayNumber()+
					"  Length: "+finalResult.length+
					"  Time: "+(int)(this.time2-this.time1));
				File file1 = new File(DIR, "execution_time.txt");
				FileWriter fw1=null;

				if(file1.exists()){
					file1.createNewFile();
					fw1=new FileWriter(file1,true);
				}else{
					fw1 = new FileWriter(file1,true);
				}

				fw1.write(endOfDayEvent.getDayNumber()+"  "+finalResult.length+
					"  "+(int)(this.time2-this.time1)+"\n");
				fw1.close();
				this.time1 = this.time2;

			}
		}// isAllDone





		}
		catch(Exception e){
			e.printStackTrace();
		}

	}// upStreamProcess

	/**
	 * Private function: bootstrapProcess()
	 * Initialize the workerList with the specified number of workers.
	 * The first worker is activated and started. Write to the DownStream
	 * dataset with the Sync/DownStream message.
	 *
	 * @param nbEvent
	 */
	private void bootstrapProcess(NBEvent nbEvent)
	throws MapReduceException, ServiceException, NBEventException{

		try{			
			//Look up the local host name and initialize the worker list
			this.hostName="";
			  try{
	                  	InetAddress address=InetAddress.getLocalHost();
	                        this.hostName = address.getHostName();
			  }catch(Exception e){
	                  }

			this.workerList = new WorkerList(Integer.parseInt(getProcessingDirectives().get("Number of Workers").toString()));		

			//Initialize the first StartNewDayEvent
			//Create a StartNewDayEvent object
			StartNewDayEvent startEvent=new StartNewDayEvent(0,1);

			//Create a byte array with the size of EventType.EventSize[EventType.START_NEW_DAY] plus one sign byte
			byte[]startMessage=new byte[EventType.EventSize[EventType.START_NEW_DAY]+1];

			//Get the marshalled bytes for the StartNewDayEvent
			byte[]start=startEvent.marshalling();

			for(int i=0;i<EventType.EventSize[EventType.START_NEW_DAY];i++)
				startMessage[i]=start[i];
			startMessage[EventType.EventSize[EventType.START_NEW_DAY]]=(byte)0;

			exchangeResults.setResultPayload(startMessage);

			//For the first day, activate the first worker and start the simulation
			this.workerList.activateWorker(0,0);
			this.workerList.startAll();

			//DEBUGING
			this.time1 = System.currentTimeMillis();
			predictor = new NeuralPredictor();
      			predictor.deserialize(MODEL);
		
			//Check up whether the Map File is used
			String mapfileName=(String)getProcessingDirectives().get("mapfile");
			System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			if(mapfileName!=null){
	 			System.out.println("MapFile = "+mapfileName);
				this.withMapfile = true;

	 			//Initiate with data file
                        	dayList=new DayList();
	 			dayList.readListFromFile(mapfileName);
			}else{
				this.withMapfile = false;
			}
			System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
	
			//Put the first message out	
			this.writeResults("Sync/DownStream", exchangeResults);														
		}catch(Exception e){
			e.printStackTrace();
		}	
	}		
}
