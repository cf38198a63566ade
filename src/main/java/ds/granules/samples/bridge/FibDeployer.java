/*
 * Command-line launcher that hands the broker host and port to the deployer, builds one FibMap
 * whose streaming dataset FibDataset takes input from WorkerStreams/Fib, and deploys it to execute
 * whenever data arrives.
 */
package ds.granules.samples.bridge;

import ds.granules.dataset.DatasetCollection;
import ds.granules.dataset.DatasetFactory;
import ds.granules.dataset.StreamingAccess;
import ds.granules.operation.InstanceDeployer;

import java.util.Properties;

/** Deploys one FibMap that answers the LoadGenerator. */
public class FibDeployer extends InstanceDeployer {

  public static void main(String[] args) throws Exception {
    // Both broker host and port are required; extra arguments are ignored.
    if (args.length < 2) {
      System.out.println("Usage: ds.granules.samples.bridge.FibDeployer <hostname> <port>");
      System.exit(1);
    }

    Properties streamingProperties = new Properties();
    streamingProperties.put("hostname", args[0]);
    streamingProperties.put("portnum", args[1]);

    FibDeployer deployer = new FibDeployer();
    deployer.initialize(streamingProperties);

    FibMap map = new FibMap();
    StreamingAccess streamingAccess =
      DatasetFactory.getInstance().createStreamingDataset("FibDataset", "Fib Data");
    streamingAccess.addInputStream("WorkerStreams/Fib", 1);
    DatasetCollection datasetCollection = map.getDatasetCollection();
    // FibMap.execute looks the dataset up by the identifier FibDataset, so the two names must
    // match.
    datasetCollection.addDataset(streamingAccess);
    map.setDatasetCollection(datasetCollection);
    // With this criterion OperationRunner runs execute only once a stream of the operation reports
    // data available.
    map.setAsExecuteWhenDataAvailable();

    System.out.println("Deploying the Fibonacci operation.");
    deployer.deployOperations(new FibMap[] {map});
  }
}
