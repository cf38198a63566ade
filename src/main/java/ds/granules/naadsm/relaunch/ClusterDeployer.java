package ds.granules.naadsm.relaunch;

import ds.granules.exception.CommunicationsException;
import ds.granules.exception.DeploymentException;
import ds.granules.exception.MarshallingException;
import ds.granules.operation.InstanceDeployer;
import ds.granules.operation.JobSubmission;
import ds.granules.operation.ProgressTracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Timer;

/**
 * The purpose of the class is to create a compute job that consists of a Map-Reduce operation.
 * Here, a set of specified Map-Reduce operation s are combined to produce a Job.  Then the job
 * is deployed.  Next, the status of the job is monitored.  If the job
 * does not complete within the timeout, then the maps are redeployed.
 */
public class ClusterDeployer extends InstanceDeployer
{
    private static final int TIMEOUT = 30;  //<--- 30 seconds
    private static final int MAX_RETRIES = 3;
    private int retries = 0;
    private int totalMaps = 0;
    private ProgressTracker progressTracker;
    private ClusterMap[] clusterMaps;

    /**
     * Used to schedule the monitoring timer
     */
    private Timer restartTimer;

    /**
     * Default Constructor
     * @param streamingProperties
     * @param commType
     */
    public ClusterDeployer(Properties streamingProperties, String commType)
    {
        try
        {
            initialize(streamingProperties, commType);
        } catch (CommunicationsException e)
        {
            e.printStackTrace();
        } catch (IOException e)
        {
            e.printStackTrace();
        } catch (MarshallingException e)
        {
            e.printStackTrace();
        } catch (DeploymentException e)
        {
            e.printStackTrace();
        }

        //Create the monitoring Timer
        restartTimer = new Timer();
    }

    /**
     * Function to initialize and setup a map
     *
     * @param mapNum - map number
     * @param directory
     * @param numOfMaps
     * @return
     */
    private ClusterMap initializeClusterMap(int mapNum, String directory,
                                            int numOfMaps, String herd_file, String sc_file, int randomNum)
    {
        ClusterMap map = new ClusterMap();
        Properties props = new Properties();
        String value = "" + mapNum + "";
        String random_num = randomNum + "";

        //Setup the processing volume for the map.
        props.put("Worker Number", "" + totalMaps++);
        props.put("Directory", directory);
        props.put("Herd File", herd_file);
        props.put("Scenario File", sc_file);
        System.out.println("Random Number" + random_num);
        props.put("Random Number", random_num);

        map.setProcessingDirectives(props);
        System.out.println("Initialized Map (" + mapNum + ")");
        return map;
    }

    /**
     * Function to create and setup the maps that will be used for the map portion of the
     * map-reduce expression.
     * @param directory
     * @param numOfMaps
     * @return
     */
    public ClusterMap[] prepareBaseInstances(String directory, int numOfMaps, String herd_file, String sc_file)
    {
        ClusterMap[] maps = new ClusterMap[numOfMaps];

        //Used to get the system time/create random number for use as seed value to different replicas
        Random rand = new Random(System.currentTimeMillis());

        for (int i = 0; i < numOfMaps; i++)
        {
            //Setup and create the cluster Map
            maps[i] = initializeClusterMap(i, directory, numOfMaps, herd_file, sc_file, rand.nextInt(100000));
        }
        return maps;
    }


