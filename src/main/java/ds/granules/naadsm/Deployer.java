/*
 * Builds and deploys one simulation job made up of N Worker instances and one Controller, all of
 * them driven by streaming datasets. Each worker listens on the shared Sync/DownStream channel and
 * on its own Sync/DownStream/<index> channel, which are the channels the controller writes to. The
 * controller listens on Sync/Bootstrap, Sync/UpStream and Sync/Checkpoint. main turns the
 * command-line arguments into base properties and grid parameters, every instance receives its own
 * copy of those properties, and the JVM exits on the first completion callback.
 */
package ds.granules.naadsm;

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

    // Tracks progress of the deployed job
    private ProgressTracker    progressTracker;

    private  Worker[] workers;
    private  Controller[] controller;

    private Properties props;

    // Counter used in the method completedSuccessfully()
    private int finishedJob = 0;

    /*
     * Create a new instance of Deployer and initialize it.
     */
    public Deployer ( Properties properties ) throws CommunicationsException,
						     IOException,
						     MarshallingException,
						     DeploymentException {
	props=properties;
	initialize(properties);
    }

    public Worker initializeWorker(int workerNum, int number, int up, int down, int left, int right) throws DatasetException,
												    MapReduceException {
	// Piece of code for defining an instance of a MapReduceBase
	Worker worker = new Worker();
	// Cloning gives each worker its own directives, so the per-worker keys below never leak into
	// the shared base properties or into other workers.
	Properties props = (Properties)this.props.clone();
	String key = "Worker Number";
	String value = new String();
	value = ""+workerNum;
	props.put(key,value);
	String u = "Upper";
	String uV = ""+up;
	props.put(u,uV);
	String d = "Down";
	String dV = ""+down;
	props.put(d,dV);
	String l = "Left";
	String lV = ""+left;
	props.put(l,lV);
	String r = "Right";
	String rV = ""+right;
	props.put(r,rV);
	worker.setProcessingDirectives(props);

	////////////////////////////////////////////////////////////////////////////
	// Stream Data Set for Worker
	/////////////////////////////////////////////////////////////////////////
	DatasetFactory datasetFactory = DatasetFactory.getInstance();
	// Each worker's dataset name is WORKER_DATA followed by its index, so the names are distinct
	// across workers.
	StreamingAccess streamAccess = datasetFactory.createStreamingDataset("WORKER_DATA"+value, "WORKER DATA");
	
	String downstreamSynopsis = "Sync/DownStream";
	// The shared channel carries the controller's broadcasts, and the indexed channel carries
	// messages such as split and restore events that are addressed to this worker alone.
	streamAccess.addInputStream(downstreamSynopsis, 1);

	String workerDownstreamSynopsis = "Sync/DownStream/"+workerNum;
	streamAccess.addInputStream(workerDownstreamSynopsis, 1);

        DatasetCollection datasetCollection = worker.getDatasetCollection();
	datasetCollection.addDataset(streamAccess);
	worker.setDatasetCollection(datasetCollection);
	// Setting up the execution criteria for a MapReduce operation
	worker.setAsExecuteWhenDataAvailable();

	return worker;
    }

    /**
     * Sets Number of Workers to the full worker count; the controller's bootstrap step keeps 1 of
     * them active and treats the rest as spares.
     */
    public Controller initializeController(int numOfWorkers) throws DatasetException,
								    MapReduceException {

	Controller controller = new Controller();
	Properties props = (Properties) this.props.clone();
	String key = "Number of Workers";
	String value = ""+ numOfWorkers;
	props.put(key, value);
	controller.setProcessingDirectives(props);
	DatasetFactory datasetFactory = DatasetFactory.getInstance();

	// The name must stay CONTROLLER_DATA, because the controller's execute method looks up its
	// dataset by that name.
	StreamingAccess streamAccess = datasetFactory.createStreamingDataset("CONTROLLER_DATA", "CONTROLLER DATA");
	String bootstrapSynopsis = "Sync/Bootstrap";
	String upstreamSynopsis = "Sync/UpStream";
	streamAccess.addInputStream(bootstrapSynopsis, 1);
	streamAccess.addInputStream(upstreamSynopsis, 1);
	String chkptSynopsis = "Sync/Checkpoint";
	streamAccess.addInputStream(chkptSynopsis, 1);
	DatasetCollection datasetCollection = controller.getDatasetCollection();
	datasetCollection.addDataset(streamAccess);
	controller.setDatasetCollection(datasetCollection);
	controller.setAsExecuteWhenDataAvailable();

	return controller;
    }



    public void prepareInstancesAndDeploy (int number, int up, int down, int left, int right) {
	// Deploying Map Stage
	int numOfWorkers = number;
	// Worker i is stored at index i and the controller at the last index, N.
	MapReduceBase maps[] = new MapReduceBase[1+numOfWorkers];
	controller = new Controller[1];
	workers = new Worker[numOfWorkers];

	try {
	    for (int i = 0; i < numOfWorkers; i++) {
		maps[i] = initializeWorker(i, number, up, down, left, right);
	    }

	    maps[numOfWorkers]=initializeController(numOfWorkers);
	    // All instances are deployed in one call; if any exception occurs earlier, it is printed
	    // and nothing is deployed.
	    progressTracker = deployOperations(maps);
	}
	catch (CommunicationsException exception) {
	    exception.printStackTrace();
	}
	catch (DeploymentException exception) {
	    exception.printStackTrace();
	}
	catch (MarshallingException exception) {
	    exception.printStackTrace();
	}
	catch (DatasetException excepetion) {
	    excepetion.printStackTrace();
	}
	catch (MapReduceException exception) {
	    exception.printStackTrace();
	}
    }

    /**
     * The JVM exits as soon as the first job reports successful completion.
     */
    public void completedSuccessfully (String jobIdentifier, ProgressTracker progressTracker ) {
	finishedJob++;
	if (finishedJob == 1) {
	    System.exit(0);
	}
    }

    /**
     * Arguments in order are host, port, number of workers, up, down, left and right, then
     * optionally the simulator command line (directive "cmdLine"). Fewer than seven throws
     * ArrayIndexOutOfBoundsException, and a non-numeric count throws NumberFormatException.
     */
    public static void main (String[] args) {

	String hostname = args[0];
	String portnum = args[1];
	String num = args[2];
	String upS = args[3];
	String downS = args[4];
	String leftS = args[5];
	String rightS = args[6];
	Properties streamProperties = new Properties();
	streamProperties.put("hostname",hostname);
	streamProperties.put("portnum", portnum);
	// The optional eighth argument is stored under the cmdLine directive.
	if (args.length > 7)
	    streamProperties.put("cmdLine", args[7]);
	int number = Integer.parseInt(num);
	int up = Integer.parseInt(upS);
	int down = Integer.parseInt(downS);
	int left = Integer.parseInt(leftS);
	int right = Integer.parseInt(rightS);
	Deployer deployer = null;
	try {
	    deployer = new Deployer( streamProperties );
	    deployer.prepareInstancesAndDeploy(number, up, down, left, right);
	}
	catch (CommunicationsException exception) {
	    exception.printStackTrace();
	}
	catch (IOException exception) {
	    exception.printStackTrace();
	}
	catch (MarshallingException exception) {
	    exception.printStackTrace();
	}
	catch (DeploymentException exception) {
	    exception.printStackTrace();
	}
    }
}
