/*
 * Command-line entry point that passes the broker properties to initialize in its constructor and
 * then deploys the k-means loop as one job. Stage one gets the initial centroids file as a
 * processing directive, each stage two gets exactly one points file, and stage three is wired back
 * to stage one. completedSuccessfully ends the process once the job completes.
 */
package ds.granules.samples.kmeans;

import ds.granules.dataset.DatasetException;
import ds.granules.dataset.DatasetFactory;
import ds.granules.dataset.FileAccess;
import ds.granules.exception.CommunicationsException;
import ds.granules.exception.DeploymentException;
import ds.granules.exception.MarshallingException;
import ds.granules.operation.InstanceDeployer;
import ds.granules.operation.MapReduceBase;
import ds.granules.operation.ProgressTracker;

import java.io.IOException;
import java.util.Properties;

/**
 * Creates KMStageOne, one KMStageTwo per points file and KMStageThree, wires them into a loop
 * (StageOne feeds every StageTwo, every StageTwo feeds StageThree, StageThree feeds StageOne) and
 * deploys them as one job.
 */
public class KMeansDeployer extends InstanceDeployer {

  public KMeansDeployer(Properties streamingProperties) throws CommunicationsException, IOException, MarshallingException,
      DeploymentException {
    initialize(streamingProperties);
  }

  public void prepareInstancesAndDeploy(String initCentroidsFile, String[] pointsFiles) throws DatasetException,
      CommunicationsException, DeploymentException, MarshallingException {
    KMStageOne stageOne = new KMStageOne();
    Properties directives = new Properties();
    directives.put("Initial Centroids File", initCentroidsFile);
    stageOne.setProcessingDirectives(directives);
    KMStageThree stageThree = new KMStageThree();
    // This call closes the loop, making stage one the reducer of stage three.
    stageThree.addReduce(stageOne);
    stageThree.setAsExecuteWhenDataAvailable();

    // Stage one comes first, then one stage two per points file in argument order, then stage
    // three; with 2 files the length is 4 and stage three sits at index 3.
    MapReduceBase[] operations = new MapReduceBase[pointsFiles.length + 2];
    operations[0] = stageOne;
    for (int i = 0; i < pointsFiles.length; i++) {
      KMStageTwo stageTwo = new KMStageTwo();
      // KMStageTwo looks up its one file under this identifier.
      FileAccess fileAccess = DatasetFactory.getInstance().createFileDataset("FileDataset-ID-KmeansStageTwo", "Kmeans points");
      // Opened for reading only.
      fileAccess.addFile(pointsFiles[i], "r");
      stageTwo.getDatasetCollection().addDataset(fileAccess);
      // Each stage two is wired both ways, fed by stage one and feeding stage three, so
      // OperationRunner.startIfWired holds it until all three kinds are deployed.
      stageOne.addReduce(stageTwo);
      stageTwo.addReduce(stageThree);
      stageTwo.setAsExecuteWhenDataAvailable();
      operations[i + 1] = stageTwo;
    }
    operations[pointsFiles.length + 1] = stageThree;
    deployOperations(operations);
  }

  /**
   * Ends the process with status 0 once the job has completed.
   */
  public void completedSuccessfully(String jobIdentifier, ProgressTracker progressTracker) {
    System.out.println("Job " + jobIdentifier + " completed.");
    System.exit(0);
  }

  public static void main(String[] args) {
    // At least one points file is needed; with fewer than four arguments it prints usage and exits
    // with status 0.
    if (args.length < 4) {
      System.out.println("Usage: java ds.granules.samples.kmeans.KMeansDeployer <hostname> <port> <initial_centroids_file> <points_file>...");
      System.exit(0);
    }
    Properties streamingProperties = new Properties();
    streamingProperties.put("hostname", args[0]);
    streamingProperties.put("portnum", args[1]);
    // Arguments from the fourth on are points files: for host port c.txt a.txt b.txt, pointsFiles
    // is [a.txt, b.txt].
    String[] pointsFiles = new String[args.length - 3];
    System.arraycopy(args, 3, pointsFiles, 0, pointsFiles.length);

    try {
      KMeansDeployer deployer = new KMeansDeployer(streamingProperties);
      deployer.prepareInstancesAndDeploy(args[2], pointsFiles);
    } catch (Exception e) {
      System.out.println(e.getMessage());
      e.printStackTrace();
      System.exit(1);
    }
  }
}
