/*
 * Collects ClientFacade callbacks as prefixed strings in a blocking queue, so a test thread can
 * wait for events that the client's own threads produce. next takes events in order until one
 * matches, and the skipped events are gone for good. The static helpers return a Jetty connector's
 * bound port and a port that nothing listens on.
 */
package oracle.generic.ws.client;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import oracle.utilities.client.utils.GnlUtils;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * Records what a ClientFacade reports, as "text:...", "binary:<hex>", "pong", "close", "error:...".
 */
public class RecordingListener extends ServerListenerAdapter {
  /**
   * It is public so a test can also poll it directly, for example to check that nothing arrives
   * within a set time.
   */
  public final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

  public void onMessage(String mess) {
    events.add("text:" + mess);
  }

  public void onMessage(byte[] byteArray) {
    // Hex keeps binary payloads comparable as text: the bytes 0, 1, 0x80 and 0xff become
    // binary:000180ff.
    events.add("binary:" + GnlUtils.base16encode(byteArray));
  }

  public void onPong(String data) {
    events.add("pong");
  }

  public void onClose() {
    events.add("close");
  }

  public void onError(String error) {
    events.add("error:" + error);
  }

  /**
   * Waits for the first event that starts with prefix, skipping the others.
   */
  public String next(String prefix) throws InterruptedException {
    // Each poll waits up to 10 s afresh, so the total wait can run longer while other events keep
    // arriving. A null from poll ends the loop.
    for (String event = events.poll(10, TimeUnit.SECONDS); event != null; event = events.poll(10, TimeUnit.SECONDS)) {
      if (event.startsWith(prefix)) {
        return event;
      }
    }
    // fail always throws, and its generic return type lets the call stand as the String result.
    return fail("No " + prefix + " event");
  }

  public static int port(Server server, int connector) {
    return ((ServerConnector) server.getConnectors()[connector]).getLocalPort();
  }

  /**
   * A port that nothing listens on.
   */
  public static int freePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }
}
