/*
 * Builds and deploys a looping pipeline of one StageOne, a chosen number of StageTwos and one
 * StageThree, then runs a small command loop on standard input. initializeStageTwos wires StageOne
 * to every StageTwo, every StageTwo to StageThree, and StageThree back to StageOne, so results
 * circle through the stages. It also spreads the numbered input files over the StageTwos
 * round-robin. StageOne is deployed first because the job identifier it yields is reused for the
 * other stages.
 */
package ds.granules.samples.iterative;

import ds.granules.dataset.DatasetCollection;
import ds.granules.dataset.DatasetException;
import ds.granules.dataset.DatasetFactory;
import ds.granules.dataset.FileAccess;
import ds.granules.exception.CommunicationsException;
import ds.granules.exception.DeploymentException;
import ds.granules.exception.MarshallingException;
import ds.granules.operation.InstanceDeployer;
import ds.granules.operation.MapReduceException;
import ds.granules.operation.ProgressTracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * The IterativeDeployer is responsible for creating the StageOne, the different StageTwos and the StageThree,
 * wiring them together and deploying them.
 */
public class IterativeDeployer extends InstanceDeployer {
	/**
	 * Tracker returned by deploying StageOne; its identifier is the job id shared by all stages,
	 * and each submit replaces it.
	 */
	private ProgressTracker progressTracker;

	public IterativeDeployer(Properties streamingProperties) throws CommunicationsException, IOException, MarshallingException,
			DeploymentException {
		// Hands the connection properties (hostname and portnum when called from main) to the
		// inherited setup before any deployment.
		initialize (streamingProperties);
	}
	
	public StageTwo[] initializeStageTwos (StageOne stageOne, StageThree stageThree, int numOfStageTwos, String filenameBase, int numOfFiles) throws DatasetException, MapReduceException {
		// Routing StageThree's output back into StageOne is what closes the loop and makes the job
		// iterative.
		stageThree.addReduce (stageOne);
		stageThree.setAsExecuteWhenDataAvailable();
		
		StageTwo[] maps = new StageTwo [numOfStageTwos];
		// Every StageTwo gets a dataset under this same identifier, and StageTwo looks its files
		// up by exactly this string, so the two must stay equal.
		String fileDatasetIdentifier = "FileDataset-ID-IterativeStageTwo";
		for (int i = 0; i < numOfStageTwos; i++)  {
			maps [i] = new StageTwo();
			DatasetFactory datasetFactory = DatasetFactory.getInstance();
			FileAccess fileAccess = datasetFactory.createFileDataset (fileDatasetIdentifier, "Iterative example");
			for (int j = 0; j < numOfFiles; j++)  {
				// Round-robin split: with 5 files and 2 StageTwos, map 0 gets files 0, 2 and 4 and
				// map 1 gets files 1 and 3; with more StageTwos than files, some get none.
				if ((j%numOfStageTwos) == i)  {
					String filename = filenameBase + j + ".txt";
					fileAccess.addFile (filename, "rw");
				}
			}
			
			DatasetCollection datasetCollection = maps [i].getDatasetCollection ();
			datasetCollection.addDataset (fileAccess);
			
			if (datasetCollection.hasDataset (fileDatasetIdentifier))  {
				System.out.println ("Added dataset [" + fileDatasetIdentifier + "] to map (" + i + ")");
			}
			stageOne.addReduce (maps [i]);
			maps [i].addReduce (stageThree);
			maps [i].setAsExecuteWhenDataAvailable ();
		}
		return maps;
	}
	
	public void prepareInstancesAndDeploy (int numOfStageTwos, String filenameBase, int numOfFiles) throws MapReduceException, CommunicationsException, DeploymentException, MarshallingException, DatasetException, InterruptedException {
		StageOne stageOne = new StageOne ();
		StageThree stageThree = new StageThree ();
		
		//Create the stageTwo's
		StageTwo [] stageTwos = initializeStageTwos (stageOne, stageThree, numOfStageTwos, filenameBase, numOfFiles);
		/*
		 * 1. The trackers and progress repository are reset.
		 * 2. The StageOne is deployed first, which creates the JobID.
		 * 3. The same JobID is then used to deploy the StageTwos and the StageThree.
		 */
		StageOne[] stageOnes = new StageOne[1]; 
		stageOnes[0] = stageOne;
		resetTrackers();
		progressTracker = deployOperations(stageOnes);
		String jobId = progressTracker.getIdentifier();
		deployOperations(stageTwos, jobId);
		
		StageThree[] stageThrees = new StageThree [1];
		stageThrees[0] = stageThree;
		deployOperations(stageThrees, jobId);
	}

	public static void main (String[] args) {
		String module = "IterativeDeployer.main()->";

		if (args.length < 2)  {
			System.out.println ("Usage: java ds.granules.samples.periodicIterativeDeployer <hostname> <port>");
			System.exit (0);
		}

		String hostname = args[0];
		String portnum = args[1];
		// Defaults for a bare submit; since they live outside the loop, values given in one submit
		// carry over to later ones.
		int numOfStageTwos = 2;
		int numOfFiles = 2;
		String filenameBase = "C:/Granules/Datasets/Files/file";
		
		Properties streamingProperties = new Properties ();
		streamingProperties.put ("hostname", hostname);
		streamingProperties.put ("portnum", portnum);
		
		String helpInfo = "\n\nThis is the word count test program that uses Granules." +
			"The current list of commands include: \n" +
			"submit <filename_base> <num_of_maps> <num_of_resources> \n" +
			"status       : Lists the status of tasks that comprise Job" +
			"h            : List the set of commands \n\n";

		try {
			IterativeDeployer deployer = new IterativeDeployer (streamingProperties);

			InputStreamReader isr = new InputStreamReader (System.in);
			BufferedReader commandLine = new BufferedReader (isr);
			System.out.println (helpInfo);
			
			// Runs until standard input ends or any exception escapes; lines starting with neither
			// submit nor status are ignored.
			while (true)  {
				String s = commandLine.readLine ();
				if (s==null) {
					System.out.println (module + "String is null!!!");
					return;
				}

				if (s.startsWith ("submit"))  {
					System.out.println (module + "Processing the [submit] command");

					//We process the submit command
					StringTokenizer tok = new StringTokenizer (s, " ");

					// Tokens are counted before any are consumed, and the first is the command
					// word: for "submit /data/file 3 6" the count is 4, giving base /data/file, 3
					// StageTwos and 6 files, while a plain submit keeps every current value.
					int numOfTokens = tok.countTokens ();
					tok.nextToken ();
					if (numOfTokens > 1)  {
						filenameBase = tok.nextToken ();
					}

					if (numOfTokens > 2)  {
						// A non-numeric value throws NumberFormatException, which reaches the
						// outer catch and ends main.
						numOfStageTwos = Integer.parseInt (tok.nextToken ());
					}
					
					if (numOfTokens > 3)  {
						numOfFiles = Integer.parseInt (tok.nextToken ());
					}

					String params = "\nFilename base      : " + filenameBase +
						"\nNumber of StageTwos: " + numOfStageTwos +
						"\nNumber of Files    :" + numOfFiles;

					System.out.println (params);
					deployer.prepareInstancesAndDeploy (numOfStageTwos, filenameBase, numOfFiles);

				}  else if (s.startsWith ("status"))  {
					deployer.getStatus ();
				}
			}
		}  catch (Exception e)  {
			System.out.println (e.getMessage ());
			e.printStackTrace ();
		}
	}
}
