/*
 * Dataset that lists file names with a mode for each; it reports data available once any file is
 * added, and is built through DatasetFactory.
 */
package ds.granules.dataset;

import java.io.Serializable;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/** A dataset of named files (type 2), each with its access mode. */
public class FileAccess implements Dataset, Serializable {
  private final String datasetIdentifier;
  private final String description;
  /**
   * Filename to mode, kept in insertion order.
   */
  private final Map<String, String> files = new LinkedHashMap<String, String>();

  FileAccess(String datasetIdentifier, String description) {
    this.datasetIdentifier = datasetIdentifier;
    this.description = description;
  }

  public String getDatasetIdentifier() {
    return datasetIdentifier;
  }

  public int getDatasetType() {
    return FILE;
  }

  public boolean isDataAvailable() {
    return !files.isEmpty();
  }

  /**
   * Adding a name again replaces its mode but keeps its first position in the order.
   */
  public void addFile(String filename, String mode) throws DatasetException {
    files.put(filename, mode);
  }

  public Enumeration<String> getFilenames() {
    return Collections.enumeration(files.keySet());
  }
}
