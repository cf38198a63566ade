/* Stand-in for the broker client's subscription profile (stubs/broker): one exact topic. */
package cgl.narada.matching;

public class Profile {
  private final String topic;

  public Profile(String topic) {
    this.topic = topic;
  }

  public String getTopic() {
    return topic;
  }
}
