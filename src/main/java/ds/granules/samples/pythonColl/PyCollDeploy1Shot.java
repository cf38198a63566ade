/*
 * Builds one job of python-backed map operations that all feed a single python-backed reducer,
 * driven by console commands. A submit creates the reducer, then one map per worker with the
 * reducer linked in. It deploys the reducer alone to get a progress tracker, then deploys the maps
 * under that tracker's identifier. Values given on the command line persist for the session, so a
 * later submit reuses whatever an earlier one set.
 */
package ds.granules.samples.pythonColl;

import ds.granules.dataset.DatasetCollection;
import ds.granules.dataset.DatasetException;
import ds.granules.dataset.DatasetFactory;
import ds.granules.dataset.StreamingAccess;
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
 * Deploys a set of python-backed map operations that all feed a single
 * python-backed reducer.
 */
public class PyCollDeploy1Shot extends InstanceDeployer {
	/**
	 * Each prepareInstancesAndDeploy call replaces this with the tracker of its reducer
	 * deployment; the tracker's identifier is handed to the map deployment of the same call.
	 */
	private ProgressTracker progressTracker;
	

  public PyCollDeploy1Shot(Properties streamingProperties)
    throws CommunicationsException, IOException, MarshallingException,
    DeploymentException {
    // Passes the properties to the inherited initialize; main fills them from the command line
    // under the hostname and portnum keys.
    initialize(streamingProperties);

  }

  /**
   * Each map learns its position and the worker total through string directives. For example,
   * postFix 1 and total 3 give Worker Number "(1)" and Number of Workers "3". The reducer must
   * already exist, because it is linked in at the end.
   */
  public PyCollMap initializePyCollMap(PyCollReduce pcr, int postFix, String pyProg, int total)
    throws DatasetException, IOException, MapReduceException {
    System.out.println("Starting to initialize!!!");
    PyCollMap operation = new PyCollMap();
    Properties props = new Properties();

    // Store the current number
    String value = "(" + postFix + ")";
    String property = "Worker Number";
    props.put(property, value);
    props.put("Program", pyProg);
    props.put("Number of Workers", "" + total);
    operation.setProcessingDirectives(props);
    
    DatasetFactory datasetFactory = DatasetFactory.getInstance();
    // Every map gets a fresh streaming dataset, but all of them share the same dataset ID and the
    // same input stream name.
    StreamingAccess streamingAccess = datasetFactory.createStreamingDataset(
        "PyCollStreamDatasetID", "Testcase");

    String streamSynopsis = "WorkerStreams/PyColl";

    streamingAccess.addInputStream(streamSynopsis, 1);

    // Finally, create the actual dataset collection reference
    DatasetCollection datasetCollection = operation.getDatasetCollection();
    datasetCollection.addDataset(streamingAccess);
    operation.setDatasetCollection(datasetCollection);


    operation.setAsExecuteWhenDataAvailable();
    
    // link the reducer to this mapper
    operation.addReduce( pcr );

    return operation;
  }
  


  public void prepareInstancesAndDeploy(int numOfOperations, String prog, String pyProg2,
                                        String fName, int width, int height, int zoom,
                                        String fout, String description)
      throws DatasetException, CommunicationsException, DeploymentException,
      MarshallingException, IOException, MapReduceException {

    // The reducer is built first because every map needs a reference to it. With a count of 0 no
    // maps are made, but the reducer is still deployed. A negative count throws
    // NegativeArraySizeException on the next line, before anything is deployed.
    PyCollReduce pcr = initializePyCollReduce( pyProg2, numOfOperations, fName, width, height, zoom, 
		    					fout, description);
    PyCollMap[] operations = new PyCollMap[numOfOperations];

    for (int i = 0; i < numOfOperations; i++) {
      operations[i] = initializePyCollMap( pcr, i, prog, numOfOperations );
    }

    PyCollReduce[] reducers = new PyCollReduce[1];
    reducers[0] = pcr;
    // The reducer goes out alone first; its tracker supplies the job identifier that is passed
    // along when the maps are deployed.
    progressTracker = deployOperations(reducers);
    String jobId = progressTracker.getIdentifier();
    deployOperations(operations, jobId);
  }
  
  /**
   * Every directive is stored as a string, numbers by concatenation, so zoom 1 becomes "1". The
   * worker total equals the number of maps created.
   */
  private PyCollReduce initializePyCollReduce(String prog, int numOfOperations, String inFile, 
		  							int bwidth, int bheight, int zoom, String outFile, String description){
    PyCollReduce operation = new PyCollReduce();
    Properties props = new Properties();
    props.put("Output File", outFile);
    props.put("Zoom", zoom+"");
    props.put("Height", bheight+"");
    props.put("Width", bwidth+"");
    props.put("Input File", inFile);
    props.put("Program", prog);
    props.put("Number of Workers", numOfOperations + "");
    props.put("Description", description);
    operation.setProcessingDirectives(props);
    operation.setAsExecuteWhenDataAvailable();
    
    return operation;

  }

