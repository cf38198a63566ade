package ds.granules.bridge;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * A message to or from an external program. Its bytes: int type, int input length, the input,
 * int description length, the description in UTF-8 (length 0 when none is set).
 */
public class JavaByteMessage {
  private final int type;
  private byte[] input = new byte[0];
  private String description;

  public JavaByteMessage(int type) {
    this.type = type;
  }

  /** Parses the bytes that toByteArray makes. */
  public JavaByteMessage(byte[] bytes) {
    ByteBuffer buffer = ByteBuffer.wrap(bytes);
    type = buffer.getInt();
    input = new byte[buffer.getInt()];
    buffer.get(input);
    byte[] text = new byte[buffer.getInt()];
    buffer.get(text);
    description = text.length == 0 ? null : new String(text, StandardCharsets.UTF_8);
  }

  public void setInput(byte[] input) {
    this.input = input;
  }

  public byte[] getInput() {
    return input;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getDescription() {
    return description;
  }

  public byte[] toByteArray() {
    byte[] text = description == null ? new byte[0]
      : description.getBytes(StandardCharsets.UTF_8);
    return ByteBuffer.allocate(12 + input.length + text.length).putInt(type)
      .putInt(input.length).put(input).putInt(text.length).put(text).array();
  }
}
