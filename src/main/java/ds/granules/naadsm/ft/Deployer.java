/*
 * Deploys the fault-tolerance operations through a broker connection: Speculator watchdogs that
 * read seven streams, and Heartbeat operations that publish on the heartbeat stream those
 * Speculators read. Both deploy methods build a streaming dataset under the same identifier and
 * attach that single dataset to every instance they create. Each deploy call replaces the stored
 * progress tracker, so terminateJob kills only the job from the latest call. main connects,
 * deploys one Speculator, then one Heartbeat per machine given on the command line.
 */
package ds.granules.naadsm.ft;

import ds.granules.dataset.DatasetCollection;
import ds.granules.dataset.DatasetException;
import ds.granules.dataset.DatasetFactory;
import ds.granules.dataset.StreamingAccess;
import ds.granules.exception.CommunicationsException;
import ds.granules.exception.DeploymentException;
import ds.granules.exception.MarshallingException;
import ds.granules.operation.InstanceDeployer;
import ds.granules.operation.ProgressTracker;

import java.io.IOException;
import java.util.Properties;

public class Deployer extends InstanceDeployer {
	
	/**
	 * Used as both arguments when creating the streaming dataset and by Speculator.execute to look
	 * the dataset up, so both sides must agree on this value.
	 */
	public static final String datasetIdentifier = "CONTROLLER_DATA";
	
	/**
	 * Tracker of the most recent deployOperations call; null until a deploy method has run, so
	 * terminateJob needs one first.
	 */
	private ProgressTracker progressTracker;

	/**
	 * Connects to a broker using the given properties.
	 * @throws DeploymentException 
	 * @throws MarshallingException 
	 * @throws IOException 
	 * @throws CommunicationsException 
	 */
	public Deployer(Properties streamingProperties) throws CommunicationsException, IOException, MarshallingException, DeploymentException {
		// Passes the broker settings (main supplies hostname and portnum) to the inherited
		// initialize before any deployment.
		initialize( streamingProperties );
	}

	/**
	 * Prepares and deploys the specified number of Speculator instances.
	 * 
	 * @param numOfOperations
	 * @throws MarshallingException 
	 * @throws CommunicationsException 
	 * @throws DeploymentException 
	 * @throws DatasetException 
	 */
	public void prepareInstancesAndDeploy( int numOfOperations ) throws DatasetException, CommunicationsException, DeploymentException, MarshallingException {
		// Prepare streams
		DatasetFactory datasetFactory = DatasetFactory.getInstance();
		StreamingAccess streamingAccess = datasetFactory.createStreamingDataset( datasetIdentifier, datasetIdentifier );
		// Every synchronization and checkpoint stream the Speculator branches on by synopsis, plus
		// the heartbeat stream, is registered here as input.
		streamingAccess.addInputStream( "Sync/UpStream", 1 );
		streamingAccess.addInputStream( "Sync/DownStream", 1 );
		streamingAccess.addInputStream( "Sync/WorkerInfo", 1 );
		streamingAccess.addInputStream( "Sync/ControllerSuspendResponse", 1 );
		streamingAccess.addInputStream( "Sync/WorkerSuspendResponse", 1 );
		streamingAccess.addInputStream( "Async/Checkpoint", 1 );
		streamingAccess.addInputStream( Speculator.HEARTBEAT_SYNOPSIS, 1 );
		
		// Deploy Speculator instances
		Speculator[] speculators = new Speculator[ numOfOperations ];
		// All instances share the single StreamingAccess created above; a count of zero passes an
		// empty array to deployOperations.
		for( int i = 0; i < numOfOperations; i++ ) {
			speculators[i] = new Speculator();
			speculators[i].setInitializationNeeded( true );
			// The Speculator runs whenever data arrives rather than on a timer.
			speculators[i].setAsExecuteWhenDataAvailable();
			DatasetCollection datasets = speculators[i].getDatasetCollection();
			datasets.addDataset( streamingAccess );
		}
		// Overwrites any tracker left by an earlier deploy call.
		progressTracker = deployOperations( speculators );
		System.out.println("Deployed "+numOfOperations+" Speculator instances.");
	}
	
	/**
	 * Prepares heartbeat instances to run within Workers for host tracking.
	 * @throws MarshallingException
	 * @throws CommunicationsException
	 * @throws DeploymentException
	 * @throws DatasetException
	 */
	public void deployHeartbeats( int numOfOperations ) throws DatasetException, CommunicationsException, DeploymentException, MarshallingException {
		// Prepare streams
		DatasetFactory datasetFactory = DatasetFactory.getInstance();
		StreamingAccess streamingAccess = datasetFactory.createStreamingDataset( datasetIdentifier, datasetIdentifier );
		// Registered as output here, matching the input registration in prepareInstancesAndDeploy,
		// so beats written by Heartbeat reach the Speculators.
		streamingAccess.addOutputStream( Speculator.HEARTBEAT_SYNOPSIS, 1 );
		
		// Deploy Heartbeat instances
		Heartbeat[] heartbeats = new Heartbeat[ numOfOperations ];
		for( int i = 0; i < numOfOperations; i++ ) {
			heartbeats[i] = new Heartbeat();
			heartbeats[i].setInitializationNeeded( true );
			// Fires every 5000 ms; the Speculator drops a host after 11000 ms (two intervals plus
			// one second) without a beat, so a single missed beat is tolerated.
			heartbeats[i].setAsExecutePeriodically( Speculator.HEARTBEAT_INTERVAL_MS );
			DatasetCollection datasets = heartbeats[i].getDatasetCollection();
			datasets.addDataset( streamingAccess );
		}
		progressTracker = deployOperations( heartbeats );
		System.out.println("Deployed "+numOfOperations+" Heartbeat instances.");
	}

	public void terminateJob() throws DeploymentException, CommunicationsException, MarshallingException {
		// Kills only the job from the last deploy call; after main has run both deploy methods,
		// that is the heartbeat job.
		String jobIdentifier = progressTracker.getIdentifier();
		killJob( jobIdentifier );
	}

	public static void main( String[] args ) {
		// Exactly three arguments are required: broker hostname, port and machine count.
		if( args.length != 3 ) {
			System.out.println("Usage: ds.granules.naadsm.ft.Deployer <broker hostname> <port> <num-machines>");
			System.exit( 1 );
		}
		
		// Set up properties
		String hostname = args[0];
		String portnum = args[1];
		// The machine count sets how many Heartbeat instances are deployed, one per machine.
		int heartbeats = Integer.parseInt(args[2]);
		Properties streamingProperties = new Properties();
		streamingProperties.put("hostname", hostname);
		// The port is stored as a string, just as given on the command line.
		streamingProperties.put("portnum", portnum);
		
		// Setup deployer
		Deployer deployer;
		try {
			deployer = new Deployer( streamingProperties );
			// Deploy instances
			deployer.prepareInstancesAndDeploy( 1 );
			// Heartbeats deploy after the Speculator; an exception from either step is only
			// printed.
			deployer.deployHeartbeats( heartbeats );
		} catch (Exception e) { 
			System.out.println( "(!) Deployment Error" ); 
			e.printStackTrace();
		}
	}
}