    /**
     * Deploys the maps into the necessary nodes within the cluster or grid.
     *
     * @param maps - The set maps that will be launched within the cluster
     */
    public void deploy(ClusterMap maps[])
    {
        //Setup the deployer
        System.out.println("Deploying " + maps.length + " tasks...");

        try
        {
            setStartTime();
            restartTimer.schedule(new MonitorTimer(this), TIMEOUT * 1000);
            clusterMaps = maps;
            progressTracker = deployOperations(maps);
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void timeUp()
    {
        if ((progressTracker == null || !progressTracker.isComplete()) && retries <= MAX_RETRIES)
        {
            System.out.println("Job is not complete.  Re-deploying.");

            //Rediscover the resources, then relaunch
            JobSubmission jobber = JobSubmission.getInstance();
            try
            {
                jobber.discoverResource();
            } catch (Exception e)
            {
            }

            //Recreate the maps
            ClusterMap[] newMaps = new ClusterMap[clusterMaps.length];
            for (int i = 0; i < clusterMaps.length; i++)
            {
                ClusterMap newMap = new ClusterMap();

                //Setup the map
                Properties p = clusterMaps[i].getProcessingDirectives();
                newMap.setProcessingDirectives(p);
                newMaps[i] = newMap;
            }

            //Increment number of retries, and relaunch/redeploy
            retries++;
            deploy(newMaps);
        }
    }


    public static void main(String args[])
    {
        try
        {
            String module = "ClusterDeployer.main()->";
            if (args.length < 2)
            {
                System.out.println("Usage: java ds.granules.samples.bioinf.ClusterDeployer <hostname> <port>");
                System.exit(0);
            }

            //The location of this launcher
            String hostname = args[0];
            String portnum = args[1];
            String commType = "niotcp";
            if (args.length == 3)
                commType = args[2];
            Properties streamingProperties = new Properties();
            streamingProperties.put("hostname", hostname);
            streamingProperties.put("portnum", portnum);


            ClusterDeployer deployer = new ClusterDeployer(streamingProperties, commType);
            JobSubmission jobber = JobSubmission.getInstance();
            jobber.initialize(null, 87909, streamingProperties, commType);

            String helpInfo = "Deploy NAADSM program into a set of machines!" +
                    "The current list of commands include: \n" +
                    "\n" +
                    "submit <directory_to_execute_in> <num_of_maps> <herd_file> <scenario_file>\n" +
                    "\t    {Launches multiple maps on multiple resources} \n" +
                    "status    : Lists the status of all tasks within the Job\n" +
                    "h         : List the set of commands \n" +
                    "\n" +
                    "q         : Quit";

            //The buffered reader that allows the grid user to enter commands
            InputStreamReader isr = new InputStreamReader(System.in);
            BufferedReader commandLine = new BufferedReader(isr);

            //Print a menu of options
            System.out.println(helpInfo);

            while (true)
            {
                String s = null;

                //Read the next command; stop at end of input
                s = commandLine.readLine();
                if (s == null)
                {
                    System.out.println(module + "String is null!!!");
                    break;
                }
                if (s.startsWith("submit"))  //Submit the specified Job to the selected resource
                {
                    //Reset the trackers
                    deployer.resetTrackers();

                    System.out.println(module + "Processing the [cluster-submit-bm] command");
                    String directory = ".";
                    int numOfMaps = 256;
                    int numOfTokens = 0;
                    StringTokenizer tok = new StringTokenizer(s, " ");
                    numOfTokens = tok.countTokens();
                    String herd_file = "";
                    String sc_file = "";

                    tok.nextToken();
                    if (numOfTokens > 1)
                        directory = tok.nextToken();
                    if (numOfTokens > 2)
                        numOfMaps = Integer.parseInt(tok.nextToken()); //Total number of maps
                    if (numOfTokens > 3)
                        herd_file = tok.nextToken();
                    if (numOfTokens > 4)
                        sc_file = tok.nextToken();

                    //Print the parameters of the job.
                    String params = "\nDirectory for executable      : " + directory +
                            "\nFilename base      : " +
                            "\nNumber of Maps     : " + numOfMaps + "\nHerd File    :" + herd_file + "\nScenario File    :" + sc_file;
                    System.out.println(params);

                    ClusterMap[] maps = deployer.prepareBaseInstances(directory, numOfMaps, herd_file, sc_file);

                    //Deploy and execute
                    deployer.deploy(maps);
                } else if (s.equals("h")) //List the set of commands
                {
                    //Print out the menu.
                    System.out.println(helpInfo);
                } else if (s.equals("q"))  //Quit the loader.
                {
                    System.out.print(module + "Exiting the Instance Deployer");
                    break;
                } else if (s.equals("status")) //List the status of all maps being executed
                {
                    System.out.println(deployer.getStatus());
                }
            }//End while loop
        } catch (Exception e)
        {
            System.out.println(e.getMessage());
            e.printStackTrace();
        }
    }
}//End Class
