package ds.granules.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** A message digest by algorithm name, for example "SHA1". */
public class Checksum {
  private final MessageDigest digest;

  public Checksum(String algorithm) throws NoSuchAlgorithmException {
    digest = MessageDigest.getInstance(algorithm);
  }

  public synchronized byte[] hash(byte[] bytes) {
    return digest.digest(bytes);
  }

  /** Lower-case hex of a digest, two digits a byte. */
  public String hashToHexString(byte[] hash) {
    StringBuilder hex = new StringBuilder();
    for (byte b : hash) {
      hex.append(String.format("%02x", b));
    }
    return hex.toString();
  }
}
