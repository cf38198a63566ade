/*
 * Reads a space-separated sample file line by line, each line being a worker number, VAR_NUM
 * feature values and a target, and prints pairs of consecutive samples from the same worker. A map
 * keeps the most recent feature list for each worker. When a worker's new sample matches its
 * previous one in the first two features, the previous features are printed, followed by the new
 * target.
 */
package ds.granules.naadsm.portionaldynamicmerge;

import ds.granules.naadsm.dynamicmerge.event.OutputVariableValue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class DataPrepare {
	public static void main(String[] args) {
			
		int numOfFeatures = OutputVariableValue.VAR_NUM;
		// The arrays hold at most 1,000,000 samples, one row per data line.
		double features[][] = new double [1000000][numOfFeatures];
		double target[][] = new double [1000000][1];
		double tmp[] = new double[1000000];
		
		ArrayList<Double> array = new ArrayList<Double>();
		HashMap<Integer,  ArrayList<Double>> hashMap = new HashMap<Integer, ArrayList<Double>>();
		
		File source = new File(args.length > 0 ? args[0] : "/s/nodehost/k/grad/sampleuser/MLData.txt");
		try (BufferedReader fr = new BufferedReader(new FileReader(source))) {
			// The first line is read and dropped, so parsing starts at the second line.
			String line = fr.readLine();
			
			int num = 0;

			do {
				line = fr.readLine();
				if(line == null)
					break;
				String[] words = line.split(" ");
				Integer workerNum = Integer.parseInt(words[0]);

				
				for(int i = 1; i <= numOfFeatures; i++)
					features[num][i - 1] = Double.parseDouble(words[i]);
				target[num][0] = Double.parseDouble(words[numOfFeatures + 1]);
				
				// Print the previous sample of this worker when its first two features repeat
				if(hashMap.containsKey(workerNum)){
					array.clear();
					for(int i = 0; i < numOfFeatures; i++)
						array.add(features[num][i]);
					// Casting to double compares the values, where == on the boxed Double objects
					// would compare identity.
					if((double)hashMap.get(workerNum).get(0)== (double)array.get(0) &&
							(double)hashMap.get(workerNum).get(1) == (double)array.get(1)){
						
						for(int i = 0; i < hashMap.get(workerNum).size(); i++)
							System.out.print(hashMap.get(workerNum).get(i) + " ");
						System.out.println(target[num][0]);
						
					}
					// A copy is stored because array is cleared and refilled for the next sample.
					ArrayList<Double> newArray = new ArrayList<Double>();
					newArray.addAll(array);
					hashMap.put(workerNum, newArray);
					
				}else{
					ArrayList<Double> newArray = new ArrayList<Double>();
					for(int i = 0; i < numOfFeatures; i++)
						newArray.add(features[num][i]);
					hashMap.put(workerNum, newArray);
				}
				num++;
			} while(line != "" && line != null);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

}
