package ds.granules.samples.pythonColl;

import ds.granules.bridge.JavaByteMessage;
import ds.granules.bridge.JavaMessageHandler;
import ds.granules.bridge.StreamReader;
import ds.granules.bridge.StreamStringReader;
import ds.granules.bridge.StreamWriter;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

public class JavaPythonCommunication {
  Process process;
  String cProg;
  Runtime runtime;
  // Information regarding the streams that are setup immeidiately after the createprocess call
  StreamReader sr;
  StreamWriter sw;
  StreamStringReader se; // This is for Error messages
  int port; // The port upon which the comm. between python and Java will occur
  Socket incoming; // The connection to the script in the socket mode
  
    public JavaPythonCommunication(String program, JavaMessageHandler handler)throws IOException{
      cProg = program;
      runtime = Runtime.getRuntime();
      process = runtime.exec("nice -n +19 python "+ cProg);
      sr = new StreamReader(process.getInputStream(), handler);
      sw = new StreamWriter(process.getOutputStream());
      se = new StreamStringReader(process.getErrorStream());
    }

    public JavaPythonCommunication(String program, JavaMessageHandler handler, int socketPort)throws IOException{
      port = socketPort;
      cProg = program;
      runtime = Runtime.getRuntime();
      process = runtime.exec("python "+ cProg);
      // The script listens only once it has started: try again every 100 ms for up to 10 s while
      // it runs, and end it when no connection comes.
      for (int tries = 0; incoming == null; tries++) {
        try {
          incoming = new Socket("localhost", port);
        } catch (IOException e) {
          try {
            if (tries < 100 && !process.waitFor(100, TimeUnit.MILLISECONDS)) {
              continue;
            }
          } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
          }
          process.destroy();
          throw e;
        }
      }
      sr = new StreamReader(incoming.getInputStream(), handler);
      sw = new StreamWriter(incoming.getOutputStream());
      se = null;
    }

    public void setSocketPort(int newPort){
      port = newPort;
    }

    public void sendMessage(JavaByteMessage message){
      sw.sendMessage(message.toByteArray());
    }
}
