/*
 * Runs a ClientFacade against one Jetty server that is started once for the class and serves the
 * ws URL on connector 0 and the https URL on connector 1. Each test makes its own
 * RecordingListener and facade, then drives init, send, ping or bye, and waits on the listener's
 * queue for the matching event. connect asserts that init succeeded and settled on the single
 * transport offered. Tests that open a long-polling connection end it through byeAndClose, so the
 * close has arrived before the next transport starts.
 */
package oracle.generic.ws.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

class ClientFacadeTest {
  static Server server;
  static String url;
  static String secureUrl;

  @BeforeAll
  static void start() throws Exception {
    // Port 0 in both lists lets each connector take a free port, and the ports actually bound are
    // read back below from the connectors at index 0 and 1.
    server = StandInServer.start(new int[] { 0 }, new int[] { 0 }, false);
    url = "ws://localhost:" + RecordingListener.port(server, 0) + "/echo";
    secureUrl = "https://localhost:" + RecordingListener.port(server, 1) + "/echo";
  }

  @AfterAll
  static void stop() throws Exception {
    server.stop();
  }

  /**
   * Only one transport is offered, so init has to return true and getTransport has to name exactly
   * that one.
   */
  static ClientFacade connect(String url, String transport, RecordingListener rec, boolean base16) throws Exception {
    ClientFacade facade = new ClientFacade(url, new String[] { transport }, rec, base16);
    assertTrue(facade.init());
    assertEquals(transport, facade.getTransport());
    return facade;
  }

  /**
   * Over long polling the CLOSE comes back on the poll that is in flight when bye is called, and
   * the poller posts its next one just after a reply.
   */
  static void byeAndClose(ClientFacade facade, RecordingListener rec) throws Exception {
    // The pause gives the poller time to have its next poll in flight, so the CLOSE that answers
    // bye has a poll to come back on.
    Thread.sleep(300);
    facade.bye();
    rec.next("close");
  }

  /**
   * The tests run on a default charset other than UTF-8 (see pom.xml), where text is still sent
   * and read as UTF-8.
   */
  @Test
  void textAndBinaryEchoedThenByeClosesOverEachTransport() throws Exception {
    for (String transport : new String[] { "WebSocket", "XMLHttpRequest" }) {
      RecordingListener rec = new RecordingListener();
      ClientFacade facade = connect(url, transport, rec, false);
      // The default charset is not UTF-8, so the umlauts and the euro sign come back intact only
      // if both directions encode as UTF-8.
      facade.send("Grüße, 10 €");
      assertEquals("text:Grüße, 10 €", rec.next("text:"), transport);
      // 0x80 and 0xff are negative as Java bytes, and the hex form 000180ff shows they came back
      // with their value and order unchanged.
      facade.send(new byte[] { 0, 1, (byte) 0x80, (byte) 0xff });
      assertEquals("binary:000180ff", rec.next("binary:"), transport);
      byeAndClose(facade, rec);
    }
  }

  @Test
  void longPollingWithBase16Encoding() throws Exception {
    RecordingListener rec = new RecordingListener();
    ClientFacade facade = connect(url, "XMLHttpRequest", rec, true);
    facade.send("Hello, base16");
    assertEquals("text:Hello, base16", rec.next("text:"));
    // With base16 on, the bytes 10 and 0xfe travel as hex text and must come back as 0afe, the
    // lowercase form base16encode gives.
    facade.send(new byte[] { 10, (byte) 0xfe });
    assertEquals("binary:0afe", rec.next("binary:"));
    byeAndClose(facade, rec);
  }

  @Test
  void pingOverWebSocketReachesOnPong() throws Exception {
    RecordingListener rec = new RecordingListener();
    ClientFacade facade = connect(url, "WebSocket", rec, false);
    facade.ping();
    rec.next("pong");
    facade.bye();
  }

  @Test
  void handshakeFailureIsReportedAndRethrown() throws Exception {
    RecordingListener rec = new RecordingListener();
    // This three-argument constructor leaves base16 off. Nothing listens on freePort, so the
    // connection is refused, and init both rethrows the ConnectException and reports it to the
    // listener.
    ClientFacade facade = new ClientFacade("ws://localhost:" + RecordingListener.freePort() + "/", new String[] { "WebSocket" }, rec);
    assertThrows(java.net.ConnectException.class, facade::init);
    assertTrue(rec.next("error:").contains("ConnectException"));
  }

  @Test
  void urlWithoutPath() throws Exception {
    RecordingListener rec = new RecordingListener();
    ClientFacade facade = connect(url.replace("/echo", ""), "WebSocket", rec, false);
    facade.send("No path");
    assertEquals("text:No path", rec.next("text:"));
    facade.bye();
  }

  @Test
  void noCommonTransportGivesFalse() throws Exception {
    // The server offers no ServerSentEvents, so init returns false instead of throwing and leaves
    // no transport chosen.
    ClientFacade facade = new ClientFacade(url, new String[] { "ServerSentEvents" }, new RecordingListener());
    assertFalse(facade.init());
    assertEquals(null, facade.getTransport());
  }

  @Test
  void overHttpsAndWss() throws Exception {
    // The PKCS12 store holding the server's certificate is loaded from the test classpath. It
    // backs one SSLContext, which becomes the JVM-wide default for HttpsURLConnection and stays
    // set for the rest of this JVM. init also gets its socket factory through
    // ssl::getSocketFactory.
    KeyStore trusted = KeyStore.getInstance("PKCS12");
    trusted.load(StandInServer.class.getResourceAsStream("/standin-keystore.p12"), "standin".toCharArray());
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(trusted);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(null, tmf.getTrustManagers(), null);
    HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());

    for (String transport : new String[] { "WebSocket", "XMLHttpRequest" }) {
      RecordingListener rec = new RecordingListener();
      ClientFacade facade = new ClientFacade(secureUrl, new String[] { transport }, rec);
      assertTrue(facade.init(ssl::getSocketFactory), transport);
      assertEquals(transport, facade.getTransport());
      facade.send("Secured " + transport);
      assertEquals("text:Secured " + transport, rec.next("text:"));
      byeAndClose(facade, rec);
    }
  }
}
