/*
 * Holds what the Speculator tracks per resource host: its deployment stream, the nanoTime of its
 * latest heartbeat, and workers keyed by id.
 */
package ds.granules.naadsm.ft;

import java.util.HashMap;
import java.util.Map;

public class HostInfo {


    private String deploymentStream;
    private long lastHeartbeat;
    private Map<Integer, WorkerInfo> workers = new HashMap<Integer, WorkerInfo>();


    public HostInfo( String deploymentStream ) {
        this.deploymentStream = deploymentStream;
    }


    /**
     * nanoTime values only have meaning as differences, as in the Speculator's timeout check.
     */
    public void setHeartbeatTime() {
        lastHeartbeat = System.nanoTime();
    }


    public void addWorker( WorkerInfo worker ) {
        // A worker with an existing id replaces the earlier entry.
        workers.put( worker.getWorkerId(), worker );
    }


    public String getDeploymentStream() {
        return deploymentStream;
    }


    public long getLastHeartbeatTime() {
        return lastHeartbeat;
    }


    public WorkerInfo getWorker( int workerId ) {
        return workers.get( workerId );
    }


    public boolean hasWorker( int workerId ) {
        return workers.get( workerId ) != null;
    }




}
