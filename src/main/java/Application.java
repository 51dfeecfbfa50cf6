/*
 * Runs a small socket testbed chosen by command-line arguments. It is either a reply server that
 * answers each message with an acknowledgement after a configured delay, or a client that sends
 * one PING or distance-vector UPDATE message to a local port and reports the reply and elapsed
 * seconds. The constructor parses the arguments into ApplicationSettings, and run then dispatches
 * on the parsed action. Every message is one writeUTF frame, a two-byte length followed by
 * modified UTF-8, so the peer must frame with readUTF and writeUTF too.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Set;

public class Application {

  private ApplicationSettings settings = new ApplicationSettings();
  /**
   * Result of parsing; false makes run stop before any socket is opened.
   */
  private boolean isValid;

  public static void main(String[] args) {
    Application app = new Application(args);
    app.run();
  }

  public Application(String[] args) {
    isValid = settings.parse(args);
  }

  public void run() {
    if (!isValid) {
      System.out.format("Cannot start testbed: one or more arguments are invalid%n");
      return;
    }
    
    // The action defaults to reply when no -action argument was given.
    switch (settings.getAction()) {
    case "reply":
      runReplyServer();
      break;
    case "senddvs":
      sendDVsToClient();
      break;
    case "sendping":
      sendPingToClient();
      break;
    default:
      System.out.format("Cannot start testbed: unknown action '%s'%n", settings.getAction());
    }
  }

  /**
   * Allows one second to connect to the loopback address; afterwards any read that waits more than
   * ten seconds throws SocketTimeoutException.
   */
  public Socket connectToClient() throws IOException {
    Socket client = new Socket();
    SocketAddress address = new InetSocketAddress("127.0.0.1", settings.getPort());
    client.setSoTimeout(10000);
    client.connect(address, 1000);
    return client;
  }

  private void sendPingToClient() {
    Socket client;
    // Timing starts before connecting, so the reported duration includes connection time as well
    // as the server's delay.
    long startTime = System.currentTimeMillis();

    try {
      System.out.format("Connecting to 127.0.0.1:%d...", settings.getPort());
      client = connectToClient();
      System.out.format("done%n");
    } catch (IOException e) {
      e.printStackTrace();
      return;
    }

    String msg;

    // The outer finally closes the socket on every path, including the early returns from the
    // inner catch blocks.
    try {
      try {
        String msgToClient = "PING\n";

        System.out.format("Sending ping...");
        DataOutputStream out = new DataOutputStream(client.getOutputStream());
        out.writeUTF(msgToClient);
        System.out.format("done%n");
      } catch (IOException e) {
        e.printStackTrace();
        return;
      }
      
      try {
        System.out.format("Waiting for reply...");
        DataInputStream in = new DataInputStream(client.getInputStream());
        msg = in.readUTF();
        System.out.format("done%n");
      } catch (IOException e) {
        e.printStackTrace();
        return;
      }
    } finally {
      try {
        client.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    long endTime = System.currentTimeMillis();
    // Integer division truncates, so a reply after 2999 ms is reported as 2 sec.
    int duration = (int) ((endTime - startTime) / 1000);

    System.out.format("Response '%s' received after %d sec%n", formatMessage(msg), duration);
  }

  private String formatMessage(String msg) {
    // Escapes newlines so the trailing newline of each message prints as a visible \n and the
    // report stays on one line.
    return msg.replace("\n", "\\n");
  }
  
  private void sendDVsToClient() {
    Socket client;
    long startTime = System.currentTimeMillis();

    try {
      System.out.format("Connecting to 127.0.0.1:%d...", settings.getPort());
      client = connectToClient();
      System.out.format("done%n");
    } catch (IOException e) {
      e.printStackTrace();
      return;
    }

    String msg = null;
    
    try {
      try {
        Set<String> dvs = settings.getDistanceVectors();
        // With name Relay1 and entries Relay2=3 and Relay3=5 this gives
        // UPDATE:Relay1:Relay2=3,Relay3=5:2 plus a newline. The entries come from a HashSet, so
        // their order is unspecified. An empty set gives UPDATE:Relay1::0.
        String dvMsg = "UPDATE:" + settings.getName() + ":" + String.join(",", dvs) + ":" + Integer.toString(dvs.size()) + "\n";

        System.out.format("DV update is '%s'%n", formatMessage(dvMsg));
        
        System.out.format("Sending DV update...");
        DataOutputStream out = new DataOutputStream(client.getOutputStream());
        out.writeUTF(dvMsg);
        System.out.format("done%n");
      } catch (IOException e) {
        e.printStackTrace();
        return;
      }
      
      try {
        System.out.format("Waiting for reply...");
        DataInputStream in = new DataInputStream(client.getInputStream());
        msg = in.readUTF();
        System.out.format("done%n");
      } catch (IOException e) {
        e.printStackTrace();
        return;
      }
    } finally {
      try {
        client.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    long endTime = System.currentTimeMillis();
    int duration = (int) ((endTime - startTime) / 1000);

    System.out.format("Response '%s' received after %d sec%n", formatMessage(msg), duration);    
  }

  private void runReplyServer() {
    try {
      // Listens at the configured port and loops until an IOException outside the per-connection
      // handler ends it.
      ServerSocket server = new ServerSocket(settings.getPort());

      System.out.format("Reply server started at %s%n", server.getLocalPort());
      
      while (true) {
        // Connections are handled one at a time, so the sleep below also delays accepting the next
        // client.
        Socket socket = server.accept();
        try {
          DataInputStream in = new DataInputStream(socket.getInputStream());
          String msg = in.readUTF();
          System.out.format("* Message received was '%s'%n", formatMessage(msg));

          DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        
          try {
            // A delay near or above ten seconds can trip the client's ten-second read timeout.
            Thread.sleep(settings.getDelay() * 1000);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        
          String msgToSend = "ACK\n";
          out.writeUTF(msgToSend);

          socket.close();
          // The peer address is still reported after close because the socket had been connected.
          System.out.format("* Sent acknowledgement to %s%n", socket.getRemoteSocketAddress());
        } catch (IOException e) {
          e.printStackTrace();
          socket.close();
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
