/*
 * Reads a space-separated data file, skips its header line, and treats each later line as an
 * integer worker number followed by numFeatures+1 numbers, where numFeatures is
 * OutputVariableValue.VAR_NUM. It keeps the most recent row for each worker in a map. When a
 * worker's new row matches the stored row in its first two values, it prints the stored row
 * followed by the new row's last value. Read errors are printed and end the run.
 */
package ds.granules.naadsm.dynamicmerge;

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
		int numFeatures = OutputVariableValue.VAR_NUM;
		// Rows are indexed by the running line count num, so at most one million data lines fit;
		// each row keeps the numFeatures+1 values after the worker number.
		double[][] targetVars = new double[1000000][numFeatures+1];
		// Holds each row's last value, words[numFeatures+1], which is also the final entry of that
		// row in targetVars.
		double[][] targetVals = new double[1000000][1];
		double[] tmp = new double[1000000];
		ArrayList<Double> array = new ArrayList<Double>();
		// Maps a worker number to a copy of the last row read for that worker.
		HashMap<Integer,ArrayList<Double>> hashMap = new HashMap<Integer,ArrayList<Double>>();
		File source = new File(args.length > 0 ? args[0] : "/s/chopin/k/grad/jdoe/MLData.txt");
		try (BufferedReader fr = new BufferedReader(new FileReader(source))) {
			String line,words[];
			int num=0;
			// skip the first line
			line = fr.readLine();
			do {
				line = fr.readLine();
				
				// Reading stops at end of file or at the first blank line.
				if(line==null || line.isEmpty()) break;
				words = line.split(" ");
				Integer workerNum = Integer.parseInt(words[0]);
				for (int i=1;i<=numFeatures+1;++i) {
					targetVars[num][i-1]=Double.parseDouble(words[i]);
				}
				targetVals[num][0]=Double.parseDouble(words[numFeatures+1]);
				if(hashMap.containsKey(workerNum)==true){
					array.clear();
					
					for (int j=0;j<numFeatures+1;++j){
						array.add((Double)targetVars[num][j]);
					}
					
					// print the previous row of this worker when its first two values are unchanged
					if((hashMap.get(workerNum).get(0).doubleValue()==array.get(0).doubleValue())&&
							(hashMap.get(workerNum).get(1).doubleValue()==array.get(1).doubleValue())){
						for(int i=0;i<hashMap.get(workerNum).size();i++){
							System.out.print(hashMap.get(workerNum).get(i)+" ");
						}
						// For example, a stored row starting 3 5 and a new row starting 3 5 that
						// ends in 9 prints the stored row and then 9.
						System.out.println(targetVals[num][0]);
					}
					
					// A fresh copy is stored because array is cleared and refilled for the next
					// row of any worker, so storing array itself would make every map entry share
					// one list.
					ArrayList<Double> list = new ArrayList<Double>();
					list.addAll(array);
					hashMap.put(workerNum, list);					
				}
				else{
					ArrayList<Double> list = new ArrayList<Double>();
					for (int j=0;j<numFeatures+1;++j){
						list.add((Double)targetVars[num][j]);
					}
					hashMap.put(workerNum, list);
				}
				
				num++;
			} while (line != "" && line != null);
    	} catch (FileNotFoundException e) {
    		e.printStackTrace();
    	} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
