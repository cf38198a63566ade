/*
 * Averages partial k-means sums into new centroids. Each type 1 result holds one row per centroid;
 * the last value in a row is a point count and the other values are coordinate sums. These rows
 * are added into shared running arrays until the output tracker reports nothing pending. Then
 * every sum is divided by its count, the averaged centroids are written as a type 1 result, and
 * the arrays are cleared for the next round. A type 7 TERMINATE result only marks the termination
 * condition.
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

public class  KMStageThree extends MapReduceBase {

	private ResultPayload resultPayload;
  String workerType= "Unknown ";
  /**
   * Running coordinate sums per centroid for the current round; null between rounds, so the next
   * result re-creates them at the incoming size.
   */
  private double[][] newCentroidsData= null;
  /**
   * Running point counts per centroid, parallel to the rows of newCentroidsData.
   */
  private double[] counts = null;
  
  public KMStageThree() {
		super();
		setDomain("Generic");
		setVersionInformation(200);
		setOperationIdentifier("Kmeans-Stage-Three");
		resultPayload = ResultPayload.getInstance();
	}

	public void execute() {
		try {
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

  
	
  private synchronized void processResultsFromMap(
    NBEvent nbEvent)
    throws IOException, MarshallingException, MapReduceException {
    
    // Deserialize event to Results object and get result bytes
    
    String synopsis= (String) nbEvent.getContentSynopsis();		
    byte [] resultBytes = nbEvent.getContentPayload();
    Results results = ResultsFactory.getInstance().getResults(resultBytes);
    byte[] resultPayloadBytes = results.getResultPayload();
    ResultPayload resultPayload = ResultPayload.getInstance();
    
    // Termination results carry a string rather than centroid data, so they return before
    // deserialization.
    if(results.getResultType() == 7) {
      String receivedString= resultPayload.getString(resultPayloadBytes);
      if(receivedString.equals("TERMINATE")){
        this.setTeminationConditionReached();
        System.out.println("StageThree: Terminate command from one of the StageTwos processed");
      }    
      return;
    }
    
    if(results.getResultType() != 1) {
      System.out.println("StageOne: Incorrect ResultType received");
      return;
    }
    
    KMVectorData cData = (KMVectorData) ObjectMarshaller.fromBytes(resultPayloadBytes);
    
    int numCentroids = cData.getNumVectors();
    int vecLen = cData.getVecLen()-1; // the last position holds the number of points in the cluster
    
    if(this.newCentroidsData == null){
      this.newCentroidsData = new double[numCentroids][vecLen];
      this.counts = new double[numCentroids];
    }
    
    double [][] currentCentroids = cData.getData();
    
    // Example: results with row (2,4,2) and row (4,2,1) for the same centroid leave sums (6,6) and
    // count 3.
    for(int j= 0; j < numCentroids; j++){
      for(int k= 0; k < vecLen; k++){
        this.newCentroidsData[j][k] += currentCentroids[j][k];
      }
      this.counts[j] += currentCentroids[j][vecLen]; // the last position contians the number of elements
    }
    
    
    
		setReceivedOutputFrom(results.getInstanceIdentifier());
		System.out.println(
      "StageThree: Received results "+" on ["+
      synopsis+"] from MAP ("+results.getInstanceIdentifier()+")");

		if( ! isAwaitingOutputs() ) {
			resetOutputTracker();
			
      // calculate the new centroids here
      for(int i=0; i< numCentroids; i++){ 
        for(int j=0; j < vecLen; j++){
          if(this.counts[i] != 0){
            this.newCentroidsData[i][j] = this.newCentroidsData[i][j]/this.counts[i];
          }
        }
      }
      // The written rows drop the count column, so they are back to the coordinate length.
      KMVectorData newCData = new KMVectorData(numCentroids, vecLen, this.newCentroidsData);
      
			writeResult( ObjectMarshaller.getBytes(newCData), false);
      // Clearing here resets accumulation so the following round starts from zero.
      this.newCentroidsData=null;
      this.counts= null;
		}
	}

  
  
	private void writeResult(byte[] resultPayloadBytes, boolean processingComplete)
			throws MarshallingException, MapReduceException {
		boolean completeResult = true;
		Results results = createResults(completeResult, processingComplete);
		results.setResultPayload(resultPayloadBytes);
		results.setResultType(1);
		writeResults(results);
	}

}
