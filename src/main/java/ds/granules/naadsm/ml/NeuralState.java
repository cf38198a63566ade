package ds.granules.naadsm.ml;

import java.io.Serializable;

import org.encog.neural.networks.BasicNetwork;

/**
 * This class contains objects for neural net.
 */
public class NeuralState implements Serializable{
	
	/**
	 * Holds everything predict needs, so a model saved with serialize can be used without
	 * retraining.
	 */
	public BasicNetwork network;
	
	public double targetMax;
	public double targetMin;
	
	/**
	 * Each array has one entry per feature, in the same order as the training columns.
	 */
	public double[] inputMax;
	public double[] inputMin;
}
