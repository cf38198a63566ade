package ds.granules.naadsm.dynamicmerge;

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

/**
 * Builds one Worker for each worker number plus one Controller, each given a clone of the shared
 * properties, and hands them all to the superclass for deployment.
 */
public class Deployer extends InstanceDeployer {

	/*
	 *  This collection of properties is copied into the processing
	 *  directives of each Worker and of the Controller.
	 */
	private Properties			props;
	private int finishedJob =0;


	public Deployer (Properties properties) throws CommunicationsException, IOException,
			MarshallingException, DeploymentException {
		props = properties;
		initialize (properties);

	}

	/**
	 *  Prepares the necessary instances of the Worker class.  It should not
	 *  deploy the constructed instances, as the instances are passed back to
	 *  the super class in order to be properly deployed.
	 *  @throws ds.granules.operation.MapReduceException 
	 */
	public Worker initializeWorker (int workerNum, int number, int up, int down, int left, int right) throws DatasetException, MapReduceException {
		Worker worker = new Worker ();

		/*
		 * Use the collection of properties passed to the Deployer upon
		 * instantiation for each of the Worker instances.
		 */
		Properties props = (Properties) this.props.clone ();
		String key = "Worker Number";
		String value = new String ();
		value = "" + workerNum;
		props.put(key, value);
		
		String u = "Upper";
		String uV="" + up;
		props.put(u, uV);
		String d = "Down";
		String dV="" + down;
		props.put(d, dV);
		String l = "Left";
		String lV="" + left;
		props.put(l, lV);
		String r = "Right";
		String rV="" + right;
		props.put(r, rV);
		worker.setProcessingDirectives (props);

		DatasetFactory datasetFactory = DatasetFactory.getInstance ();
		// The dataset name includes the worker number, so each worker gets its own dataset.
		StreamingAccess streamAccess = datasetFactory.createStreamingDataset (
				"WORKER_DATA"+value, "WORKER DATA");
		String downstreamSynopsis = "Sync/DownStream";
		// Every worker listens on the shared downstream topic and on its own numbered one (worker
		// 3 also gets "Sync/DownStream/3"). A message can therefore reach all workers or a single
		// one.
		streamAccess.addInputStream(downstreamSynopsis,1);
		String workerDownstreamSynopsis = "Sync/DownStream" + "/" + workerNum;
		streamAccess.addInputStream(workerDownstreamSynopsis, 1);
		String chkptRequestSynopsis = "Sync/CheckpointRequest";
        streamAccess.addInputStream(chkptRequestSynopsis, 1);
		
		DatasetCollection datasetCollection = worker.getDatasetCollection ();
		datasetCollection.addDataset (streamAccess);
		worker.setDatasetCollection (datasetCollection);
		worker.setAsExecuteWhenDataAvailable();

		return worker;
	}

	/**
	 * 
	 * prepares the necessary instances of the Controller class and returns.
	 * It should not deploy the constructed instances. Instead the instances 
	 * are passed back to the super class in order to be properly deployed 
	 * and prepared for execution. 
	 * @throws ds.granules.operation.MapReduceException 
	 * */
	public Controller initializeController (int numOfWorkers, int up, int down, int left, int right) throws DatasetException, MapReduceException {
		Controller controller = new Controller ();

		// Cloned for the same reason as in initializeWorker, so the controller's keys do not
		// change the shared set.
		Properties props = (Properties) this.props.clone ();
		String key = "Number of Workers";
		String value = "" + numOfWorkers;
		props.put(key, value);
		String u = "Upper";
		String uV="" + up;
		props.put(u, uV);
		String d = "Down";
		String dV="" + down;
		props.put(d, dV);
		String l = "Left";
		String lV="" + left;
		props.put(l, lV);
		String r = "Right";
		String rV="" + right;
		props.put(r, rV);
		controller.setProcessingDirectives (props);

		DatasetFactory datasetFactory = DatasetFactory.getInstance ();
		StreamingAccess streamAccess = datasetFactory.createStreamingDataset (
				"CONTROLLER_DATA", "CONTROLLER DATA");

		// "Sync/Bootstrap" is the topic LoadGenerator publishes to in order to start a run.
		String bootstrapSynopsis = "Sync/Bootstrap";
		String upstreamSynopsis = "Sync/UpStream";
		streamAccess.addInputStream(bootstrapSynopsis,1);
		streamAccess.addInputStream(upstreamSynopsis,1);
		
		String chkptSynopsis = "Sync/Checkpoint";
		streamAccess.addInputStream(chkptSynopsis,1);
			
		String asynChkptSynopsis = "Async/CheckpointRequest";			
		streamAccess.addInputStream(asynChkptSynopsis, 1);
		
		String suspendSynopsis = "Async/SuspendRequest";
		streamAccess.addInputStream(suspendSynopsis, 1);
		
		String resumeSynopsis = "Async/ResumeRequest";
		streamAccess.addInputStream(resumeSynopsis, 1);
		
		DatasetCollection datasetCollection = controller.getDatasetCollection ();
		datasetCollection.addDataset (streamAccess);
		controller.setDatasetCollection (datasetCollection);
		controller.setAsExecuteWhenDataAvailable();
		return controller;
	}

