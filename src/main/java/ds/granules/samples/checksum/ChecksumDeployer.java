/*
 * Deploys a chosen number of ChecksumMap instances, each reading its own streaming dataset on
 * "WorkerStreams/Checksum", the topic Client publishes to. The constructor passes broker
 * properties to the inherited initialize. prepareInstancesAndDeploy builds every instance and
 * deploys them together, keeping the ProgressTracker that terminateJob uses to kill the job, so
 * terminateJob needs prepareInstancesAndDeploy to have run first.
 */
package ds.granules.samples.checksum;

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

public class ChecksumDeployer extends InstanceDeployer {
  private ProgressTracker progressTracker;

  public ChecksumDeployer(Properties streamingProperties)
    throws CommunicationsException, IOException, DatasetException,
    MarshallingException, DeploymentException {
    // Broker hostname and portnum come from these properties.
    initialize(streamingProperties);
  }

  public void prepareInstancesAndDeploy(int numOfOperations)
    throws DatasetException, CommunicationsException, DeploymentException,
    MarshallingException {
    ChecksumMap[] operations = new ChecksumMap[numOfOperations];

    for(int i=0;i<numOfOperations;i++) {
      ChecksumMap map = new ChecksumMap();

      // create an input stream for the operation instance
      DatasetFactory datasetFactory = DatasetFactory.getInstance();
      // The identifier "ChecksumDataset" must match the one ChecksumMap.execute looks up.
      StreamingAccess streamingAccess = datasetFactory.createStreamingDataset("ChecksumDataset", "Checksum Data");
      String streamSynopsis = "WorkerStreams/Checksum";
      // Every instance subscribes to the same stream topic.
      streamingAccess.addInputStream(streamSynopsis, 1);

      // add it as an input to the dataset collection associated with the map operation
      DatasetCollection datasetCollection = map.getDatasetCollection();
      datasetCollection.addDataset(streamingAccess);

      // now reset the map operation with the new dataset collection
      map.setDatasetCollection(datasetCollection);
      // Makes the instance execute whenever data arrives on its stream.
      map.setAsExecuteWhenDataAvailable();

      operations[i] = map;
    }

    // All instances go out as one job, tracked by the returned tracker.
    progressTracker = deployOperations(operations);
  }

   public void terminateJob()
    throws DeploymentException, CommunicationsException, MarshallingException {
    // progressTracker is only set by prepareInstancesAndDeploy.
    String jobIdentifier = progressTracker.getIdentifier();
    killJob(jobIdentifier);
  }

  public static void main(String[] args) throws Exception {
    if (args.length < 3) {
      String name = "ds.granules.samples.checksum.ChecksumDeployer";
      String usage = "Usage: " + name + " <hostname> <port> <instances>";
      System.out.println(usage);
      System.exit(1);
    }

    String hostname = args[0];
    String portnum = args[1];
    // A non-integer count throws NumberFormatException out of main.
    int numOfMaps = Integer.parseInt(args[2]);

    Properties streamingProperties = new Properties();
    streamingProperties.put("hostname", hostname);
    streamingProperties.put("portnum", portnum);

    ChecksumDeployer deployer = new ChecksumDeployer(streamingProperties);

    System.out.println("Deploying " + numOfMaps + " instances.");
    // main deploys but never calls terminateJob.
    deployer.prepareInstancesAndDeploy(numOfMaps);

  }
}
