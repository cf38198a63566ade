/*
 * Runs one simulation replica as a map task by building a naadsm command line from the processing
 * directives (worker number, directory, herd file, scenario file, random seed) and executing it as
 * an external process. When run, the task executes the command and then marks itself terminated,
 * whatever the outcome.
 */
package ds.granules.naadsm.relaunch;

import ds.granules.operation.MapReduceBase;
import ds.granules.util.SystemCommand;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public class ClusterMap extends MapReduceBase
{
    /**
     * Working directory the process is started in; the directive's Directory only shapes paths
     * inside the command string.
     */
    private String directoryInformation = ".";
    private boolean debug = true;

    /**
     * Constructor
     */
    public ClusterMap()
    {
        //Set the domain and version information for the code
        setDomain("Generic");
        setVersionInformation(200);
        setOperationIdentifier("NAADSM_Executor");
    }

    /**
     * Executor method
     */
    public void execute()
    {
        System.out.println("executing map function");
        try
        {
            executeSystemCommand();
        } catch (IOException e)
        {
            e.printStackTrace();
        } catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        // Reached even when the command throws, so a failed run still ends the task.
        setTeminationConditionReached();
    }

    /**
     *
     * @throws java.io.IOException
     * @throws InterruptedException
     */
    private int executeSystemCommand() throws IOException, InterruptedException
    {
        //The system command instance
        File dir = new File(directoryInformation);
        SystemCommand command = new SystemCommand();

        //Retrieve the information for executing the system command
        Properties props = getProcessingDirectives();
        String workerNumber = props.getProperty("Worker Number");
        String directory = props.getProperty("Directory");
        String randomNumber = props.getProperty("Random Number");
        String herd_file = props.getProperty("Herd File");
        String sc_file = props.getProperty("Scenario File");

        // With directory "/opt", worker 3, herd "h.xml", scenario "s.xml" and seed 42 this gives
        // "/opt/bin/naadsm -h /opt/h.xml -V0 -o /tmp/result3.txt /opt/s.xml -s 42", so each worker
        // writes a separate result file.
        String sysCommand = directory + "/bin/naadsm -h " + directory + "/" + herd_file + " -V0 -o /tmp/result" + workerNumber + ".txt " + directory + "/" + sc_file + " -s " + randomNumber;

        //Print debug info...
        System.out.println("executing command " + sysCommand);  

        //Execute the system command, and return the result
        int code = command.executeCommand(sysCommand, null, dir, debug);
        System.out.println("execution return code " + code);
        return code;
    }
}
