/*
 * Tracks one worker's run state and timing so a coordinator can judge how long its portion took.
 * activate and deactivate toggle the active flag and report whether it changed; start and every
 * stop variant act only while active. A run goes start, then one stop, which records elapsed
 * wall-clock milliseconds, sets done, and picks a judgement time: the measured time, a given
 * prediction, or a predictor's output.
 */
package ds.granules.naadsm.portionaldynamicmerge;

import ds.granules.naadsm.ml.Predictor;

import java.io.IOException;
import java.io.Serializable;

import org.encog.ml.data.MLData;
import org.encog.ml.data.basic.BasicMLData;

public class WorkerNode implements Serializable {
	int workerNumber;
	
	boolean justMerged;
	boolean active;
	/**
	 * finished is set only by finish() and done by each stop variant; start clears both for the
	 * next run.
	 */
	boolean finished;
	boolean done;

	double executionTime;
	double judgementTime;
	double predictedTime;
	long startTime;

	public WorkerNode(int num) {
		this.workerNumber = num;
		this.active = false;
		this.finished = false;
		this.done = false;
		this.justMerged = false;
	}

	public int getWorkerNumber() {
		return this.workerNumber;
	}

	public boolean isFinished() {
		return this.finished;
	}
	
	public boolean isDone() {
		return this.done;
	}

	public void finish() {
		this.finished = true;
	}
	
	public void done() {
		this.done = true;
	}

	public boolean activate() {
		if (this.active) {
			return false;
		} else {
			this.active = true;
			return true;
		}
	}

	/**
	 * Returns false and leaves state alone if already inactive; otherwise it also zeroes
	 * executionTime so an old measurement is not reported.
	 */
	public boolean deactivate() {
		if (!this.active) {
			return false;
		} else {
			this.active = false;
			this.executionTime = 0;
			return true;
		}
	}
	
	public void start() {
		if(this.active){
			this.startTime = System.currentTimeMillis();
			this.finished = false;
			this.done = false;
		}
	}

	public void stop() {
		if(this.active){
			this.executionTime = System.currentTimeMillis() - startTime;
			this.judgementTime = executionTime;
			this.done = true;
		}
	}
	
	/**
	 * Keeps the real elapsed time in executionTime but judges the worker by the supplied
	 * prediction instead.
	 */
	public void stop(double predictedTime) {
		if(this.active){
			this.executionTime = System.currentTimeMillis() - startTime;
			this.predictedTime = predictedTime;
			this.judgementTime = predictedTime;
			this.done = true;
		}
	}

	
	
	public void setExecutionTime(long time){
		this.executionTime = time;
	}

	public boolean isActive() {
		return this.active;
	}

	public double getJudgementTime() {
		return judgementTime;
	}
	
	public double getExecutionTime() {
		return executionTime;
	}
	public double getPredictedTime() {
		return predictedTime;
	}

	// will use this method when we know exe time
	public void stop(Predictor predictor, double[] array) {
		if(this.active){
			this.executionTime = System.currentTimeMillis() - startTime;
			// fill in the temp array
			double[] newArray = new double[array.length+1];			
			for (int i = 0; i < array.length; i++) {
				newArray[i]= array[i];
			}
			newArray[array.length]=executionTime; // at the last index;
			// and make it as the input of the predictor
			MLData data = new BasicMLData(newArray);
			// If prediction throws IOException, the trace is printed and predictedTime keeps its
			// earlier value, which then becomes the judgement time.
			try {
				this.predictedTime = predictor.predict(data);
			} catch (IOException e) {
				e.printStackTrace();
			}
			this.judgementTime = predictedTime;
			this.done = true;
			System.out.println("Execution Time:" + executionTime+" PredictedTime:"+predictedTime);
		}
	}	
}
