package ds.granules.util;

import java.security.NoSuchAlgorithmException;

public class MD5Checksum {
  /** The lower-case, zero-padded 32-character hex MD5 of the bytes. */
  public static String getMD5Checksum(byte[] bytes) throws NoSuchAlgorithmException {
    Checksum md5 = new Checksum("MD5");
    return md5.hashToHexString(md5.hash(bytes));
  }
}
