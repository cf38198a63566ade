/*
 * Stand-in for the broker client's event (stubs/broker replaces the publish/subscribe broker and
 * its client library). An event carries its topic and its payload bytes unchanged.
 */
package cgl.narada.event;

public class NBEvent {
  private final String contentSynopsis;
  private final byte[] contentPayload;
  private final EventProperties eventProperties = new EventProperties();

  public NBEvent(String contentSynopsis, byte[] contentPayload) {
    this.contentSynopsis = contentSynopsis;
    this.contentPayload = contentPayload;
  }

  public String getContentSynopsis() {
    return contentSynopsis;
  }

  public byte[] getContentPayload() {
    return contentPayload;
  }

  public EventProperties getEventProperties() {
    return eventProperties;
  }
}
