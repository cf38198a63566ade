package ds.granules.naadsm.ft;

/**
 * Stores information about a given Worker instance in recovery.  Includes current
 * day, last update time, and checkpoint.
 */
public class WorkerInfo {


    private int workerId;
    private long lastUpdate;
    private byte[] checkpoint;
    private int currentDay;


    public WorkerInfo( int workerId ) {
        this.workerId = workerId;
    }


    /**
     * Sets the current time as the last update time.
     */
    public void setUpdateTime() {
        lastUpdate = System.nanoTime();
    }


    public void setCurrentDay( int day ) {
        currentDay = day;
    }



    public void setCheckpoint( byte[] checkpoint ) {
        this.checkpoint = checkpoint;
    }


    public long getLastUpdateTime() {
        return lastUpdate;
    }


    public int getWorkerId() {
        return workerId;
    }


}
