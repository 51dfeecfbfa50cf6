/*
 * JUnit tests that run Application and check only what it prints to standard output. Each test
 * swaps System.out for an in-memory buffer and restores it afterwards. The reply-server tests
 * start one Application on a daemon thread, wait for its startup line, then make a second call as
 * the client. The argument tests call run directly and need no server.
 */
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class ApplicationTest {

  private final PrintStream originalOut = System.out;
  private final ByteArrayOutputStream output = new ByteArrayOutputStream();

  @BeforeEach
  public void captureOutput() {
    System.setOut(new PrintStream(output, true));
  }

  @AfterEach
  public void restoreOutput() {
    System.setOut(originalOut);
  }

  private void waitFor(String text) throws InterruptedException {
    // Polls every 20 ms for up to 5 seconds, and the failing message includes everything printed
    // so far.
    long deadline = System.currentTimeMillis() + 5000;
    while (!output.toString().contains(text)) {
      assertTrue(System.currentTimeMillis() < deadline, "never printed: " + text + "\n" + output);
      Thread.sleep(20);
    }
  }

  private void assertPrinted(String text) {
    assertTrue(output.toString().contains(text), output.toString());
  }

  private int startReplyServer(String option) throws Exception {
    int port;
    // Binding port 0 makes the OS pick a free port, and the socket is closed so Application can
    // bind that port itself.
    try (ServerSocket probe = new ServerSocket(0)) {
      port = probe.getLocalPort();
    }
    String[] args = {"-port=" + port, option};
    Thread server = new Thread(() -> Application.main(args));
    // A daemon thread does not keep the JVM alive once the tests finish.
    server.setDaemon(true);
    server.start();
    waitFor("Reply server started at " + port);
    return port;
  }

  @Test
  public void pingIsAnsweredAfterTheServersDelay() throws Exception {
    int port = startReplyServer("-delay=1");
    new Socket("127.0.0.1", port).close();

    Application.main(new String[] {"-port=" + port, "-action=sendping"});

    assertPrinted("* Message received was 'PING\\n'");
    assertPrinted("Response 'ACK\\n' received after 1 sec");
    waitFor("* Sent acknowledgement to /127.0.0.1:");
  }

  @Test
  public void dvUpdateCarriesNameVectorsAndCount() throws Exception {
    int port = startReplyServer("-action=reply");

    Application.main(new String[] {"-port=" + port, "-action=senddvs", "-name=R", "-dv=A,1", "-dv=B,3"});

    String printed = output.toString();
    // (?s) lets the dot span newlines, and the alternation accepts either order of the two
    // vectors. The quadruple backslash matches a literal backslash followed by n.
    assertTrue(printed.matches("(?s).*\\* Message received was 'UPDATE:R:(A=1,B=3|B=3,A=1):2\\\\n'.*"), printed);
    assertPrinted("Response 'ACK\\n' received");
  }

  @Test
  public void invalidArgumentsAreRefused() {
    String invalid = "Cannot start testbed: one or more arguments are invalid";

    new Application(new String[] {"-action=sendping"}).run();
    assertPrinted("Port is missing");
    assertPrinted(invalid);

    // Clearing the buffer means the next assertions see only the next run's output.
    output.reset();
    new Application(new String[] {"-port=5000", "-verbose"}).run();
    assertPrinted("Found unknown argument: -verbose");
    assertPrinted(invalid);

    output.reset();
    new Application(new String[] {"-port=5000", "-action=flood"}).run();
    assertPrinted("Cannot start testbed: unknown action 'flood'");
  }
}
