package ds.granules.naadsm.ml;

import ds.granules.naadsm.dynamicmerge.event.OutputVariableValue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.encog.ml.data.MLData;
import org.encog.ml.data.MLDataPair;
import org.encog.ml.data.MLDataSet;
import org.encog.ml.data.basic.BasicMLData;
import org.encog.ml.data.basic.BasicMLDataSet;
import org.encog.ml.train.MLTrain;
import org.encog.neural.networks.BasicNetwork;
import org.encog.neural.networks.layers.BasicLayer;
import org.encog.neural.networks.training.propagation.resilient.ResilientPropagation;
import org.encog.util.obj.SerializeObject;

/**
 * This class uses org.encog.neural to predict a target value from a feature
 * vector. This class normalizes the feature and target into (0, 1) before
 * training or predicting. If you need to use your own target or 
 * features, you need to use this class differently.
 */
public class NeuralPredictor implements Predictor {
	

	//This is a class to contain all the states we want to serialize.
	private NeuralState state = new NeuralState();
	

	public static void main(String[] args) throws Exception {
		
		NeuralPredictor np = new NeuralPredictor();
		np.deserialize(args.length > 0 ? args[0] : "/s/nodehost/e/proj/granules/sampleuser/Granules/trunk/bin/Simple.ANN");
		double[] sampleOne = {660204,4.9207675E06,1,24.30853271484375,(float)48/(float)36, 0,0,0,0,0,0,0,21382};
		double[] sampleTwo = {5126,16783.078,59,35.674862,4.4210525, 0,0,5,72877,0,0,0,10560};
		System.out.println(np.predict(new BasicMLData(sampleTwo)));
	}
	
	@Override
	public void serialize(String fileName) throws IOException{
		SerializeObject.save(new File(fileName), state);
	}
	@Override
	public void deserialize(String fileName) throws IOException, ClassNotFoundException {
		
		state = (NeuralState) SerializeObject.load(new File(fileName));
	
	}

	@Override
	public double predict(MLData data){
		
		// The loop runs over data.size(), so the input must have no more entries than inputMin and
		// inputMax.
		for(int i = 0; i < data.size(); i ++){
			double sample = data.getData(i);
			// Each input is scaled with the min and max saved by train, so a value of 15 on a
			// feature seen between 10 and 30 becomes 0.25. The caller's data object is overwritten
			// with the scaled values, and a feature that never varied in training becomes 0.
			sample = state.inputMax[i] == state.inputMin[i] ? 0 : (sample - state.inputMin[i]) / (state.inputMax[i] - state.inputMin[i]);
			data.setData(i, sample);
		}
		MLData output = state.network.compute(data);
		double predictionData = output.getData(0);
		// Undoes the target scaling, so a network output of 0.5 with a target range of 100 to 300
		// gives 200.
		return predictionData * (state.targetMax - state.targetMin) + state.targetMin;
	}

