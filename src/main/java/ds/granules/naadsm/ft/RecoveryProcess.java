/*
 * Counts worker suspend responses for one recovery and compares that count to its snapshot's
 * active worker list.
 */
package ds.granules.naadsm.ft;

public class RecoveryProcess {


    private Snapshot snapshot;
    private long creationTime = System.nanoTime();
    private int suspendedWorkers;


    public RecoveryProcess( Snapshot snapshot ) {
        this.snapshot = snapshot;
    }


    public void incrementSuspendedWorkers() {
        suspendedWorkers++;
    }


    public boolean allWorkersSuspended() {
        // Exact equality: with three active workers, the third response makes this true.
        return suspendedWorkers == snapshot.getWorkerList().activeList.size();
    }


    public Snapshot getSnapshot() {
        return snapshot;
    }

}
