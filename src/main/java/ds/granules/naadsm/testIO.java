/*
 * Loads a space-separated sample file with numFeatures inputs and one target on each line, and
 * min-max scales every column. It trains a small Encog feed-forward network on half the rows and
 * prints its predictions for the other half. The file is read twice: first only to count lines up
 * to a blank line or end of file, then to fill x and y while tracking each column's minimum and
 * maximum. The network has numFeatures inputs, a hidden layer of 8 and one output. It is saved to
 * a.txt and read back before training, so the reloaded copy is the one trained and tested.
 */
package ds.granules.naadsm;

import ds.granules.naadsm.dynamicmerge.event.OutputVariableValue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.encog.ml.data.MLData;
import org.encog.ml.data.MLDataPair;
import org.encog.ml.data.MLDataSet;
import org.encog.ml.data.basic.BasicMLDataSet;
import org.encog.ml.train.MLTrain;
import org.encog.neural.networks.BasicNetwork;
import org.encog.neural.networks.layers.BasicLayer;
import org.encog.neural.networks.training.propagation.resilient.ResilientPropagation;
import org.encog.util.obj.SerializeObject;

public class testIO {

	public static void main(String[] args) throws IOException,
			ClassNotFoundException {
		File source = new File(args.length > 0 ? args[0] : "/s/chopin/e/proj/granules/jdoe/Granules/trunk/bin/MLData1.txt");
		BufferedReader fr;
		int numSamples = 0;
		try {
			fr = new BufferedReader(new FileReader(source));
			String line;

			do {
				line = fr.readLine();
				// The counter also goes up for the final read that returns a blank line or null, and
				// that extra count is taken back after the loop.
				numSamples++;
			} while (!"".equals(line) && line != null);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// After this, numSamples is the number of data lines: five lines and then end of file give
		// six passes, so 5.
		numSamples--;
		int numFeatures = OutputVariableValue.VAR_NUM;
		double[][] x = new double[numSamples][numFeatures];
		double[][] y = new double[numSamples][1];
		double[] maxX = new double[numFeatures];
		double[] minX = new double[numFeatures];
		// Starting each maximum at -Double.MAX_VALUE and each minimum at Double.MAX_VALUE lets the
		// first sample set both bounds of every column.
		for (int i=0;i<numFeatures;++i){
			maxX[i]=-Double.MAX_VALUE;
			minX[i]=Double.MAX_VALUE;
		}
		double maxY=-Double.MAX_VALUE;
		double minY=Double.MAX_VALUE;
		try {
    		fr = new BufferedReader(new FileReader(source));
    		String line;
    		int num=0;
    		do {
    			line = fr.readLine();
    			if(line==null || line.equals("")) break;
    			String[] words = line.split(" ");
    			for (int i=0;i<numFeatures;++i) {
    				// The first numFeatures words are inputs and the next word is the target, so
    				// each line needs at least numFeatures+1 words.
    				x[num][i]= Double.parseDouble(words[i]);
    				if(maxX[i]<x[num][i]) maxX[i]=x[num][i];
    				if(minX[i]>x[num][i]) minX[i]=x[num][i];
    			}
    			y[num][0]=Double.parseDouble(words[numFeatures]);
    			if(maxY<y[num][0]) maxY=y[num][0];
    			if(minY>y[num][0]) minY=y[num][0];
    			
    			num++;
    		} while (!"".equals(line) && line != null);
    	} catch (FileNotFoundException e) {
    		e.printStackTrace();
    	} catch (IOException e) {
			e.printStackTrace();
		}
    	double[][] normalX = new double[numSamples][numFeatures];
    	double[][] normalY = new double[numSamples][1];
    	for (int i=0;i<numSamples;++i){
    		for (int j=0;j<numFeatures;++j) {
    			// This is min-max scaling: with a column minimum of 2 and maximum of 6, the value
    			// 5 becomes 0.75; a column with one value throughout becomes 0.
    			normalX[i][j]=maxX[j]==minX[j] ? 0 : (x[i][j]-minX[j])/(maxX[j]-minX[j]);
    		}
    		
    		// The target is scaled the same way, and its minY and maxY are kept to undo the
    		// scaling on output.
    		normalY[i][0]=maxY==minY ? 0 : (y[i][0]-minY)/(maxY-minY);
    		if(normalY[i][0]<0) System.out.println(i);
    		System.out.println("Y="+y[i][0]);
    	}
		BasicNetwork network = new BasicNetwork();
        network.addLayer(new BasicLayer(null, true, numFeatures));
        network.addLayer(new BasicLayer(8));
        network.addLayer(new BasicLayer(null,false,1));
        // finalizeStructure comes after the last addLayer and before reset, which gives the
        // weights their random starting values.
        network.getStructure().finalizeStructure();
        network.reset();
        
        SerializeObject.save(new File("a.txt"),network);
        BasicNetwork newNetwork = (BasicNetwork)SerializeObject.load(new File("a.txt"));
        
        
        // The halves get (numSamples+1)/2 and numSamples/2 rows; with 7 samples, the training rows
        // are 0, 2, 4 and 6 and the test rows are 1, 3 and 5.
        double[][] trainX = new double[(numSamples+1)/2][numFeatures];
        double[][] trainY = new double[(numSamples+1)/2][1];
        double[][] testX = new double[numSamples/2][numFeatures];
        double[][] testY = new double[numSamples/2][1];
        
        // even rows go to the training set, odd rows to the test set
        for (int i=0 ; i<numSamples;i=i+2){
        	for (int j=0;j<numFeatures;++j){
        		trainX[i/2][j] = normalX[i][j];
        		if(i+1<numSamples)testX[i/2][j] = normalX[i+1][j];
        	}
        	trainY[i/2][0] = normalY[i][0];
        	if(i+1<numSamples)testY[i/2][0] = normalY[i+1][0];
        }

		MLDataSet trainingSet = new BasicMLDataSet(trainX, trainY);
		MLDataSet testSet = new BasicMLDataSet(testX, testY);

		
		//Train the neural network
        MLTrain train = new ResilientPropagation(newNetwork, trainingSet);
		double error;
        do{
        	// error keeps the value from before this iteration, so training stops once one
        	// iteration changes the error by 1e-10 or less.
        	error=train.getError();
        	train.iteration();
        	System.out.println(train.getError());
        
        }while(Math.abs(train.getError()-error)>0.0000000001);        

		// test the data
		for (MLDataPair pair:testSet){
			MLData output = newNetwork.compute(pair.getInput());
			// Outputs are mapped back with v*(maxY-minY)+minY: with minY 2 and maxY 6, an output
			// of 0.75 prints 5, and the ideal value beside it is restored the same way.
			System.out.print( output.getData(0)*(maxY-minY)+minY+"  " );
			System.out.println(pair.getIdeal().getData(0)*(maxY-minY)+minY);
		}
		
	}

}
