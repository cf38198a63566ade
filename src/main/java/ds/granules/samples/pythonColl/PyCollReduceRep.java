package ds.granules.samples.pythonColl;

import ds.granules.dataset.StreamingAccess;
import ds.granules.operation.ProcessingException;

/**
 * Does what PyCollReduce does, and cuts and assembles the image again each time a message
 * arrives on its initialization stream (Reducer/Initialize); so it and its maps keep running.
 */
public class PyCollReduceRep extends PyCollReduce {

    @Override
    public void execute() throws ProcessingException {
        try {
            StreamingAccess initialize =
                    (StreamingAccess) getDatasetCollection().getDataset("PyCollStreamDatasetID");
            while (initialize.getStreamingData() != null) {
                System.out.println("Cutting " + getProcessingDirectives().getProperty("Input File")
                        + " again");
                cut(getProcessingDirectives());
            }
        } catch (Exception e) {
            throw new ProcessingException(e.getMessage());
        }
        super.execute();
    }

    @Override
    void imageDone() {
        System.out.println("Wrote " + getProcessingDirectives().getProperty("Output File"));
    }
}
