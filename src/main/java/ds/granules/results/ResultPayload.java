/*
 * Stateless singleton codec for the scalar payloads operations put in Results, where each getX
 * reads back what the matching getBytes wrote.
 */
package ds.granules.results;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Encodes int and long big-endian and String as UTF-8, and decodes them back. Serializable, as
 * operations keep it in a field.
 */
public class ResultPayload implements Serializable {
  private static final ResultPayload instance = new ResultPayload();

  public static ResultPayload getInstance() {
    return instance;
  }

  public byte[] getBytes(int value) {
    // Big-endian, ByteBuffer's default order, so 1 becomes the four bytes 00 00 00 01.
    return ByteBuffer.allocate(4).putInt(value).array();
  }

  public byte[] getBytes(long value) {
    return ByteBuffer.allocate(8).putLong(value).array();
  }

  public byte[] getBytes(String value) {
    return value.getBytes(StandardCharsets.UTF_8);
  }

  public int getInt(byte[] bytes) throws IOException {
    // Reads only the first four bytes; an array shorter than four throws EOFException.
    return new DataInputStream(new ByteArrayInputStream(bytes)).readInt();
  }

  public long getLong(byte[] bytes) throws IOException {
    // Reads the first eight bytes in the same big-endian order getBytes(long) writes; fewer than
    // eight throw EOFException.
    return new DataInputStream(new ByteArrayInputStream(bytes)).readLong();
  }

  public String getString(byte[] bytes) {
    return new String(bytes, StandardCharsets.UTF_8);
  }
}
