package ds.granules.naadsm.ft;

import cgl.narada.event.NBEvent;

import ds.granules.dataset.Dataset;
import ds.granules.dataset.DatasetCollection;
import ds.granules.dataset.StreamingAccess;
import ds.granules.exception.MarshallingException;
import ds.granules.naadsm.dynamicmerge.Controller;
import ds.granules.naadsm.dynamicmerge.WorkerList;
import ds.granules.naadsm.dynamicmerge.event.Checkpoint;
import ds.granules.naadsm.dynamicmerge.event.EndOfDayEvent;
import ds.granules.naadsm.dynamicmerge.event.EndOfSimulationEvent;
import ds.granules.naadsm.dynamicmerge.event.EventType;
import ds.granules.naadsm.dynamicmerge.event.EventTypeFactory;
import ds.granules.naadsm.dynamicmerge.event.Restore;
import ds.granules.naadsm.dynamicmerge.event.StartNewDayEvent;
import ds.granules.operation.MapReduceBase;
import ds.granules.operation.MapReduceException;
import ds.granules.operation.ProcessingException;
import ds.granules.results.Results;
import ds.granules.results.ResultsFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as a watchdog process for the rest of the system.  Monitors heartbeats
 * and published events to keep track of resource hosts and simulation state.
 */
public class Speculator extends MapReduceBase {


    public static final String HEARTBEAT_SYNOPSIS = "FT/Heartbeat";
    public static final int HEARTBEAT_INTERVAL_MS = 5000;
    public static final int HOST_TIMEOUT_MS = ( HEARTBEAT_INTERVAL_MS * 2 ) + 1000;

    private int currentDay = 0;
    private boolean recovering = false;
    private Map<String, HostInfo> hostMap = new HashMap<String, HostInfo>();
    private Map<Integer, WorkerInfo> workerMap = new HashMap<Integer, WorkerInfo>();
    private List<Snapshot> snapshots = new ArrayList<Snapshot>();
    private List<RecoveryProcess> recoveries = new ArrayList<RecoveryProcess>();

    private Timer hostTimeoutTimer;


    public Speculator() {

            // Not many options here.  We don't do terribly heavyweight things.
            setDomain( "Generic" );
            setVersionInformation( 200 );
            setOperationIdentifier( "ABCDEFGHIJKLMN" );

    }


    public void initialize( Properties processingDirectives ) {

            // Schedule a task to check on host states.
            hostTimeoutTimer = new Timer();
            hostTimeoutTimer.schedule( new HostTimeout(), HOST_TIMEOUT_MS, HOST_TIMEOUT_MS );

            // Signal that initialization is done.
            setInitializationComplete();

    }


    public void execute() throws ProcessingException {

            // Prepare dataset access.
            DatasetCollection datasetCollection = getDatasetCollection();
            StreamingAccess access = null;

            try {

                    Dataset dataset = datasetCollection.getDataset( Deployer.datasetIdentifier );
                    if( dataset.getDatasetType() != Dataset.STREAMING ) {
                            System.out.println( "Incorrect datatset: " + dataset.getDatasetType() +
                                            " initialized. Returning ..." );
                            return;
                    } else {
                            access = ( StreamingAccess ) dataset;
                    }

                    // Read all the data in the data collection.
                    while( dataset.isDataAvailable() ) {
                            NBEvent nbEvent = access.getStreamingData();
                            processStreamPacket( nbEvent );
                    }

            } catch (Exception e) {
                System.out.println( "Caught exception: " + e.getMessage() );
                e.printStackTrace();
            }

    }


    /**
     * Does what is says.  The presence of the content synopsis dictates how
     * this method proceeds.
     * @param nbEvent
     * @throws IOException
     * @throws MarshallingException
     */
    public void processStreamPacket( NBEvent nbEvent ) throws IOException, MarshallingException {

            String synopsis = (String) nbEvent.getContentSynopsis();
            ResultsFactory resultsFactory = ResultsFactory.getInstance();
            Results results = resultsFactory.getResults( nbEvent.getContentPayload() );
            byte[] resultBytes = results.getResultPayload();

            // Heartbeats are processed always, regardless of recovery state.
            if( synopsis.equals( HEARTBEAT_SYNOPSIS ) ) {
                    String deploymentStream = new String( resultBytes );
                    handleHeartbeat( deploymentStream );
                    return;
            }

            // The system is either new (not recovering) or going through recovery.
            if( recovering ) {
                    processRecoveryEvent( synopsis, resultBytes );
            } else {
                    processGeneralEvent( synopsis, resultBytes );
            }

    }


