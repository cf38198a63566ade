package ds.granules.naadsm.relaunch;

import java.util.TimerTask;

/**
 * Used to monitor the time the tasks are running,
 * and have the deployer redeploy them if need be.
 */
public class MonitorTimer extends TimerTask
{
    private ClusterDeployer deployer;

    /**
     * Constructor
     *
     * @param deployer
     */
    public MonitorTimer(ClusterDeployer deployer)
    {

        this.deployer = deployer;
    }

    /**
     * TimeUp function
     */
    public void run()
    {
        // Let the deployer check the job and redeploy it if it is not complete
        deployer.timeUp();
    }
}
