package ds.granules.naadsm.ft;

import ds.granules.operation.MapReduceBase;
import ds.granules.operation.MapReduceException;
import ds.granules.operation.ProcessingException;
import ds.granules.results.Results;
import ds.granules.scheduler.Resource;

import java.util.Properties;

/**
 * Beat heartbeats to the Speculator at regular intervals.  The heartbeat
 * contains information about the deployment stream so that Speculator can
 * keep track of resource hosts.  If an expected heartbeat from a given
 * stream is missed, Speculator assumes that resources at that stream have
 * failed.
 */
public class Heartbeat extends MapReduceBase {

	private String deploymentStream;
	private Results beatPayload;

	public Heartbeat() {
		
		// Not many options here.  We don't do terribly heavyweight things.
		setDomain( "Generic" );
		setVersionInformation( 200 );
		setOperationIdentifier( "ABCDEFGHIJKLMN" );
		
	}
	
	public void initialize( Properties processingDirectives ) {
		
		// Retrieve deployment stream.
		deploymentStream = Resource.getInstance().getDiagnostics().getResourceMetrics().getDeploymentStream();
		
		// Create a results payload.
		beatPayload = createResults( true, true );
		beatPayload.setResultPayload( deploymentStream.getBytes() );
		
		// Signal that initialization is done.
		setInitializationComplete();
		
	}
	
	public void execute() throws ProcessingException {
		beat();		
	}
	
	public void beat() {
		try {
			writeResults( Speculator.HEARTBEAT_SYNOPSIS, beatPayload );
		} catch (MapReduceException e) {
			System.out.println("(!) Caught MapReduceException");
			e.printStackTrace();
		}
	}
	
}