    /**
     * Assumes the system is not currently going through recovery. Processes events
     * that are relevant to the state of the system such information like CURRENT_DAY
     * etc.
     * @param synopsis
     * @param payload
     * @throws IOException
     */
    private void processGeneralEvent( String synopsis, byte[] payload ) throws IOException {

            // Narrow down to end-of-day events.
            if( synopsis.equals( "Sync/UpStream" ) ) {

                    // Check for an end of day event.
                    int endSize = EventType.EventSize[ EventType.END_OF_DAY ];
                    if( endSize > payload.length ) { return; }

                    // Extract the day number.
                    byte[] endBytes = new byte[ endSize ];
                    System.arraycopy( payload, payload.length - endSize, endBytes, 0, endSize );
                    EndOfDayEvent endEvent = ( EndOfDayEvent ) EventTypeFactory.createEventType( endBytes );
                    handleEndOfDay( endEvent );
                    return;

            }

            // Grab global state information for snapshots.
            if( synopsis.equals( "Sync/DownStream" ) ) {

                    // Make sure we have a snapshot.
                    Snapshot currentSnapshot = getCurrentSnapshot();
                    if( currentSnapshot == null || currentSnapshot.isComplete() ) { return; }

                    // Check for a StartNewDay event.
                    int newDaySize = EventType.EventSize[ EventType.START_NEW_DAY ];
                    if( newDaySize > payload.length ) { return; }

                    // Extract the day number.
                    byte[] newDayBytes = new byte[ newDaySize ];
                    System.arraycopy( payload, payload.length - ( newDaySize + 1 ), newDayBytes, 0, newDaySize );
                    StartNewDayEvent newDayEvent = ( StartNewDayEvent ) EventTypeFactory.createEventType( newDayBytes );
                    if( newDayEvent.getDayNumber() == currentSnapshot.getDay() + 1 ) {
                            currentSnapshot.setGlobalState( payload );
                    }
                    return;

            }

            // Store worker list.
            if( synopsis.equals( "Sync/WorkerInfo" ) ) {

                    System.out.println( " -> Received updated Worker List" );
                    ByteArrayInputStream byteIn = new ByteArrayInputStream( payload );
                    ObjectInputStream objIn = new ObjectInputStream( byteIn );
                    objIn.setObjectInputFilter( Controller.SUSPEND_PAYLOAD );

                    WorkerList workers = null;
                    try {
                            workers = ( WorkerList ) objIn.readObject();
                    } catch (Exception e) {
                            System.out.println( "(!) Could not recover Worker List." );
                            e.printStackTrace();
                    }
                    objIn.close();
                    if( getCurrentSnapshot() != null ) { getCurrentSnapshot().setWorkerList( workers ); }

            }

            // Finally, pass along checkpoint events.
            if( synopsis.equals( "Async/Checkpoint" ) ) {
                    Checkpoint checkpoint = ( Checkpoint ) EventTypeFactory.createEventType( payload );
                    handleCheckpoint( checkpoint );
                    return;
            }

    }


    /**
     * Assume the system is currently going through recovery. Process events that
     * are relevant to the recovery system.  States we need to handle: controller
     * is suspended, suspend workers, workers are suspended, distribute state
     * information, resume controller, resume workers.
     * @param synopsis
     * @param payload
     */
    private void processRecoveryEvent( String synopsis, byte[] payload ) {

            // Check to see if the controller is in a suspended state.
            if( synopsis.equals( "Sync/ControllerSuspendResponse" ) ) {
                    System.out.println( " -> Controller reports suspended state." );
                    suspendWorkers();
                    return;
            }

            // Check for suspended workers.
            if( synopsis.equals( "Sync/WorkerSuspendResponse" ) ) {
                    System.out.println( " -> Worker reports suspended state." );
                    RecoveryProcess recovery = getCurrentRecoveryProcess();
                    recovery.incrementSuspendedWorkers();
                    if( recovery.allWorkersSuspended() ) {
                            System.out.println( "(i) All workers have suspended." );
                            distributeStateInformation();
                            resumeController();
                            resumeWorkers();
                            recovering = false;
                    }
                    return;
            }

    }


