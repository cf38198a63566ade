package ds.granules.dataset;

/** A named input of an operation: type 1 is a streaming dataset, type 2 a file dataset. */
public interface Dataset {
  int STREAMING = 1;
  int FILE = 2;

  String getDatasetIdentifier();

  int getDatasetType() throws DatasetException;

  boolean isDataAvailable() throws DatasetException;
}
