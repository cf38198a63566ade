package ds.granules.samples.pythonColl;

import cgl.narada.event.NBEvent;

import ds.granules.bridge.JavaByteMessage;
import ds.granules.bridge.JavaMessageHandler;
import ds.granules.operation.MapReduceBase;
import ds.granules.operation.MapReduceException;
import ds.granules.operation.ProcessingException;
import ds.granules.results.Results;
import ds.granules.results.ResultsFactory;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs its "Program" once its maps are deployed and hands it the directives; the program cuts
 * "Input File" into "Width" x "Height" boxes, and each box is published on WorkerStreams/PyColl.
 * Each box a map sends back goes to the program, which writes "Output File" once every box is
 * back; the reducer then tells the maps to end, and ends.
 */
public class PyCollReduce extends MapReduceBase implements JavaMessageHandler {
    /** Message types to and from the programs (src/main/python/mainReduce.py tells them all). */
    static final int DIRECTIVES = 1;
    static final int BOX = 2;
    static final int DONE = 5;
    static final String BOX_STREAM = "WorkerStreams/PyColl";

    private transient JavaPythonCommunication program;
    private transient BlockingQueue<Integer> replies;

    public PyCollReduce() {
        setDomain("Generic");
        setVersionInformation(200);
        setOperationIdentifier("PyCollReduceID");
        setInitializationNeeded(true);
    }

    @Override
    public void initialize(Properties processingDirectives) {
        replies = new LinkedBlockingQueue<Integer>();
        try {
            program = new JavaPythonCommunication(processingDirectives.getProperty("Program"), this);
            cut(processingDirectives);
        } catch (IOException e) {
            System.out.println("Could not start the reduce program: " + e.getMessage());
        }
        setInitializationComplete();
    }

    /** Hands the program the directives, upon which it cuts the image and sends the boxes. */
    void cut(Properties processingDirectives) throws IOException {
        StringBuilder lines = new StringBuilder();
        for (String name : processingDirectives.stringPropertyNames()) {
            lines.append(name).append('=').append(processingDirectives.getProperty(name)).append('\n');
        }
        JavaByteMessage directives = new JavaByteMessage(DIRECTIVES);
        directives.setInput(lines.toString().getBytes("UTF-8"));
        program.sendMessage(directives);
    }

    @Override
    public void execute() throws ProcessingException {
        try {
            NBEvent nbEvent;
            while ((nbEvent = getMapReduceDataset().getStreamingData()) != null) {
                Results results = ResultsFactory.getInstance().getResults(nbEvent.getContentPayload());
                program.sendMessage(new JavaByteMessage(results.getResultPayload()));
                if (replies.take() == DONE) {
                    imageDone();
                }
            }
        } catch (Exception e) {
            throw new ProcessingException(e.getMessage());
        }
    }

    /** The program has written the output: the maps and this reducer end. */
    void imageDone() throws MapReduceException, IOException {
        System.out.println("Wrote " + getProcessingDirectives().getProperty("Output File"));
        writeResults(BOX_STREAM, createResults(true, true));
        program.process.getOutputStream().close();
        setTeminationConditionReached();
    }

    /** A box of the image goes to the maps; any other reply answers a box sent back. */
    public void handleMessage(byte[] message) {
        int type = ByteBuffer.wrap(message).getInt();
        if (type != BOX) {
            replies.add(type);
            return;
        }
        Results results = createResults(true, false);
        results.setResultPayload(message);
        try {
            writeResults(BOX_STREAM, results);
        } catch (MapReduceException e) {
            e.printStackTrace();
        }
    }
}
