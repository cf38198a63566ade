/*
 * Builds and deploys one Controller and a power-of-two grid of Workers over a shared set of broker
 * properties. Each instance gets a cloned copy of those properties plus its own directives and a
 * streaming dataset. Workers listen on Sync/DownStream. The controller listens on Sync/Bootstrap
 * and Sync/UpStream, the synopses Controller.execute dispatches on. main reads connection details,
 * grid split counts, bounds and a command line from nine arguments, and the process exits on the
 * first job completion callback.
 */
package ds.granules.naadsm.staticsplit;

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
	/**
	 * Counts completion callbacks; only its first increment matters for exiting.
	 */
	private int finishedJob = 0;

	public Deployer(Properties property) throws CommunicationsException,
			IOException, MarshallingException, DeploymentException {
		props = property;
		initialize(property);
	}

	/**
	 * Every worker gets the same split counts and bounds and differs only in its index, which also
	 * names its dataset.
	 */
	public Worker initializeWorker(int workerNum, int numH, int numV, int up,
			int down, int left, int right) throws DatasetException,
			MapReduceException {
		Worker worker = new Worker();
		// add all parameters
		Properties props = (Properties) this.props.clone();
		String key = "Worker Number";
		String value = new String();
		value = "" + workerNum;
		props.put(key, value);
		String key_H = "Number H";
		String value_H = "" + numH;
		props.put(key_H, value_H);
		String key_V = "Number V";
		String value_V = "" + numV;
		props.put(key_V, value_V);
		String upKey = "Upper Bound";
		String upValue = "" + up;
		props.put(upKey, upValue);
		String downKey = "Lower Bound";
		String downValue = "" + down;
		props.put(downKey, downValue);
		String leftKey = "Left Bound";
		String leftValue = "" + left;
		props.put(leftKey, leftValue);
		String rightKey = "Right Bound";
		String rightValue = "" + right;
		props.put(rightKey, rightValue);

		worker.setProcessingDirectives(props);
		DatasetFactory datasetFactory = DatasetFactory.getInstance();
		// The dataset name carries the worker index, so worker 3 reads "WORKER_DATA3"; it takes
		// input from Sync/DownStream, where the controller broadcasts.
		StreamingAccess streamAccess = datasetFactory.createStreamingDataset(
				"WORKER_DATA" + value, "WORKER DATA");
		String downstreamSynopsis = "Sync/DownStream";
		streamAccess.addInputStream(
				downstreamSynopsis, 1);
		DatasetCollection datasetCollection = worker.getDatasetCollection();
		datasetCollection.addDataset(streamAccess);
		worker.setDatasetCollection(datasetCollection);
		worker.setAsExecuteWhenDataAvailable();
		return worker;
	}

	public Controller initializeController(int numOfWorkers)
			throws DatasetException, MapReduceException {
		Controller controller = new Controller();
		Properties props = (Properties) this.props.clone();
		String key = "Number of Workers";
		String value = "" + numOfWorkers;
		props.put(key, value);
		controller.setProcessingDirectives(props);
		DatasetFactory datasetFactory = DatasetFactory.getInstance();
		// "CONTROLLER_DATA" is the identifier Controller.execute looks up, and the two input
		// synopses are the ones it dispatches on.
		StreamingAccess streamAccess = datasetFactory.createStreamingDataset(
				"CONTROLLER_DATA", "CONTROLLER DATA");
		String bootstrapSynopsis = "Sync/Bootstrap";
		String upstreamSynopsis = "Sync/UpStream";
		streamAccess.addInputStream(bootstrapSynopsis, 1);
		streamAccess.addInputStream(upstreamSynopsis, 1);
		DatasetCollection datasetCollection = controller
				.getDatasetCollection();
		datasetCollection.addDataset(streamAccess);
		controller.setDatasetCollection(datasetCollection);
		controller.setAsExecuteWhenDataAvailable();
		return controller;
	}

	public void prepareInstancesAndDeploy(int numH, int numV, int up, int down,
			int left, int right) {
		// With numH = 1 and numV = 2 this gives 2 × 4 = 8 workers and a 9-slot array, with the
		// controller last at index 8.
		int numOfWorkers = (int) (Math.pow(2, numH) * Math.pow(2, numV));
		MapReduceBase[] maps = new MapReduceBase[1 + numOfWorkers];
		try {
			// we assume that the grid is separated as a two power relation(2^n)
			for (int i = 0; i < numOfWorkers; i++) {
				maps[i] = initializeWorker(i, numH, numV, up, down, left, right);
			}
			maps[numOfWorkers] = initializeController(numOfWorkers);
			// Any failure while building or deploying is printed and the method returns normally.
			deployOperations(maps);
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
	public void completedSuccessfully(String jobIdentifier,
			ProgressTracker progressTracker) {
		// The process exits on the first completion callback, whichever job it reports.
		finishedJob++;
		if (finishedJob == 1)
			System.exit(0);
	}

	public static void main(String args[]) {
		// Expects host, port, numH, numV, up, down, left, right and a command line, in that order;
		// fewer than nine arguments throws before anything is set up.
		String hostname = args[0];
		String portnum = args[1];
		String numHS = args[2];
		String numVS = args[3];
		String upS = args[4];
		String downS = args[5];
		String leftS = args[6];
		String rightS = args[7];
		String cmd = args[8];
		Properties streamProperties = new Properties();
		streamProperties.put("hostname", hostname);
		streamProperties.put("portnum", portnum);
		streamProperties.put("cmdLine",cmd); 
		// Non-numeric grid or bound arguments throw NumberFormatException, which is not caught
		// here.
		int numH = Integer.parseInt(numHS);
		int numV = Integer.parseInt(numVS);
		int up = Integer.parseInt(upS);
		int down = Integer.parseInt(downS);
		int left = Integer.parseInt(leftS);
		int right = Integer.parseInt(rightS);
		try {
			Deployer deployer = new Deployer(streamProperties);
			deployer.prepareInstancesAndDeploy(numH, numV, up, down, left,
					right);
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