    /**
     * Starts a new snapshot and publishes an event requesting checkpoints
     * from all Workers.
     */
    private void requestCheckpoints() {
            Snapshot snap = new Snapshot( currentDay );
            snapshots.add( snap );
            System.out.println( " <- Requesting checkpoints..." );
            publishEvent( "Async/CheckpointRequest" );
    }


    /**
     * Reboots the system to the last complete snapshot, if one exists.
     */
    private void recoverSystem() {
            Snapshot lastComplete = getLastCompleteSnapshot();
            if( lastComplete == null ) {
                    System.out.println( "(!) No complete checkpoints available.  Failure recovery aborted." );
                    return;
            }
            recoverSystem( lastComplete );
    }


    private void recoverSystem( Snapshot shot ) {
            System.out.println( "(i) System entering recovery state." );
            recovering = true;
            RecoveryProcess recovery = new RecoveryProcess( shot );
            recoveries.add( recovery );
            suspendController();
            // Remaining steps automatically taken care of in response to events.
    }


    /**
     * Notifies the Controller that it must prepare to stop publishing on
     * UpStream, DownStream and WorkerInfo object exchanges, and sends it
     * the Worker list of the recovery snapshot.
     */
    private void suspendController() {
            System.out.println( " <- Suspending Controller." );

            // Send worker list to controller for deployment.
            WorkerList workerList = getCurrentRecoveryProcess().getSnapshot().getWorkerList();
            byte[] workerListPayload = null;
            try {
                    ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                    ObjectOutput objOut = new ObjectOutputStream( byteOut );
                    objOut.writeObject( workerList );
                    objOut.close();
                    workerListPayload = byteOut.toByteArray();
            } catch (IOException e) {
                    System.out.println( "(!) Could not prepare recovery Worker list." );
                    e.printStackTrace();
            }
            publishEvent( "Async/SuspendRequest", workerListPayload );
    }


    /**
     * Notifies the Controller that it may publish on UpStream, DownStream and
     * WorkerInfo object exchanges.  Allows the Controller to take whatever
     * steps necessary to continue a simulation.
     */
    private void resumeController() {
            System.out.println( " <- Resuming Controller operation." );
            publishEvent( "Async/ResumeRequest" );
    }


    /**
     * Notifies Workers that they must prepare to stop publishing on Sync/UpStream,
     * Sync/DownStream and Async/Checkpoint object exchanges.
     */
    private void suspendWorkers() {
            System.out.println( " <- Suspending Workers." );
            EndOfSimulationEvent endEvent = new EndOfSimulationEvent( 0, false ); // Day number unimportant
            byte[] endPayload = endEvent.marshalling();
            byte[] buffer = new byte[ endPayload.length + 1 ];
            System.arraycopy( endPayload, 0, buffer, 0, endPayload.length );
            buffer[buffer.length - 1] = 1;
            publishEvent( "Sync/DownStream", buffer );
    }


    /**
     * Sends each Worker its checkpoint from the recovery snapshot as a Restore event.
     */
    private void distributeStateInformation() {
            RecoveryProcess recovery = getCurrentRecoveryProcess();
            Snapshot snapshot = recovery.getSnapshot();
            System.out.println( "(i) Restoring system state to snapshot: " + snapshot.getCreationTime() );
            for( Checkpoint checkpoint : snapshot.getCheckpoints() ) {
                    int id = checkpoint.getWorkerID();
                    System.out.println( " <- Sending checkpoint to Worker " + id );
                    Restore restore = new Restore();
                    restore.setOverwrite( true );
                    restore.setWorkerID( id );
                    restore.setContent( checkpoint.getContent() );
                    publishEvent( "Sync/DownStream/" + id, restore.marshalling() );
            }
    }


