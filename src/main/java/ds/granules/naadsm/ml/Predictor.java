package ds.granules.naadsm.ml;

import java.io.IOException;

import org.encog.ml.data.MLData;

/**
 * This class defines the interfaces for machine learning predictors.
 */
public interface Predictor {
	
	/**
	 * The implementation in NeuralPredictor scales the entries of featureMatrix in place.
	 */
	public double predict(MLData featureMatrix) throws IOException;
	
	/**
	 * fileName names a text file of samples, one per line.
	 */
	public void train(String fileName) throws IOException;

	public void serialize(String fileName) throws IOException;
	
	public void deserialize(String fileName)throws IOException, ClassNotFoundException;
}