	/**
	 *  Prepares the necessary instances of the Worker and Controller class,
	 *  and deploys the constructed instances.  
	 */
	public void prepareInstancesAndDeploy (int number, int up, int down, int left, int right) {
		int numOfWorkers = number;
		// Workers take indices 0 to n-1 and the controller takes the last slot. With 4 workers the
		// array has 5 slots and the controller sits at index 4.
		MapReduceBase[] maps = new MapReduceBase[1 + numOfWorkers];

		try {
			for (int i = 0; i < numOfWorkers; i++)
				maps[i] = initializeWorker (i,number, up, down,left,right);
			maps[numOfWorkers] = initializeController (numOfWorkers, up, down, left, right);
			deployOperations (maps);
		}catch (CommunicationsException e) {
			e.printStackTrace ();
		}
		catch (DeploymentException e) {
			e.printStackTrace ();
		} catch (MarshallingException e) {
			e.printStackTrace ();
		} catch (DatasetException e) {
			
			e.printStackTrace();
		} catch (MapReduceException e) {
			
			e.printStackTrace();
		} 
	}// end of prepareInstanceAndDeploy()

	 /**
     * Handles the notification of the successful execution of the deployed
     * instances by exiting the process after the first finished job.
     */
	@Override
	public void completedSuccessfully(String jobIdentifier, ProgressTracker progressTracker) {
		finishedJob++;
		// Exits the whole process on the first completion, so any later notifications are never
		// handled.
		if(finishedJob==1) System.exit(0);
    }
	/**
	 * @param args hostname, port number, worker number, upper, down, left,
	 *             right and the command line
	 */
	public static void main (String[] args) {
		// Expects exactly eight arguments in this order. Too few throws
		// ArrayIndexOutOfBoundsException, and a non-integer in any of the numeric positions throws
		// NumberFormatException.
		String hostname = args[0];
		String portnum = args[1];
		String num = args[2];
		String upS = args[3];
		String downS = args[4];
		String leftS = args[5];
		String rightS = args[6];
		String cmd = args[7];
		Properties streamProperties = new Properties ();
		streamProperties.put ("hostname", hostname);
		streamProperties.put ("portnum", portnum);
		// The command line travels in the properties that are cloned into every Worker and the
		// Controller.
		streamProperties.put ("cmdLine",cmd);
		int number = Integer.parseInt(num);
		int up = Integer.parseInt(upS);
		int down = Integer.parseInt(downS);
		int left = Integer.parseInt(leftS);
		int right = Integer.parseInt(rightS);
		try {
			Deployer deployer = new Deployer (streamProperties);
			deployer.prepareInstancesAndDeploy(number,up,down,left,right);
		} catch (CommunicationsException e) {
			e.printStackTrace ();
		} catch (IOException e) {
			e.printStackTrace ();
		} catch (MarshallingException e) {
			e.printStackTrace ();
		} catch (DeploymentException e) {
			e.printStackTrace ();
		}
	}

}