  public static void main(String[] args) {
    String module = "PyCollDeployer.main()->";
    // Only the first two arguments are read, and the port stays a string. With fewer than two, the
    // usage line is printed and the process exits with status 0.
    if (args.length < 2) {
      System.out.println(
          "Usage: java ds.granules.samples.pythonColl.PyCollDeployer <hostname> <port>");
      System.exit(0);
    }

    String hostname = args[0];
    String portnum = args[1];
    
    int numOfMaps = 2;
    String pyProg1 = "/tmp/sampleuser/python/mainMap.py";
    String pyProg2 = "/tmp/sampleuser/python/mainReduce.py";
    String fName = "/tmp/sampleuser/python/img.jpg";
    int width = 10;
    int height = 10;
    int zoom = 1;
    String fout = "/tmp/sampleuser/out.jpg";
    String description = "car";
    

    Properties streamingProperties = new Properties();
    streamingProperties.put("hostname", hostname);
    streamingProperties.put("portnum", portnum);
    String helpInfo =
        "\n\nThis is a simple example that demonstrates bridging behavior via unnamed pipes using Granules. The current list of commands include: \n" +
        "submit <num_of_maps> <python_mapper_main> <python_reducer_main> <input_image_file> <pixel_box_width> <pixel_box_height> <zoom> <output_file> <image_description>\n" +
        "status        : Lists the status of the all Jobs\n" +
        "h             : List the set of commands \n\n";

    try {
      PyCollDeployer deployer = new PyCollDeployer(streamingProperties);
      InputStreamReader isr = new InputStreamReader(System.in);
      BufferedReader commandLine = new BufferedReader(isr);

      System.out.println(helpInfo);

      // Reads one command per line until end of input or q; lines that match nothing, empty ones
      // included, are skipped. Any exception except NumberFormatException leaves the loop through
      // the outer catch and ends the program.
      while (true) {

        String s = commandLine.readLine();
        if (s == null) {
          System.out.println(module + "String is null!!!");
          break;
        }

        else if (s.startsWith("submit")) {
          System.out.println(module + "Processing the [submit] command");
          // Splits on spaces only. The token count decides which fields change, in help-text
          // order: "submit 4 m.py" sets only the map count and the mapper program. A tenth token
          // sets the description and later tokens are dropped, so a description of "red car"
          // becomes "red".
          StringTokenizer tok = new StringTokenizer(s, " ");
          int numOfTokens = tok.countTokens();
          // skip the command name itself
          tok.nextToken();
          // Fields are assigned one at a time. If a number fails to parse, the fields before it
          // keep their new values: "submit 3 a.py b.py x.jpg w" updates four fields, then rejects
          // w.
          try {
            if( numOfTokens > 1 ){
        	    numOfMaps = Integer.parseInt( tok.nextToken() );
            }
            if( numOfTokens > 2 ){
        	    pyProg1 = tok.nextToken();
            }
            if( numOfTokens > 3 ){
        	    pyProg2 = tok.nextToken();
            }
            if( numOfTokens > 4 ){
        	    fName = tok.nextToken();
            }
            if( numOfTokens > 5 ){
        	    width = Integer.parseInt(tok.nextToken());
            }
            if( numOfTokens > 6 ){
        	    height = Integer.parseInt(tok.nextToken());
            }
            if( numOfTokens > 7 ){
        	    zoom = Integer.parseInt(tok.nextToken());
            }
            if( numOfTokens > 8 ){
        	    fout = tok.nextToken();
            }
            if( numOfTokens > 9 ){
        	    description = tok.nextToken();
            }
            deployer.prepareInstancesAndDeploy(numOfMaps, pyProg1, pyProg2, fName, width, height, zoom,
        		  				  fout, description);
          }
          catch (NumberFormatException e) {
            // Not a number: this command is rejected and the next one is read.
            System.out.println(module + e);
          }
        }
        else if (s.startsWith("status")) {
          System.out.println(deployer.getStatus());
        }
        else if (s.equals("h")) {
          System.out.println(helpInfo);
        }
        else if (s.equals("q")) {
          System.out.println(module + "Exiting the sample instance deployer");
          break;
        }
        else if (s.equals("p")) {
          System.out.println(deployer.getStatus());
        }
        
      }
    }
    catch (Exception e) {
      System.out.println(e.getMessage());
      e.printStackTrace();
    }
    
    System.exit(0);
  }

}
