package ds.granules.naadsm.dynamicmerge;

import java.io.Serializable;

public class WorkerNode implements Serializable{
    // Number
    int workerNumber;

    /**
     * Set on the surviving worker of a merge; startAll clears it at the start of each day.
     */
    boolean justMerged;

    // Active or not
    boolean active;

    boolean finished;

    /**
     * Set by stop, or explicitly by done(); it also counts as done for workers that did not finish
     * normally.
     */
    boolean done;

    // Boundaries: Latitude and Longitude
    public float upperBound;
    public float lowerBound;
    public float leftBound;
    public float rightBound;

    // Returns the execution time of every worker.
    public long executionTime;

    // Start Time
    long startTime;


    // Constructor. If this worker is inactive,
    // all variables are meaningless.
    public WorkerNode(int number) {
        workerNumber = number;
        active = false;
        finished = false;
        done = false;
        justMerged = false;
    }

    // Get the worker number
    public int getWorkerNumber() {
        return workerNumber;
    }

    // Return true if it is finished.
    public boolean isFinished() {
        return finished;
    }

    // Return true if it is really done: includes active and inactive status.
    public boolean isDone() {
        return done;
    }
    // Change the finished flag
    public void finish() {
        finished = true;
    }

    // Change the done flag
    public void done() {
        done = true;
    }

    // If success return true
    public boolean activate() {
        if (active) {
            return false;
        }
        active = true;
        return true;
    }

    // If success return true
    public boolean deactivate() {
        if (!active) {
            return false;
        }
        active = false;
        // A deactivated worker reports zero execution time until it runs again.
        executionTime = 0;
        return true;
    }

    // Tell it to start counting. If it is not active, reject this
    public void start() {
        if (active) {
            // Only active nodes start a day; inactive ones keep their flags unchanged.
            startTime = System.currentTimeMillis();
            finished = false;
            done = false;
        }
    }

    // Tell it to finish. If it is not active, reject this.
    public void stop() {
        if (active) {
            // Wall-clock time, in milliseconds, since the last start().
            executionTime = System.currentTimeMillis() - startTime;
            done = true;
        }
    }

    // Set a specific value as the execution time.
    public void setExecutionTime(long executionTime) {
        this.executionTime = executionTime;
    }

    // Return true if it is active
    public boolean isActive() {
        return active;
    }

    /**
     * The arguments map in order to upper (north), lower (south), left (west) and right (east).
     */
    public void setBoundaries(float north, float south, float west, float east) {
        upperBound = north;
        lowerBound = south;
        leftBound = west;
        rightBound = east;
    }
}