	@Override
	public void train(String fileName) throws IOException{
		
		File source = new File(fileName);
		int numSamples = 0;
		try {
			BufferedReader fr = new BufferedReader(new FileReader(source));
			String line;
			do{
				line = fr.readLine();
				// Every read is counted, including the blank line or the null that ends the data,
				// so the total is one more than the number of samples.
				numSamples ++;
			}while(!"".equals(line) && line != null);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The final read returns a blank line or null and was counted too, so deduct by one.
		numSamples = numSamples - 1;
		
		// Each line holds VAR_NUM + 1 features followed by the target, all separated by single
		// spaces.
		int numFeatures = OutputVariableValue.VAR_NUM + 1;
		double x[][] = new double [numSamples][numFeatures];
		double y[][] = new double [numSamples][1];
		double maxX[] = new double[numFeatures];
		double minX[] = new double[numFeatures];
		for(int i = 0; i < numFeatures; i++){
			maxX[i] = -Double.MAX_VALUE;
			minX[i] = Double.MAX_VALUE;
		}
		double maxY = -Double.MAX_VALUE;
		double minY = Double.MAX_VALUE;
		
		try {
			BufferedReader fr = new BufferedReader(new FileReader(source));
			String line;
			int num = 0;
			do {
				line = fr.readLine();
				if(line == null || line.equals(""))
					break;
				String[] words = line.split(" ");
				for(int i = 0; i < numFeatures; i++){
					// A line with fewer than numFeatures + 1 words throws
					// ArrayIndexOutOfBoundsException, which neither catch clause handles.
					x[num][i] = Double.parseDouble(words[i]);
					if(maxX[i] < x[num][i])
						maxX[i] = x[num][i];
					if(minX[i] > x[num][i])
						minX[i] = x[num][i];
				}
				y[num][0] = Double.parseDouble(words[numFeatures]);
				if(maxY < y[num][0])
					maxY = y[num][0];
				if(minY > y[num][0])
					minY = y[num][0];
				num++;
			} while(!"".equals(line) && line != null);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Normalize the x and y (into range(0,1)).
		double normalX[][] = new double [numSamples][numFeatures];
		double normalY[][] = new double [numSamples][1];
		
		for(int i = 0; i < numSamples; i++){
			for(int j = 0; j < numFeatures; j++){
				// A feature with the same value on every line scales to 0.
				normalX[i][j] = maxX[j] == minX[j] ? 0 : ((x[i][j] - minX[j]) / 
						(maxX[j] - minX[j]));
			}
			normalY[i][0] = maxY == minY ? 0 : (y[i][0] - minY) /
					(maxY - minY);
			// A negative scaled target is out of range, so the index of that sample is printed.
			if(normalY[i][0] < 0)
				System.out.println(i);
		}
		
		// Create the neural network. I use three layer neuralNet here, you can
		// try using more layers.
		BasicNetwork network = new BasicNetwork();
		state.network = network;
		network.addLayer(new BasicLayer(numFeatures));
		network.addLayer(new BasicLayer(30));
		network.addLayer(new BasicLayer(1));
		network.getStructure().finalizeStructure();
		network.reset();
		
		// Seperate the whole data into two part because we need some data to 
		// train and some data to test. You might want to adjust the proportion 
		// of these two parts.
		double trainX[][] = new double[(numSamples + 1) / 2][numFeatures];
		double trainY[][] = new double[(numSamples + 1) / 2][1];
		double testX[][] = new double[numSamples / 2][numFeatures];
		double testY[][] = new double[numSamples / 2][1];
		for(int i = 0; i < numSamples; i += 2){
			for(int j = 0; j < numFeatures; j++){
				trainX[i / 2][j] = normalX[i][j];
				if(i + 1 < numSamples)
					testX[i / 2][j] = normalX[i + 1][j];
			}
			trainY[i / 2][0] = normalY[i][0];
			if(i + 1< numSamples)
				testY[i / 2][0] = normalY[i + 1][0];
		}
		MLDataSet trainingSet = new BasicMLDataSet(trainX, trainY);
		MLDataSet testSet = new BasicMLDataSet(testX, testY);
		// Use RPROP methods to train the network.
		final MLTrain train = new ResilientPropagation(network, trainingSet);

		// Starting at 100 means the first check at iteration 0 cannot match, so at least ten
		// iterations run.
		double error = 100;
		// Every 10 iterations I check if there is any improvement of error.
		// If no, I finish the training. If yes, I continue.
		while(true) {
			
			// Training stops when the error changes by less than 1e-6 between checks made ten
			// iterations apart.
			if(train.getIteration() % 10 == 0){
				if(Math.abs(train.getError() - error) < 0.000001){
					train.finishTraining();
					break;
				}
				error = train.getError();
			}
			train.iteration();

			System.out.println("Iteration:" + train.getIteration()
					+ " Error:" + train.getError());
		}
		
		// We can check how good our prediction is with the real value.
		for(final MLDataPair pair : trainingSet) {
           
           final MLData output = network.compute(pair.getInput());
           // Each printed line shows the rescaled prediction, the actual target and the last
           // feature in its original units.
           System.out.print((output.getData(0) * (maxY - minY) + minY) + "  ");
           System.out.print((pair.getIdeal().getData(0)* (maxY - minY) + minY) + "  ");
           System.out.println((pair.getInputArray()[pair.getInputArray().length - 1] 
        		   * (maxX[pair.getInputArray().length - 1] - minX[pair.getInputArray().length - 1])+ minX[pair.getInputArray().length - 1]));
            
		}

		// The ranges are stored only after training, so predict and serialize are only meaningful
		// once train has finished.
		state.targetMax = maxY;
		state.targetMin = minY;
		state.inputMax = maxX;
		state.inputMin = minX;
	}

}
