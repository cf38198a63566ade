/*
 * Builds and deploys one simulation job of N worker instances plus one Controller, started from
 * the command line. Each instance gets its own clone of the stream properties, extended with its
 * directives, and a streaming dataset subscribed to the topics it reads. Workers listen on the
 * shared "Sync/DownStream" broadcast and on "Sync/DownStream/<id>", which the controller uses for
 * split and restore messages. The controller listens on bootstrap, upstream and checkpoint topics
 * under the dataset id it looks up. The process exits on the first completed job.
 */
package ds.granules.naadsm.dynamicsplit;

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
	 * Counts completion callbacks; the first one ends the process.
	 */
	private int finishedJob = 0;

	public Deployer(Properties properties) throws CommunicationsException, IOException, MarshallingException, DeploymentException {
		props = properties;
		initialize(properties);
	}

	public Worker initializeWorker(int workerNum, int number, int up, int down, int left, int right) throws DatasetException, MapReduceException {
		Worker worker = new Worker();
		// The clone keeps one instance's directives out of the shared properties and out of every
		// other instance.
		Properties props = (Properties)this.props.clone();
		String key = "Worker Number";
		String value = new String();
		value = ""+workerNum;
		props.put(key, value);
		
		// add boundary informatin
		String u = "Upper";
		// All workers receive the same four boundary values, stored as strings.
		String uV = "" + up;
		props.put(u, uV);
		
		String d = "Down";
		String dV = "" + down;
		props.put(d, dV);
		
		String l = "Left";
		String lV = "" + left;
		props.put(l, lV);
		
		String r = "Right";
		String rV = "" + right;
		props.put(r, rV);
		
		
		worker.setProcessingDirectives(props);

		DatasetFactory datasetFactory = DatasetFactory.getInstance();
		// The dataset id carries the worker number, so each worker's dataset is distinct.
		StreamingAccess streamAccess = datasetFactory.createStreamingDataset("WORKER_DATA"+value, "WORKER DATA");
		
		String downstreamSynopsis = "Sync/DownStream";
		streamAccess.addInputStream(downstreamSynopsis, 1);
	
		// The controller addresses SplitEvent and Restore messages to this per-worker topic.
		String workerDownstreamSynopsis = "Sync/DownStream/"+workerNum;
		streamAccess.addInputStream(workerDownstreamSynopsis, 1);
		
		DatasetCollection datasetCollection = worker.getDatasetCollection();
		datasetCollection.addDataset(streamAccess);
		worker.setDatasetCollection(datasetCollection);
		worker.setAsExecuteWhenDataAvailable();
		return worker;
	}

	public Controller initializeController(int numOfWorkers) throws DatasetException, MapReduceException {
		Controller controller = new Controller();
		Properties props = (Properties)this.props.clone();
		// bootstrapProcess reads this key to size its tables; its value includes the one initially
		// active worker.
		String key = "Number of Workers";
		String value = ""+numOfWorkers;
		props.put(key, value);


		controller.setProcessingDirectives(props);
		DatasetFactory datasetFactory = DatasetFactory.getInstance();
		// The identifier must match the "CONTROLLER_DATA" lookup in Controller.execute.
		StreamingAccess streamAccess = datasetFactory.createStreamingDataset("CONTROLLER_DATA", "CONTROLLER DATA");

		// These three synopses match the dispatch strings in Controller.execute.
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
	
	public void prepareInstancesAndDeploy(int number, int up, int down, int left, int right) {
		
		int numOfWorkers = number;// number of the workers
		// Workers take indices 0..N-1 and the controller takes index N; all are deployed together
		// in one call.
		MapReduceBase[] maps = new MapReduceBase[1+numOfWorkers];
		try {
			// init workers
			for (int i = 0; i < numOfWorkers; i++) {
				maps[i] = this.initializeWorker(i, number, up, down, left, right);
			}
			maps[numOfWorkers] = this.initializeController(numOfWorkers);
			
			//deploy all maps simultaneously
			deployOperations(maps);
		} 
		catch (CommunicationsException ce) {
			ce.printStackTrace();
		} 
		catch (DeploymentException de) {
			de.printStackTrace();
		} 
		catch (MarshallingException me) {
			me.printStackTrace();
		} catch (DatasetException e) {
			e.printStackTrace();
		} catch (MapReduceException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void completedSuccessfully(String jobIdentifier, ProgressTracker progressTracker) {
		finishedJob++;
		
		// Exits the whole JVM on the first completion callback.
		if (finishedJob == 1) 
		{
			System.exit(0);
		}
	}

	public static void main(String[] args) {
		// Expects exactly eight arguments in order: host, port, worker count, four boundary
		// integers and a command line. Fewer arguments throw ArrayIndexOutOfBoundsException, and a
		// non-integer count or boundary throws NumberFormatException.
		String hostname = args[0];
		String portnum = args[1];
		String num = args[2];
		String upS = args[3];
		String downS = args[4];
		String leftS = args[5];
		String rightS = args[6];
		String cmd = args[7];
		// set stream properties
		Properties streamProperties = new Properties();
   	// These three keys become the base properties cloned into every instance.
   	streamProperties.put("hostname", hostname);
		streamProperties.put("portnum", portnum);		
		streamProperties.put("cmdLine", cmd);
		
		int number = Integer.parseInt(num);
		int up = Integer.parseInt(upS);
		int down = Integer.parseInt(downS);
		int left = Integer.parseInt(leftS);
		int right = Integer.parseInt(rightS);

		try 
		{
			Deployer deployer = new Deployer(streamProperties);
			
			deployer.prepareInstancesAndDeploy(number, up, down, left, right);
		}
		catch (CommunicationsException ce) {
        ce.printStackTrace();
    }
    catch (IOException ioe) {
        ioe.printStackTrace();
    }
    catch( MarshallingException me ) {
        me.printStackTrace();
    }
    catch( DeploymentException de) {
        de.printStackTrace();
    }
    
    
	}
}
