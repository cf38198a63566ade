/*
 * Map side of the image job: initialize reads its worker number and worker count, starts the
 * external program and sends it those two as a DIRECTIVES message. Then execute filters the
 * incoming boxes, and handleMessage forwards each reply of the program to the reducer. Every map
 * sees every box on the stream and keeps only the ones whose index falls to it, so maps numbered 0
 * to count minus one split the boxes without overlap. A Results flagged processing complete makes
 * the map close the program's input and end.
 */
package ds.granules.samples.pythonColl;

import cgl.narada.event.NBEvent;

import ds.granules.bridge.JavaByteMessage;
import ds.granules.bridge.JavaMessageHandler;
import ds.granules.dataset.StreamingAccess;
import ds.granules.operation.MapReduceBase;
import ds.granules.operation.ProcessingException;
import ds.granules.results.Results;
import ds.granules.results.ResultsFactory;

import java.io.IOException;
import java.util.Properties;

/**
 * Runs its "Program" and hands it its share of the boxes published on WorkerStreams/PyColl: the
 * boxes whose index modulo "Number of Workers" is its "Worker Number". Each box the program sends
 * back (scaled by the zoom) goes to the reducer. It ends when the reducer says the image is done.
 */
public class PyCollMap extends MapReduceBase implements JavaMessageHandler {
    /**
     * Set in initialize; execute compares each box index modulo numberOfWorkers with it.
     */
    private int workerNumber;
    private int numberOfWorkers;
    /**
     * Transient, so it is not part of the serialized operation; it is created in initialize on the
     * Resource instead.
     */
    private transient JavaPythonCommunication program;

    public PyCollMap() {
        setDomain("Generic");
        setVersionInformation(200);
        setOperationIdentifier("PyCollMapID");
        setInitializationNeeded(true);
    }

    @Override
    public void initialize(Properties processingDirectives) {
        // Parentheses are stripped before parsing, so a directive of "(2)" yields 2; a missing
        // directive throws NullPointerException.
        workerNumber = Integer.parseInt(
                processingDirectives.getProperty("Worker Number").replaceAll("[()]", ""));
        // Must be positive, since zero makes the modulo in execute throw ArithmeticException.
        numberOfWorkers = Integer.parseInt(processingDirectives.getProperty("Number of Workers"));
        try {
            program = new JavaPythonCommunication(processingDirectives.getProperty("Program"), this);
            // The share is sent as name=value lines under the same DIRECTIVES type the reducer's
            // program receives.
            JavaByteMessage directives = new JavaByteMessage(PyCollReduce.DIRECTIVES);
            directives.setInput(("Worker Number=" + workerNumber + "\nNumber of Workers="
                    + numberOfWorkers + "\n").getBytes("UTF-8"));
            program.sendMessage(directives);
        } catch (IOException e) {
            System.out.println("Could not start the map program: " + e.getMessage());
        }
        setInitializationComplete();
    }

    @Override
    public void execute() throws ProcessingException {
        try {
            StreamingAccess access =
                    (StreamingAccess) getDatasetCollection().getDataset("PyCollStreamDatasetID");
            NBEvent nbEvent;
            // Drains every event queued so far and stops at null; OperationRunner calls execute
            // again when more arrive.
            while ((nbEvent = access.getStreamingData()) != null) {
                Results results = ResultsFactory.getInstance().getResults(nbEvent.getContentPayload());
                // The reducer's final message is a processing-complete Results: closing the
                // program's input ends its stream, and the termination flag stops
                // OperationRunner's loop once this execute returns.
                if (results.isProcessingComplete()) {
                    program.process.getOutputStream().close();
                    setTeminationConditionReached();
                    return;
                }
                JavaByteMessage box = new JavaByteMessage(results.getResultPayload());
                // The box description starts with its index: a description "7 ..." gives 7, and
                // with 3 workers that box goes to worker 1.
                int index = Integer.parseInt(box.getDescription().split(" ")[0]);
                if (index % numberOfWorkers == workerNumber) {
                    program.sendMessage(box);
                }
            }
        } catch (Exception e) {
            // Any failure, malformed events included, becomes a ProcessingException that carries
            // only the message.
            throw new ProcessingException(e.getMessage());
        }
    }

    /** A box the program has scaled: it goes to the reducer. */
    public void handleMessage(byte[] message) {
        // Flagged as a complete result but not processing complete, so no receiver reads it as the
        // end signal.
        Results results = createResults(true, false);
        results.setResultPayload(message);
        try {
            writeResults(results);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
