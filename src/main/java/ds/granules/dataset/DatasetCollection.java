package ds.granules.dataset;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** The datasets of an operation, keyed by their identifiers. */
public class DatasetCollection implements Serializable {
  private final Map<String, Dataset> datasets = new LinkedHashMap<String, Dataset>();

  public void addDataset(Dataset dataset) throws DatasetException {
    datasets.put(dataset.getDatasetIdentifier(), dataset);
  }

  /** The dataset with that identifier, or null. */
  public Dataset getDataset(String datasetIdentifier) throws DatasetException {
    return datasets.get(datasetIdentifier);
  }

  public boolean hasDataset(String datasetIdentifier) throws DatasetException {
    return datasets.containsKey(datasetIdentifier);
  }

  public Collection<Dataset> getDatasets() {
    return datasets.values();
  }
}
