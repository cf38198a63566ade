/*
 * Parses the layout Results.getBytes writes: a magic int, the UTF instance identifier, two flags,
 * the result type and a length-prefixed payload.
 */
package ds.granules.results;

import ds.granules.exception.MarshallingException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/** Reads back the Results that MapReduceBase.writeResults publishes. */
public class ResultsFactory {
  static final int MAGIC = 0x47524553;
  private static final ResultsFactory instance = new ResultsFactory();

  public static ResultsFactory getInstance() {
    return instance;
  }

  public Results getResults(byte[] marshalled) throws IOException, MarshallingException {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(marshalled));
    // Arrays shorter than four bytes or with a wrong first int are rejected before any field is
    // read; a truncated remainder still throws EOFException.
    if (marshalled.length < 4 || in.readInt() != MAGIC) {
      throw new MarshallingException("The bytes are not marshalled Results");
    }
    // Arguments are evaluated left to right, so the booleans are read as complete result, then
    // processing complete, the order getBytes wrote them.
    Results results = new Results(in.readUTF(), in.readBoolean(), in.readBoolean());
    results.setResultType(in.readInt());
    // The length prefix sizes the payload; readFully throws EOFException if fewer bytes remain.
    byte[] payload = new byte[in.readInt()];
    in.readFully(payload);
    results.setResultPayload(payload);
    return results;
  }
}