    /**
     * Notifies the Workers that they may publish on Sync/UpStream, Sync/DownStream and
     * Async/Checkpoint object exchanges.  Workers can continue processing from the state
     * in which they have been most recently restored.
     */
    private void resumeWorkers() {
            System.out.println( " <- Resuming Worker operation." );
            // Send the global state from the recovery snapshot
            publishEvent( "Sync/DownStream", getCurrentRecoveryProcess().getSnapshot().getGlobalState() );
    }


    private void handleEndOfDay( EndOfDayEvent endEvent ) {

            // Grab day number to check for snapshot timing.
            int day =  endEvent.getDayNumber();
            if( currentDay < day ) {
                    System.out.println( "(i) Started new day: " + day );
                    currentDay = day;
                    if( !( day <= 0 ) && day % 5 == 0 ) {
                            requestCheckpoints();
                    }
            }

    }


    private void handleCheckpoint( Checkpoint checkpoint ) {
            System.out.println( " -> Got a checkpoint from worker " + checkpoint.getWorkerID() );
            Snapshot currentSnapshot = getCurrentSnapshot();
            if( currentSnapshot == null ) { return; }
            currentSnapshot.addCheckpoint( checkpoint );
            if( currentSnapshot.isComplete() ) {
                    System.out.println( "Complete!" );
            }
    }


    private void handleHeartbeat( String deploymentStream ) {
            System.out.println( " -> Heartbeat: " + deploymentStream );
            synchronized( hostMap ) {
                    HostInfo host = hostMap.get( deploymentStream );
                    // Add a new host if this is the first we've seen.
                    if( host == null ) {
                            HostInfo newHost = new HostInfo( deploymentStream );
                            hostMap.put( deploymentStream, newHost );
                            System.out.println( "(i) New resource host discovered: " + deploymentStream );
                            host = newHost;
                    }
                    host.setHeartbeatTime();
            }
    }


    /**
     * Checks the host map for inactive resource hosts and drops any that have
     * timed out.  This may need to be an expensive process if the host map gets
     * very large.
     */
    private void timeoutCheck() {
            synchronized( hostMap ) {
                    System.out.println( "Checking for timed out hosts..." );
                    long now = System.nanoTime();
                    Iterator<HostInfo> hosts = hostMap.values().iterator();
                    while( hosts.hasNext() ) {
                            HostInfo host = hosts.next();
                            long elapsed = now - host.getLastHeartbeatTime();
                            if( elapsed >= (HOST_TIMEOUT_MS * 1000000.0) ) {
                                    System.out.println( "(!) Host at stream: " +
                                                    host.getDeploymentStream() + " has died!" );
                                    hosts.remove();
                                    recoverSystem();
                            }
                    }
            }
    }


    /**
     * Retrieves the current snapshot.  This is the one being added to by Worker state
     * instances.
     * @return the most recent snapshot, or null if there is none
     */
    private Snapshot getCurrentSnapshot() {
            if( snapshots.size() == 0 ) { return null; }
            return snapshots.get( snapshots.size() - 1 );
    }


    private RecoveryProcess getCurrentRecoveryProcess() {
            return recoveries.get( recoveries.size() - 1 );
    }


    private Snapshot getLastCompleteSnapshot() {
            Snapshot shot;
            for( int i = snapshots.size() - 1; i >= 0; i-- ) {
                    shot = snapshots.get( i );
                    if( shot.isComplete() ) { return shot; }
            }
            return null;
    }


    /**
     * Creates and publishes a results object with the specified synopsis.
     * @param synopsis
     */
    private void publishEvent( String synopsis ) {
            publishEvent( synopsis, new byte[ 1 ] );
    }


    private void publishEvent( String synopsis, byte[] payload ) {
            Results results = createResults( true, true );
            results.setResultPayload( payload );
            try {
                    writeResults( synopsis, results );
            } catch (MapReduceException e) {
                    System.out.println( "(!) Could not publish event." );
                    e.printStackTrace();
            }
    }


    private class HostTimeout extends TimerTask {
            public void run() {
                    timeoutCheck();
            }
    }



}
