/*
 * Runs each sample's main class as a separate java process, using this JVM's java binary and
 * classpath, against Jetty servers started once for the class, and checks what it prints. run
 * writes the child's merged stdout and stderr to a temp file and fails the test if the child has
 * not ended within 60 s. One server also binds the fixed ports 1234 and 8181. The other is started
 * with true, and against it the generic client reports long polling.
 */
package samples;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import oracle.generic.ws.client.ClientFacade;
import oracle.generic.ws.client.RecordingListener;
import oracle.generic.ws.client.ServerListenerAdapter;
import oracle.utilities.client.utils.muliplexing.ClientMultiplexer;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/**
 * Each sample in its own JVM, as its users start it, against the stand-in server.
 */
class SamplesTest {
  static Server server;
  static Server refusing;

  @BeforeAll
  static void start() throws Exception {
    // 1234 and 8181 are fixed ports, so start fails if another process already holds either one.
    server = StandInServer.start(new int[] { 0, 1234 }, new int[] { 8181 }, false);
    refusing = StandInServer.start(new int[] { 0 }, new int[0], true);
  }

  @AfterAll
  static void stop() throws Exception {
    server.stop();
    refusing.stop();
  }

  static String run(String mainClass, String... properties) throws Exception {
    // Taking java from java.home runs the same JDK, and the current classpath gives the child the
    // samples and their libraries. The -D properties go before the main class so the JVM reads
    // them as system properties, not program arguments.
    List<String> command = new ArrayList<String>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path")));
    command.addAll(Arrays.asList(properties));
    command.add(mainClass);
    File output = File.createTempFile("sample", ".out");
    output.deleteOnExit();
    // Writing to a file instead of a pipe means the child can't block on a full pipe buffer while
    // the test waits in waitFor.
    Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
    assertTrue(process.waitFor(60, TimeUnit.SECONDS), mainClass + " did not end");
    return new String(Files.readAllBytes(output.toPath()));
  }

  static void assertThreeReplies(String output) {
    for (int i = 1; i <= 3; i++) {
      // (?s) lets .* cross line breaks, so each reply may appear anywhere in the output. For i = 2
      // a line such as "Received from server after 0.12 s :Some stuff (mess #2, try #1)" matches.
      assertTrue(output.matches("(?s).*Received from server after [0-9.]+ s :Some stuff \\(mess #" + i + ", try #1\\).*"), output);
    }
  }

  static String uri(Server server, String path) {
    // Only connector 0, the free port, goes into URIs. The sample reads server.uri as a system
    // property.
    return "-Dserver.uri=ws://localhost:" + RecordingListener.port(server, 0) + path;
  }

  @Test
  void genericClientOverWebSocket() throws Exception {
    String output = run("samples.generic.GenericClient", uri(server, "/"));
    assertTrue(output.contains("Using WebSocket"), output);
    assertThreeReplies(output);
  }

  @Test
  void genericClientFallsBackToLongPolling() throws Exception {
    // Against the server started with true, the sample reports XMLHttpRequest and still gets all
    // three replies.
    String output = run("samples.generic.GenericClient", uri(refusing, "/"));
    assertTrue(output.contains("Using XMLHttpRequest"), output);
    assertThreeReplies(output);
  }

  @Test
  void multiplexClientOverEachTransport() throws Exception {
    for (Server each : new Server[] { server, refusing }) {
      assertThreeReplies(run("samples.generic.MultiplexClient", uri(each, "/mux-board/muxed-chat")));
    }
  }

  @Test
  void multiplexClientShowsEncodedBytesInHex() throws Exception {
    // A second WebSocket client, whose listener ignores everything, registers on CHANNEL_JAVA. The
    // server relays each of its messages to every connection registered there, which the hex check
    // below expects to include the sample.
    ClientFacade other = new ClientFacade("ws://localhost:" + RecordingListener.port(server, 0) + "/mux-board/muxed-chat", new String[] { "WebSocket" }, new ServerListenerAdapter() {});
    assertTrue(other.init());
    new ClientMultiplexer(other).createChannel("CHANNEL_JAVA").register();
    // Sent every millisecond while MultiplexClient runs, so that one lands while it waits
    Thread sending = new Thread(() -> {
      try {
        while (true) {
          // This is a raw muxmessage with type encoded, so the sample has to Base64-decode the
          // payload and print its bytes in hex, as the final assertion expects.
          other.send("{\"muxmessage\":{\"id\":\"CHANNEL_JAVA\",\"message\":\"AAECf4D/\",\"type\":\"encoded\"}}");
          Thread.sleep(1);
        }
      } catch (InterruptedException stop) {
      }
    });
    sending.start();
    String output;
    try {
      output = run("samples.generic.MultiplexClient", uri(server, "/mux-board/muxed-chat"));
    } finally {
      // interrupt ends the sleep with InterruptedException, which stops the loop. join waits for
      // that before bye, so no send runs on a closed facade.
      sending.interrupt();
      sending.join();
      other.bye();
    }
    assertTrue(output.contains("Binary Data: 00 01 02 7f 80 ff"), output);
  }

  @Test
  void simplestClient() throws Exception {
    assertTrue(run("samples.stupid.SimplestClient").contains("[1] [2] [3] [80] [81]"));
  }

  @Test
  void simplestSecuredClient() throws Exception {
    String page = "Circle demo page, served by the stand-in server.";
    // The trust store path is relative to the child's working directory, and ProcessBuilder leaves
    // that the same as this JVM's.
    assertTrue(run("samples.stupid.SimplestSecuredClient", "-Djavax.net.ssl.trustStore=stubs/src/main/resources/standin-keystore.p12", "-Djavax.net.ssl.trustStorePassword=standin").contains(page));
    // Its self-signed certificate is taken from the trust store alone
    String untrusted = run("samples.stupid.SimplestSecuredClient");
    assertTrue(untrusted.contains("SSLHandshakeException") && !untrusted.contains(page), untrusted);
  }
}
