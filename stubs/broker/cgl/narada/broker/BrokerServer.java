/*
 * Stand-in for the publish/subscribe broker (stubs/broker): a small TCP server on 127.0.0.1 that
 * keeps exact-topic subscriptions per connection and hands every published event to each
 * subscribed connection, in publish order, leaving out the publisher when it asked for that.
 * Usage: java cgl.narada.broker.BrokerServer <port>
 */
package cgl.narada.broker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class BrokerServer {
  private final ServerSocket serverSocket;
  private final List<Connection> connections = new CopyOnWriteArrayList<Connection>();

  public BrokerServer(int port) throws IOException {
    serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    Thread acceptor = new Thread(new Runnable() {
        public void run() {
          accept();
        }
      }, "broker-accept");
    acceptor.start();
  }

  public int getPort() {
    return serverSocket.getLocalPort();
  }

  /** Closes the server socket and every client connection. */
  public void stop() throws IOException {
    serverSocket.close();
    for (Connection connection : connections) {
      connection.close();
    }
  }

  private void accept() {
    try {
      while (true) {
        Connection connection = new Connection(serverSocket.accept());
        connections.add(connection);
        connection.start();
      }
    } catch (IOException e) {
      // The server socket was closed.
    }
  }

  private void publish(Connection source, boolean suppress, String topic, byte[] payload) {
    for (Connection connection : connections) {
      if ((connection != source || !suppress) && connection.topics.contains(topic)) {
        connection.queue.add(new Object[] {topic, payload});
      }
    }
  }

  private class Connection {
    private final Socket socket;
    private final Set<String> topics = ConcurrentHashMap.newKeySet();
    private final LinkedBlockingQueue<Object[]> queue = new LinkedBlockingQueue<Object[]>();

    Connection(Socket socket) throws IOException {
      this.socket = socket;
      socket.setTcpNoDelay(true);
    }

    void start() {
      new Thread(new Runnable() {
          public void run() {
            read();
          }
        }, "broker-read").start();
      Thread writer = new Thread(new Runnable() {
          public void run() {
            write();
          }
        }, "broker-write");
      writer.setDaemon(true);
      writer.start();
    }

    void read() {
      try {
        DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        while (true) {
          byte operation = in.readByte();
          String topic = in.readUTF();
          if (operation == 'S') {
            topics.add(topic);
          } else if (operation == 'U') {
            topics.remove(topic);
          } else {
            boolean suppress = in.readBoolean();
            byte[] payload = new byte[in.readInt()];
            in.readFully(payload);
            publish(this, suppress, topic, payload);
          }
        }
      } catch (IOException e) {
        // The client went away.
      }
      close();
    }

    void write() {
      try {
        DataOutputStream out =
          new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        while (true) {
          Object[] event = queue.take();
          byte[] payload = (byte[]) event[1];
          out.writeByte('E');
          out.writeUTF((String) event[0]);
          out.writeInt(payload.length);
          out.write(payload);
          if (queue.isEmpty()) {
            out.flush();
          }
        }
      } catch (IOException e) {
        close();
      } catch (InterruptedException e) {
        close();
      }
    }

    void close() {
      connections.remove(this);
      try {
        socket.close();
      } catch (IOException e) {
        // Already closed.
      }
    }
  }

  public static void main(String[] args) throws IOException {
    if (args.length < 1) {
      System.out.println("Usage: cgl.narada.broker.BrokerServer <port>");
      System.exit(1);
    }
    BrokerServer server = new BrokerServer(Integer.parseInt(args[0]));
    System.out.println("Broker listening on 127.0.0.1:" + server.getPort());
  }
}
