/*
 * Stand-in for the broker client's service (stubs/broker): one TCP connection to the stand-in
 * broker (cgl.narada.broker.BrokerServer). Subscriptions are exact topics; every event the broker
 * sends is handed to each consumer subscribed to its topic, on the connection's reader thread.
 */
package cgl.narada.service.client;

import cgl.narada.event.NBEvent;
import cgl.narada.matching.Profile;
import cgl.narada.service.ServiceException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ClientService {
  private final int entityId;
  private final Map<String, List<EventConsumer>> subscriptions =
    new HashMap<String, List<EventConsumer>>();
  private Socket socket;
  private DataOutputStream out;

  ClientService(int entityId) {
    this.entityId = entityId;
  }

  /** Connects to hostname:portnum; a second call on a connected service does nothing. */
  public synchronized void initializeBrokerCommunications(Properties props, String commType)
    throws ServiceException {
    if (socket != null) {
      return;
    }
    try {
      // commType is ignored: this stub always opens one plain blocking Socket, while the library
      // picks its transport by that name, such as niotcp.
      socket = new Socket(props.getProperty("hostname"),
                          Integer.parseInt(props.getProperty("portnum")));
      socket.setTcpNoDelay(true);
      out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
      final DataInputStream in =
        new DataInputStream(new BufferedInputStream(socket.getInputStream()));
      Thread reader = new Thread(new Runnable() {
          public void run() {
            receive(in);
          }
        }, "broker-client-" + entityId);
      reader.start();
      for (String topic : subscriptions.keySet()) {
        send('S', topic, false, null);
      }
    } catch (IOException e) {
      socket = null;
      throw new ServiceException("Could not connect to the broker: " + e.getMessage());
    }
  }

  public EventProducer createEventProducer() throws ServiceException {
    return new EventProducer(this);
  }

  /**
   * profileType is ignored, so every profile matches one exact topic; the library can also build
   * profiles of other template types, such as regular expressions.
   */
  public Profile createProfile(int profileType, String topic) throws ServiceException {
    return new Profile(topic);
  }

  public EventConsumer createEventConsumer(NBEventListener listener) throws ServiceException {
    return new EventConsumer(this, listener);
  }

  public synchronized void closeBrokerConnection() throws ServiceException {
    if (socket != null) {
      try {
        out.flush();
        socket.close();
      } catch (IOException e) {
        throw new ServiceException(e.getMessage());
      }
    }
  }

  public void terminateServices() throws ServiceException {
    closeBrokerConnection();
  }

  synchronized void subscribe(EventConsumer consumer, String topic) throws ServiceException {
    List<EventConsumer> consumers = subscriptions.get(topic);
    if (consumers == null) {
      consumers = new ArrayList<EventConsumer>();
      subscriptions.put(topic, consumers);
      send('S', topic, false, null);
    }
    if (!consumers.contains(consumer)) {
      consumers.add(consumer);
    }
  }

  synchronized void unsubscribe(EventConsumer consumer, String topic) throws ServiceException {
    List<EventConsumer> consumers = subscriptions.get(topic);
    if (consumers != null && consumers.remove(consumer) && consumers.isEmpty()) {
      subscriptions.remove(topic);
      send('U', topic, false, null);
    }
  }

  synchronized void publish(String topic, byte[] payload, boolean suppressToSource)
    throws ServiceException {
    if (socket == null) {
      throw new ServiceException("Not connected to a broker");
    }
    send('P', topic, suppressToSource, payload);
  }

  private void send(char operation, String topic, boolean suppress, byte[] payload)
    throws ServiceException {
    if (socket == null) {
      return;
    }
    try {
      out.writeByte(operation);
      out.writeUTF(topic);
      if (operation == 'P') {
        out.writeBoolean(suppress);
        out.writeInt(payload.length);
        out.write(payload);
      }
      out.flush();
    } catch (IOException e) {
      throw new ServiceException("Broker connection failed: " + e.getMessage());
    }
  }

  private void receive(DataInputStream in) {
    try {
      while (true) {
        in.readByte();
        String topic = in.readUTF();
        byte[] payload = new byte[in.readInt()];
        in.readFully(payload);
        List<EventConsumer> consumers;
        synchronized (this) {
          List<EventConsumer> subscribed = subscriptions.get(topic);
          consumers = subscribed == null ? new ArrayList<EventConsumer>()
            : new ArrayList<EventConsumer>(subscribed);
        }
        for (EventConsumer consumer : consumers) {
          byte[] copy = consumers.size() == 1 ? payload : payload.clone();
          try {
            consumer.listener.onEvent(new NBEvent(topic, copy));
          } catch (RuntimeException e) {
            e.printStackTrace();
          }
        }
      }
    } catch (IOException e) {
      // The connection was closed.
    }
  }
}
