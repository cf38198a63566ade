/*
 * Carries one deployer–Resource exchange as a Java-serialized object: its kind, job, reply topic
 * and text, plus instance identifiers and serialized operations that callers fill through the
 * lists the getters return.
 */
package ds.granules.operation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What deployers and Resources tell each other over the broker: discovery, deployment, start,
 * kill and completion of the operations of a job.
 */
public class JobMessage implements Serializable {
  /**
   * Resources receive DISCOVER here; DEPLOY, START and KILL go to a Resource's deployment stream,
   * while RESOURCE, DEPLOYED and COMPLETE reach the deployer on its reply topic.
   */
  public static final String DISCOVERY_TOPIC = "Framework/Discovery";
  public static final String DISCOVER = "DISCOVER";
  public static final String RESOURCE = "RESOURCE";
  public static final String DEPLOY = "DEPLOY";
  public static final String DEPLOYED = "DEPLOYED";
  public static final String START = "START";
  public static final String KILL = "KILL";
  public static final String COMPLETE = "COMPLETE";

  private final String kind;
  private final String jobIdentifier;
  /** The deployer's topic, where Resources answer. */
  private final String replyTopic;
  /** A Resource's deployment stream, or a completed operation's instance identifier. */
  private final String text;
  /**
   * DEPLOY: one identifier per operation, in the same order as operations; DEPLOYED: the
   * acknowledged ones; START: every instance deployed for the job.
   */
  private final List<String> instances = new ArrayList<String>();
  /**
   * Each entry is one operation turned into bytes by serialize.
   */
  private final List<byte[]> operations = new ArrayList<byte[]>();

  public JobMessage(String kind, String jobIdentifier, String replyTopic, String text) {
    this.kind = kind;
    this.jobIdentifier = jobIdentifier;
    this.replyTopic = replyTopic;
    this.text = text;
  }

  public String getKind() {
    return kind;
  }

  public String getJobIdentifier() {
    return jobIdentifier;
  }

  public String getReplyTopic() {
    return replyTopic;
  }

  public String getText() {
    return text;
  }

  public List<String> getInstances() {
    return instances;
  }

  public List<byte[]> getOperations() {
    return operations;
  }

  /**
   * Serializes the whole message, both lists included.
   */
  public byte[] toBytes() {
    return serialize(this);
  }

  static byte[] serialize(Object object) {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(bytes);
      out.writeObject(object);
      out.close();
      return bytes.toByteArray();
    } catch (IOException e) {
      // The IOException becomes an unchecked IllegalArgumentException with the cause attached;
      // deploy turns it into a MarshallingException.
      throw new IllegalArgumentException("Cannot serialize " + object.getClass().getName(), e);
    }
  }

  /**
   * Returns a plain Object; callers cast it to the expected class.
   */
  public static Object deserialize(byte[] bytes) throws IOException, ClassNotFoundException {
    return new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
  }
}
