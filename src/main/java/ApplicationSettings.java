/*
 * Holds the testbed configuration, starting from defaults, and overwrites it from arguments shaped
 * like -key=value, where one separator character after each key is skipped.
 */
import java.util.HashSet;
import java.util.Set;

public class ApplicationSettings {

  private String name = "Relay1";
  private int port = 0;
  private int delay = 0;
  private String action = "reply";
  private Set<String> dvList = new HashSet<>();

  public String getName() {
    return name;
  }
  
  public String getAction() {
    return action;
  }

  public int getPort() {
    return port;
  }

  public int getDelay() {
    return delay;
  }

  public Set<String> getDistanceVectors() {
    return dvList;
  }
  
  public boolean parse(String[] args) {
    boolean isValid = true;

    for (String arg : args) {
      if (arg.startsWith("-port")) {
        // substring(6) skips -port and one separator, so -port=5000 yields 5000.
        port = Integer.parseInt(arg.substring(6));
      } else if (arg.startsWith("-name")) {
        name = arg.substring(6);
      } else if (arg.startsWith("-dv")) {
        String value = arg.substring(4);
        // Commas become equals signs, so -dv=Relay2,3 stores Relay2=3; the set drops duplicate
        // entries.
        dvList.add(value.replace(',', '='));
      } else if (arg.startsWith("-delay")) {
        delay = Integer.parseInt(arg.substring(7));
      } else if (arg.startsWith("-action")) {
        action = arg.substring(8);
      } else {
        isValid = false;
        System.out.format("Found unknown argument: %s%n", arg);
      }
    }

    // Zero is the unset default, so a port argument is required.
    if (port == 0) {
      isValid = false;
      System.out.format("Port is missing%n");
    }

    return isValid;
  }
}
