/*
 * Collects one day's recovery state: the worker list, the global state payload and one checkpoint
 * per worker, stamped with a wall-clock creation time.
 */
package ds.granules.naadsm.ft;

import ds.granules.naadsm.dynamicmerge.WorkerList;
import ds.granules.naadsm.dynamicmerge.event.Checkpoint;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Snapshot {


    private int day;
    private long creationTime;
    private WorkerList workerList = null;
    private byte[] globalState = null;
    private List<Checkpoint> checkpoints = new ArrayList<Checkpoint>();


    public Snapshot( int day ) {
        this.day = day;
        // Wall-clock milliseconds, as required by getCreationTime().
        creationTime = System.currentTimeMillis();
    }


    public void setWorkerList( WorkerList list ) {
        this.workerList = list;
    }


    public void setGlobalState( byte[] globalState ) {
        this.globalState = globalState;
    }


    public void addCheckpoint( Checkpoint checkpoint ) {
        checkpoints.add( checkpoint );
    }


    public boolean isComplete() {
        if( !( workerList == null || globalState == null ) ) {
            // Reached only once both worker list and global state are set; with four active
            // workers, the fourth checkpoint makes the snapshot complete.
            return checkpoints.size() == workerList.activeList.size();
        }
        return false;
    }


    public void clear() {
        workerList = null;
        globalState = null;
        checkpoints.clear();
        // After clear, checkpoints is null, so addCheckpoint and getCheckpoints must not be called
        // again; isComplete then returns false because the worker list is null.
        checkpoints = null;
    }


    public int getDay() {
        return day;
    }


    public Date getCreationTime() {
        // Builds a new Date on each call from the stored milliseconds.
        return new Date( creationTime );
    }


    public WorkerList getWorkerList() {
        return workerList;
    }


    public byte[] getGlobalState() {
        return globalState;
    }


    public Checkpoint[] getCheckpoints() {
        // Copies into a fresh array sized to the list, so callers get an array, not the list
        // itself.
        Checkpoint[] allCheckpoints = new Checkpoint[ checkpoints.size() ];
        checkpoints.toArray( allCheckpoints );
        return allCheckpoints;
    }


}
