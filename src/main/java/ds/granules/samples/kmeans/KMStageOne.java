/*
 * Drives the iteration of a k-means run. On its first execution it loads the starting centroids,
 * writes them as a type 1 result and returns. On later executions it reads type 1 results that
 * carry updated centroids and compares each set with the current centroids by summing squared
 * Euclidean distances per centroid. Once the output tracker no longer reports pending outputs, one
 * of two things happens: if the sum is below 1 a type 7 TERMINATE result is written, otherwise the
 * new centroids are written and become the reference for the next round. The initialized flag,
 * iteration count and current centroids all persist across executions.
 */
package ds.granules.samples.kmeans;

import cgl.narada.event.NBEvent;

import ds.granules.dataset.DatasetException;
import ds.granules.dataset.StreamingAccess;
import ds.granules.exception.MarshallingException;
import ds.granules.operation.MapReduceBase;
import ds.granules.operation.MapReduceException;
import ds.granules.results.ResultPayload;
import ds.granules.results.Results;
import ds.granules.results.ResultsFactory;

import java.io.IOException;

public class KMStageOne extends MapReduceBase {

	private ResultPayload resultPayload;
	
  // Used when the "Initial Centroids File" directive is not set.
  private String initCCFileName= "/globalhome/exampleuser/projects/cglmr/kmeans_data/new_data/init_clusters.txt";
	
  /**
   * Centroids that incoming results are compared against; replaced by each round's written
   * centroids.
   */
  private KMVectorData initCData = null;

  private boolean initialized= false;
  
  /**
   * Counts completed rounds; used only in the termination message.
   */
  private int iteration= 0;
  
	public KMStageOne() {
		super();
		setDomain("Generic");
		setVersionInformation(200);
		setOperationIdentifier("Kmeans-Stage-One");
		resultPayload = ResultPayload.getInstance();		
	}

	public void execute() {
		try {
      // The first execution has no input to read, so it seeds the pipeline with the starting
      // centroids and returns before touching the dataset.
      if(!initialized){
        initCData= new KMVectorData(
          getProcessingDirectives().getProperty("Initial Centroids File", initCCFileName));
        
        writeResult(ObjectMarshaller.getBytes(initCData), false);
        initialized= true;
        // Switches later executions to run only when streamed data arrives, so the next call takes
        // the reading path.
        changeToExecuteWhenDataAvailable();
        return;
      }

      StreamingAccess mapReduceDataset = this.getMapReduceDataset();
      while(mapReduceDataset.isDataAvailable()) {
        NBEvent nbEvent = mapReduceDataset.getStreamingData();
        processResultsFromMap(nbEvent);
      }
    } catch (DatasetException e) {
      e.printStackTrace();
    } catch (IOException e) {
      System.out.println("Problems converting bytes to longs");
      e.printStackTrace();
    } catch (MarshallingException e) {
      System.out.println("Problems Marshalling: "+e.getMessage());
      e.printStackTrace();
    } catch (MapReduceException e) {
      System.out.println("Problems writing Results: "+e.getMessage());
      e.printStackTrace();
    }
	}

	private void writeResult(
    byte[] resultPayloadBytes, boolean processingComplete)
    throws MarshallingException, MapReduceException {
		boolean completeResult = true;
    Results results = createResults(completeResult, processingComplete);
    results.setResultPayload(resultPayloadBytes);
    results.setResultType(1);
		writeResults(results);
	}

  private void writeTermination(
    boolean processingComplete)
      throws MarshallingException, MapReduceException {
    boolean completeResult = true;
    String terminateString = "TERMINATE";
    ResultPayload resultPayload = ResultPayload.getInstance();
    byte[] resultPayloadBytes = resultPayload.getBytes(terminateString);
    Results results = createResults(completeResult, processingComplete);
    results.setResultPayload(resultPayloadBytes);
    results.setResultType(7);
    writeResults(results);
  }

  private synchronized void processResultsFromMap(
    NBEvent nbEvent)
    throws IOException, MarshallingException, MapReduceException {
    
    // Deserialize event to Results object and get result bytes
    
    String synopsis= (String) nbEvent.getContentSynopsis();		
    byte [] resultBytes = nbEvent.getContentPayload();
    Results results = ResultsFactory.getInstance().getResults(resultBytes);
    byte[] resultPayloadBytes = results.getResultPayload();
    ResultPayload resultPayload = ResultPayload.getInstance();

    if(results.getResultType() != 1) {
      System.out.println("StageOne: Incorrect ResultType received");
      return;
    }

    KMVectorData newCentroids = (KMVectorData)
      ObjectMarshaller.fromBytes(resultPayloadBytes);
    setReceivedOutputFrom(results.getInstanceIdentifier());
		System.out.println(
      "StageOne: Received result on ["+synopsis+"] from MAP ("+
			results.getInstanceIdentifier()+")");

    // Computed for every result, but only the value from the result that clears the tracker
    // decides the round.
    double totalError = getError(initCData, newCentroids);
    
    if( ! isAwaitingOutputs() ) {
      resetOutputTracker();
      iteration++;      
      
      // Example: two centroids moving from (0,0) to (0,0.6) and from (1,1) to (1.5,1) give 0.36 +
      // 0.25 = 0.61, which stops the run; a total of 1 or more continues it.
      if(totalError < 1){
        System.out.println("KMStageOne: Termination condition with the   reached at iteration ("+iteration+")");
        setTeminationConditionReached();
        writeTermination(true);

      }else {
        writeResult(ObjectMarshaller.getBytes(newCentroids), false);

        // The reference is replaced only after writing, so the next round measures movement
        // against the centroids just sent out.
        initCData = newCentroids;
      }
    }
    
  }
  
  private double getError(KMVectorData cData, KMVectorData newCData) {
    double totalError = 0;
    
    // Loops over the reference centroid count, so newCData needs at least as many rows, each at
    // least getVecLen long.
    int numCentroids = cData.getNumVectors();
    
    double[][] centroids = cData.getData();
    double[][] newCentroids = newCData.getData();
    
    for(int i=0; i < numCentroids; i++) {
      totalError += getEuclidean(centroids[i], newCentroids[i], cData.getVecLen());
    }
    
    return totalError;
  }
  
  // squared Euclidean distance
  public double getEuclidean(double[] v1, double[] v2, int vecLen) {
    double sum = 0;
    
    for(int i=0;i < vecLen ; i++){
      sum += ( (v1[i]- v2[i]) * (v1[i]-v2[i]) );
    }
    
    return sum;
  }
  
}
