/*
 * Loads a saved predictor through NeuralPredictor.deserialize, from the path in the first argument
 * or a default file. It then prints the prediction for one fixed sample of twelve input values.
 * Read and class-loading errors are printed rather than thrown.
 */
package ds.granules.naadsm;

import ds.granules.naadsm.ml.NeuralPredictor;
import ds.granules.naadsm.ml.Predictor;

import java.io.IOException;

import org.encog.ml.data.MLData;
import org.encog.ml.data.basic.BasicMLData;

public class testNN {
	public static void main (String[] args){
		Predictor predictor = new NeuralPredictor(); 
		try {
			predictor.deserialize(args.length > 0 ? args[0] : "/s/chopin/e/proj/granules/jdoe/Granules/trunk/bin/Simple.ANN");
			
			System.out.println();
			double[] data = {10605,51813.97265625,     120,26.693710327148438,
									3.8813560009002686,0,                   0,
								   13,           32745,                    0,
								   0,                 0};
			MLData mldata = new BasicMLData(data);
			
			System.out.println(predictor.predict(mldata));	
			
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
