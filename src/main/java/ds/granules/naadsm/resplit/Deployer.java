/*
 * Builds and deploys one dataflow: one worker for each requested count, one controller and one
 * output-variable collector, each with a streaming dataset subscribed to named topics and set to
 * run when data arrives. main packs host, port and command line into properties, the constructor
 * initializes the deployer with them, and prepareInstancesAndDeploy creates workers first, then
 * the controller, then the collector, and passes them together to deployOperations. Each instance
 * gets a clone of the shared properties plus one key of its own, so per-instance keys stay out of
 * the shared set. The process exits once the first job reports success.
 */
package ds.granules.naadsm.resplit;

import ds.granules.dataset.DatasetCollection;
import ds.granules.dataset.DatasetException;
import ds.granules.dataset.DatasetFactory;
import ds.granules.dataset.StreamingAccess;
import ds.granules.exception.CommunicationsException;
import ds.granules.exception.DeploymentException;
import ds.granules.exception.MarshallingException;
import ds.granules.naadsm.OutputVariableCollector;
import ds.granules.operation.InstanceDeployer;
import ds.granules.operation.MapReduceBase;
import ds.granules.operation.MapReduceException;
import ds.granules.operation.ProgressTracker;

import java.io.IOException;
import java.util.Properties;

public class Deployer extends InstanceDeployer {

	/**
	 * Properties from the command line; initializeWorker and initializeController clone this field
	 * instead of changing it.
	 */
	private Properties props;
    /**
     * Number of successful-completion callbacks received so far.
     */
    private int finishedJob = 0;
	
	/**
	 * The field is set before initialize runs, and later instance setup reads it.
	 */
	public Deployer(Properties property) throws CommunicationsException, IOException, MarshallingException, DeploymentException{

		super();
    	props = property;
		initialize(property);
	}
	
    /**
     * Builds worker workerNum with a "Worker Number" directive and a dataset fed by the shared
     * downstream topic, its own numbered downstream topic and checkpoint requests; the number
     * argument is not read. Example: workerNum 3 gives dataset "WORKER_DATA3" and topic
     * "Sync/DownStream/3".
     */
    public Worker initializeWorker(int workerNum, int number) throws DatasetException, MapReduceException {

    	Worker worker = new Worker();

    	// Setting the required properties in the application
    	Properties workerProps = (Properties)props.clone(); // consider this for all operations.
    	String key = "Worker Number";
    	String value = new String();
    	value = ""+workerNum;

    	workerProps.put(key, value);
    	worker.setProcessingDirectives(workerProps);

    	DatasetFactory datasetFactory = DatasetFactory.getInstance();
    	// The worker number in the dataset id keeps each worker's dataset name distinct.
    	StreamingAccess streamAccess = datasetFactory.createStreamingDataset("WORKER_DATA"+value, "WORKER DATA");
    	// The Worker subscribes to the shared downstream queue, its own downstream queue and checkpoint requests
    	String downstreamSynopsis = "Sync/DownStream"; 
    	streamAccess.addInputStream(downstreamSynopsis, 1);

    	// A topic named for this worker alone, read in addition to the shared topic every worker
    	// reads.
    	String workerDownstreamSynopsis = "Sync/DownStream/"+workerNum; 
    	streamAccess.addInputStream(workerDownstreamSynopsis, 1);

    	String chkptRequestSynopsis = "Sync/CheckpointRequest";
    	streamAccess.addInputStream(chkptRequestSynopsis,1);

    	// The dataset is added to the worker's own collection, which is then set back on the
    	// worker.
    	DatasetCollection datasetCollection = worker.getDatasetCollection();
    	datasetCollection.addDataset(streamAccess);
    	worker.setDatasetCollection(datasetCollection);
    	// The worker is scheduled to execute when data is available on its dataset rather than
    	// running once.
    	worker.setAsExecuteWhenDataAvailable();		

    	return worker;
    }


