/*
 * Builds and deploys one Granules job made of a given number of workers plus one controller. Each
 * instance gets its own copy of the shared properties with one added entry, and a streaming
 * dataset listing the named input streams it reads. main takes host, port, worker count and
 * command line from the arguments, plus an optional mapfile system property. The process exits
 * when the first job reports success.
 */
package ds.granules.naadsm.portionaldynamicmerge;

import ds.granules.dataset.DatasetCollection;
import ds.granules.dataset.DatasetException;
import ds.granules.dataset.DatasetFactory;
import ds.granules.dataset.StreamingAccess;
import ds.granules.exception.CommunicationsException;
import ds.granules.exception.DeploymentException;
import ds.granules.exception.MarshallingException;
import ds.granules.operation.InstanceDeployer;
import ds.granules.operation.MapReduceBase;
import ds.granules.operation.MapReduceException;
import ds.granules.operation.ProgressTracker;

import java.io.IOException;
import java.util.Properties;

public class Deployer extends InstanceDeployer {

	private Properties props;
	private int finishedJob = 0;
	/**
	 * The base class is initialized with the same properties that every instance later copies.
	 */
	public Deployer(Properties props) throws CommunicationsException, IOException, MarshallingException, DeploymentException {
		this.props = props;
		this.initialize(props);
	}
	
	/**Initialize a worker */
	public Worker initializeWorker(int workerNum, int number) throws DatasetException, MapReduceException{
		
		Worker worker = new Worker();
		// Cloning keeps the per-worker entry out of the shared properties, so worker 2's number is
		// not seen by worker 3.
		Properties props = (Properties) this.props.clone();
		
		// Set workerNumber	
		String key = "Worker Number";
		String value = new String();
		value = "" + workerNum;
		props.put(key, value);
		worker.setProcessingDirectives(props);
		
		// Create dataset	
		DatasetFactory datasetFactory = DatasetFactory.getInstance();
		// The dataset id carries the worker number, e.g. WORKER_DATA2, so each worker's dataset is
		// distinct.
		StreamingAccess streamAccess = datasetFactory.createStreamingDataset("WORKER_DATA" + value,"WORKER DATA");
		
		/* Add downstream instance sync */
		String downstreamSynopsis = "Sync/DownStream";
		// All workers subscribe to this same stream name, unlike the numbered stream below.
		streamAccess.addInputStream(downstreamSynopsis, 1);

		// Add a downstream for this worker only and one for checkpointing requests
		String workerDownstreamSynopsis = "Sync/DownStream/" + workerNum;
		streamAccess.addInputStream(workerDownstreamSynopsis, 1);
		
		String chkptRequestSynopsis = "Sync/CheckpointRequest";						
		streamAccess.addInputStream(chkptRequestSynopsis, 1);
		
		DatasetCollection datasetCollection = worker.getDatasetCollection();
		datasetCollection.addDataset(streamAccess);
		worker.setDatasetCollection(datasetCollection);
		worker.setAsExecuteWhenDataAvailable();
		return worker;
	};
	
	/**Initialize the controller */
	public Controller initializeController(int numOfWorkers) throws DatasetException, MapReduceException{
		
		Controller controller = new Controller();
		Properties props = (Properties) this.props.clone();
		
		// Set number of workers	
		String key = "Number of Workers";
		String value = "" + numOfWorkers;
		props.put(key, value);
		controller.setProcessingDirectives(props);
		
		// Create dataset	
		DatasetFactory datasetFactory = DatasetFactory.getInstance();
		// A single fixed dataset id is used, since a job builds one controller.
		StreamingAccess streamAccess = datasetFactory.createStreamingDataset("CONTROLLER_DATA","CONTROLLER DATA");
		
		/* Add bootstrap instance sync */
		String bootstrapSynopsis = "Sync/Bootstrap";			
		String upstreamSynopsis = "Sync/UpStream";											
		streamAccess.addInputStream(bootstrapSynopsis, 1);
		streamAccess.addInputStream(upstreamSynopsis, 1);
		
		/* Add checkpoint instance sync */
		String chkptSynopsis = "Sync/Checkpoint";						
		streamAccess.addInputStream(chkptSynopsis, 1);

		/* Add asynchronous streams for checkpointing */
		String asynChkptSynopsis = "Async/CheckpointRequest";
		streamAccess.addInputStream(asynChkptSynopsis, 1);

		/* Add asynchronous streams for suspend/resume */
		streamAccess.addInputStream("Async/SuspendRequest", 1);
		streamAccess.addInputStream("Async/ResumeRequest", 1);
	
		
		DatasetCollection datasetCollection = controller.getDatasetCollection();
		datasetCollection.addDataset(streamAccess);
		controller.setDatasetCollection(datasetCollection);
		controller.setAsExecuteWhenDataAvailable();
		return controller;
	};
	
	/**Here is where we link instances with input stream, output stream and tell them where to go
	 * This is to prepare all the instances and deploy them to all the resource*/
	public void prepareInstancesAndDeploy(int number){
		
		// Number of workers in this instance
		int numOfWorkers = number;
		
		// Workers take slots 0 to n-1 and the controller takes the last slot; with 3 workers,
		// maps[0..2] are workers and maps[3] is the controller.
		MapReduceBase[] maps = new MapReduceBase[1 + numOfWorkers];
		
		try {			
			for(int i = 0; i < numOfWorkers; i++){
				maps[i] = this.initializeWorker(i, number);
			}
			maps[numOfWorkers] = this.initializeController(numOfWorkers);
			// Deployment happens only after every instance is built; an exception while building
			// any of them is printed and nothing is deployed.
			this.deployOperations(maps);
		} catch (CommunicationsException e) {
			e.printStackTrace();
		} catch (DeploymentException e) {
			e.printStackTrace();
		} catch (MarshallingException e) {
			e.printStackTrace();
		} catch (DatasetException e) {
			e.printStackTrace();
		} catch (MapReduceException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void completedSuccessfully(String jobIdentifier, ProgressTracker progressTracker) {
		finishedJob ++;
		// The whole JVM exits on the first successful completion.
		if(finishedJob == 1)
			System.exit(0);
		
	}

	/**
	 * Expects at least four arguments: host, port, worker count and command line; fewer raise
	 * ArrayIndexOutOfBoundsException.
	 */
	public static void main(String[] args){
		
		//Read in the command line arguments
		String hostname = args[0];
		String portnum = args[1];
		//Number of workers
		String num = args[2];
	
		//Command line to run
		String cmd = args[3];
		
		//Properties handed to every instance
		Properties streamProperties = new Properties();
		streamProperties.put("hostname", hostname);
		streamProperties.put("portnum", portnum);
		streamProperties.put("cmdLine", cmd);
		
		// mapfile is passed on only when set as a system property, e.g. -Dmapfile=..., and its
		// path is echoed.
		if(System.getProperty("mapfile") != null){
			streamProperties.put("mapfile", System.getProperty("mapfile"));
			System.out.println(System.getProperty("mapfile"));
		}
		// A non-numeric worker count throws NumberFormatException here, before any deployer is
		// created.
		int number = Integer.parseInt(num);
		try {
			Deployer deployer = new Deployer(streamProperties);
			deployer.prepareInstancesAndDeploy(number);
		} catch (CommunicationsException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (MarshallingException e) {
			e.printStackTrace();
		} catch (DeploymentException e) {
			e.printStackTrace();
		}
	}
}
