package ds.granules.bridge;

/** Receives each frame that an external program sends back. */
public interface JavaMessageHandler {
  void handleMessage(byte[] message);
}