    /**
     * Builds the single controller, passing it the worker count as the "Number of Workers"
     * directive string so it knows how many workers share the downstream topics.
     */
    public Controller initializeController(int numOfWorkers) throws DatasetException, MapReduceException
    {
    	System.out.println("Controller init");
    	Controller controller = new Controller();	

    	Properties controllerProps = (Properties)props.clone(); // consider this for all operations.
    	String key = "Number of Workers";
    	String value = ""+numOfWorkers;
    	controllerProps.put(key, value);
    	controller.setProcessingDirectives(controllerProps);

    	DatasetFactory datasetFactory = DatasetFactory.getInstance();
    	StreamingAccess streamAccess = datasetFactory.createStreamingDataset("CONTROLLER_DATA", "CONTROLLER DATA");

    	// The controller subscribes to the synchronous bootstrap, upstream and checkpoint queues and to the asynchronous request queues
    	String bootstrapSynopsis = "Sync/Bootstrap";
    	String upstreamSynopsis = "Sync/UpStream"; 

    	streamAccess.addInputStream(bootstrapSynopsis,1);
    	streamAccess.addInputStream(upstreamSynopsis, 1);

    	String chkptSynopsis = "Sync/Checkpoint";
    	streamAccess.addInputStream(chkptSynopsis,1);

    	String asynChkptSynopsis = "Async/CheckpointRequest";
    	streamAccess.addInputStream(asynChkptSynopsis, 1);
    	streamAccess.addInputStream("Async/SuspendRequest", 1);
    	streamAccess.addInputStream("Async/ResumeRequest", 1);

    	DatasetCollection datasetCollection = controller.getDatasetCollection();
    	datasetCollection.addDataset(streamAccess);
    	
    	controller.setDatasetCollection(datasetCollection);
    	controller.setAsExecuteWhenDataAvailable();

    	return controller;
    }
    
    /**
     * Slots 0 to number-1 hold workers, slot number the controller and slot number+1 the
     * collector; for number 2, workers sit at 0 and 1, the controller at 2 and the collector at 3.
     * Any exception from setup or deployment is printed and not rethrown, so the caller cannot
     * tell whether deployment happened.
     */
    public void prepareInstancesAndDeploy(int number) {

		int numOfWorkers = number;

		// Two slots beyond the workers hold the controller and the collector.
		MapReduceBase[] maps = new MapReduceBase[2+numOfWorkers];

    	try {	
    		for (int i=0; i < numOfWorkers; i++) {
    			maps[i]	= initializeWorker(i, number);
    		}	
    	 	maps[numOfWorkers] = initializeController(numOfWorkers);
    		maps[numOfWorkers+1] =  initializeOutputVariableCollector();
    		deployOperations(maps);
    	}
    	catch (CommunicationsException e) {
    		e.printStackTrace();
    	}
    	catch (DeploymentException e) {
    		e.printStackTrace();
    	}
    	catch (MarshallingException e) {
    		e.printStackTrace();
    	}
    	catch (DatasetException e) {
    		e.printStackTrace();
    	}
    	catch (MapReduceException e) {
    		e.printStackTrace();
    	}
    }
    /**
     * The collector reads output variables and also the shared downstream topic that every worker
     * reads; unlike the other instances it gets no processing directives here.
     */
    private OutputVariableCollector initializeOutputVariableCollector() throws DatasetException
    {
    	System.out.println("OutputVariableCollector init");
    	OutputVariableCollector coll = new OutputVariableCollector();
        DatasetFactory datasetFactory = DatasetFactory.getInstance();
        StreamingAccess streamAccess = datasetFactory.createStreamingDataset("COLLECTOR_DATA", "COLLECTOR DATA");

        //The collector is to subscribe to the queue with the outputVariablesSynopsis
        String outputSynopsis = "Async/OutputVariables"; 
        String nextDaySynopsis = "Sync/DownStream";

        streamAccess.addInputStream(outputSynopsis,1);
        streamAccess.addInputStream(nextDaySynopsis,1);

        DatasetCollection datasetCollection = coll.getDatasetCollection();
        datasetCollection.addDataset(streamAccess);
        
        coll.setDatasetCollection(datasetCollection);
        coll.setAsExecuteWhenDataAvailable();
        
        return coll;
    }

	/**
	 * Called on each successful job; the counter makes the process exit on the first one.
	 */
	@Override
    public void completedSuccessfully(String jobIdentifier,
            ProgressTracker progressTracker) {
        finishedJob++;
        if (finishedJob == 1) { // Exit after the first job finishes.
            System.exit(0);
        }
    }

	/**
	 * Expects host, port, worker count and command line in that order; fewer than four arguments
	 * fail on array access, and a non-numeric count throws from parseInt outside the try block,
	 * before any deployer is created.
	 */
	public static void main(String args[]){

		// Currently provide host:port information via command line.
		String hostname = args[0];
		String portnum  = args[1];
		String num = args[2];
		String cmd = args[3];
		
		Properties streamProperties = new Properties();
        streamProperties.put("hostname", hostname);
        streamProperties.put("portnum", portnum);
        // The command line travels to every instance inside the cloned properties under "cmdLine".
        streamProperties.put("cmdLine", cmd);
		
		int number = Integer.parseInt(num);
		try {
			Deployer deployer = new Deployer(streamProperties);
			deployer.prepareInstancesAndDeploy(number);
		}
		catch(CommunicationsException e) {
			e.printStackTrace();
		}
		catch(IOException e) {
			e.printStackTrace();
		}
		catch(MarshallingException e) {
			e.printStackTrace();
		}
		catch (DeploymentException e) {
   			e.printStackTrace();
   		}
	}
}
