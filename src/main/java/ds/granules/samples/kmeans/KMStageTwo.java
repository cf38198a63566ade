/*
 * Runs the assignment step of k-means over one data file. On its first execution it loads the
 * vectors of the single file named by its file dataset; after that, each type 1 result it reads
 * carries the current centroids. Once the output tracker reports nothing pending, each data vector
 * is assigned to its nearest centroid by squared Euclidean distance and added into that centroid's
 * row. Each row has an extra last column that counts assigned points, and these sums and counts
 * are written as a type 1 result. A type 7 TERMINATE result marks termination and is forwarded as
 * a type 7 result of its own.
 */
package ds.granules.samples.kmeans;

import cgl.narada.event.NBEvent;

import ds.granules.dataset.Dataset;
import ds.granules.dataset.DatasetCollection;
import ds.granules.dataset.DatasetException;
import ds.granules.dataset.FileAccess;
import ds.granules.dataset.StreamingAccess;
import ds.granules.exception.MarshallingException;
import ds.granules.operation.MapReduceBase;
import ds.granules.operation.MapReduceException;
import ds.granules.results.ResultPayload;
import ds.granules.results.Results;
import ds.granules.results.ResultsFactory;

import java.io.IOException;
import java.util.Enumeration;

public class KMStageTwo extends MapReduceBase {

	private ResultPayload resultPayload;
	
  /**
   * Identifier under which the file dataset must be registered in the dataset collection.
   */
  private String datasetIdentifier = "FileDataset-ID-KmeansStageTwo";
  private DatasetCollection datasetCollection;

  private FileAccess access= null;

  private boolean initialized= false;
  
  /**
   * Vectors loaded from the dataset's file; read on every round and never re-read from disk.
   */
  private KMVectorData vData = null;
	
  public KMStageTwo() {
		super();
		setDomain("Generic");
		setVersionInformation(200);
		setOperationIdentifier("Iterative-Stage-Two");
		resultPayload = ResultPayload.getInstance();
	}

	public void execute() {
		try {
      // Loads the data file once so later rounds reuse the vectors held in memory.
      if(!initialized) {
        initializeAccessToFiles();
        initialized = true;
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

  // accepts only a single file per task
	private void initializeAccessToFiles() throws DatasetException, IOException {
		datasetCollection = this.getDatasetCollection();
		// A missing dataset or a non-file dataset only prints a message and leaves vData null.
		if (!datasetCollection.hasDataset(datasetIdentifier) ){
			System.out.println("Unable to locate dataset: "+datasetIdentifier);
			return;
		}			
		Dataset dataset =datasetCollection.getDataset(datasetIdentifier);
		if(dataset.getDatasetType() == Dataset.FILE ){
			access = (FileAccess)dataset;
			if (access == null){
				System.out.println("Unable to initialize the dataset");
				return;
			}
			
			Enumeration filenames = access.getFilenames();
			String filename;
      int count= 0;
			// A file is loaded before the count check, so a second filename is read into vData and
			// then triggers the DatasetException.
			while(filenames.hasMoreElements()) {
				filename = (String)filenames.nextElement();
        vData = new KMVectorData(filename);
        if(count > 0) {
          throw new DatasetException("KMStageTwo accpet only a single file per task.");
        }
        count++;
			}			
		} else {
			System.out.println("Incorrect datatset: "+dataset.getDatasetType()+" initialized. Returning ...");
			return;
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
    
    if(results.getResultType() == 7) {
      String receivedString= resultPayload.getString(resultPayloadBytes);
      if(receivedString.equals("TERMINATE")){
        this.setTeminationConditionReached();
        
        // passing the termination to the stageThree for broadcasting
        this.writeTermination(true);
        System.out.println("StageTwo: Terminate command from StageOne processed ");
      }    
      return;
    }
    
    if(results.getResultType() != 1) {
      System.out.println("StageOne: Incorrect ResultType received");
      return;
    }
    
    
    // Each result replaces the centroids, so only the last one received before the tracker clears
    // is used for assignment.
    KMVectorData currentCentroids = (KMVectorData) ObjectMarshaller.fromBytes(resultPayloadBytes);
		
    setReceivedOutputFrom(results.getInstanceIdentifier());
		System.out.println(
      "StageTwo: Received results "+" on ["+
      synopsis+"] from MAP ("+results.getInstanceIdentifier()+")");

		if( ! isAwaitingOutputs() ) {
			resetOutputTracker();			
      
      // executing the main algorithm here
      int numData= this.vData.getNumVectors();
      // The coordinate length comes from the data file, so centroid rows must be at least this
      // long.
      int vecLen= this.vData.getVecLen();
      
      int numCentroids= currentCentroids.getNumVectors();
      
      double[][] centroids= currentCentroids.getData();
      double[][] data= this.vData.getData();
      
      // Fresh sums each round: vecLen coordinates plus one count column per centroid.
      double[][] newCentroids= new double[numCentroids][vecLen+1];
      
      // Ties keep the lower centroid index because only a strictly smaller distance replaces min.
      // Example: point (1,1) with centroids (0,0) and (2,2) is at distance 2 from both, so it goes
      // to centroid 0, adding (1,1) and a count of 1 to row 0.
      for(int i=0; i< numData; i++){
        double min=0, dis= 0;
        int minCentroid= 0;
        for(int j=0; j< numCentroids; j++){
          dis= getEuclidean2(data[i], centroids[j], vecLen);
          if(j == 0){
            min= dis;
          }
          if(dis < min){
            min= dis;
            minCentroid= j;
          }
        }
        for(int k= 0; k< vecLen; k++){
          newCentroids[minCentroid][k] += data[i][k];
        }
        newCentroids[minCentroid][vecLen] += 1; // increment the number of elements
      }
      
      // creating the cluster 
      KMVectorData singleIterationCentroids= new  KMVectorData(numCentroids, vecLen+1,newCentroids);
      
      // end main algo
      
			writeResult( ObjectMarshaller.getBytes(singleIterationCentroids), false);
		}
	}

  
  // squared Euclidean distance
  public double getEuclidean2(double[] v1, double[] v2, int vecLen) {
    double sum = 0;
    
    for(int i=0;i < vecLen ; i++){
      sum += ( (v1[i]- v2[i]) * (v1[i]-v2[i]) );
    }
    
    return sum;
  }  
  
	private void writeResult(byte[] resultPayloadBytes, boolean processingComplete)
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

}
