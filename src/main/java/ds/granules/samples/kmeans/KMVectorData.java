package ds.granules.samples.kmeans;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A set of vectors of equal length: the points of a file, or a set of centroids. Its fields are
 * only those ObjectMarshaller lets through.
 */
public class KMVectorData implements Serializable {

  private int numVectors;

  private int vecLen;

  private double[][] data;

  /** Reads one vector per line, its numbers separated by whitespace; blank lines are skipped. */
  public KMVectorData(String fileName) throws IOException {
    List<double[]> vectors = new ArrayList<double[]>();
    BufferedReader in = new BufferedReader(new FileReader(fileName));
    String line;
    while((line = in.readLine()) != null) {
      line = line.trim();
      if(line.length() == 0) {
        continue;
      }
      String[] numbers = line.split("\\s+");
      double[] vector = new double[numbers.length];
      for(int i= 0; i < numbers.length; i++) {
        vector[i] = Double.parseDouble(numbers[i]);
      }
      vectors.add(vector);
    }
    in.close();
    this.numVectors = vectors.size();
    this.vecLen = numVectors == 0 ? 0 : vectors.get(0).length;
    this.data = vectors.toArray(new double[numVectors][]);
  }

  public KMVectorData(int numVectors, int vecLen, double[][] data) {
    this.numVectors = numVectors;
    this.vecLen = vecLen;
    this.data = data;
  }

  public int getNumVectors() {
    return numVectors;
  }

  public int getVecLen() {
    return vecLen;
  }

  public double[][] getData() {
    return data;
  }
}
