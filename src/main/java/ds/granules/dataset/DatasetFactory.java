/*
 * Shared instance that builds streaming and file datasets; outside this package it is the way to
 * create them, since both constructors are package-private.
 */
package ds.granules.dataset;

public class DatasetFactory {
  private static final DatasetFactory instance = new DatasetFactory();

  public static DatasetFactory getInstance() {
    return instance;
  }

  public StreamingAccess createStreamingDataset(String datasetIdentifier, String description) {
    return new StreamingAccess(datasetIdentifier, description);
  }

  public FileAccess createFileDataset(String datasetIdentifier, String description) {
    return new FileAccess(datasetIdentifier, description);
  }
}
