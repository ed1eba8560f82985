/*
 * Tests HTTPRequest's proxy handling in two ways. One sends a POST through a Jetty server on a
 * loopback port that acts as the proxy. The other checks how getProxyToSet picks a proxy from the
 * JVM's proxy system properties. Those properties are global to the JVM, so the @AfterEach clears
 * every one the tests set, and none of them carries into the next test.
 */
package oracle.utilities.client.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.URL;

import oracle.generic.ws.client.ClientFacade;
import oracle.generic.ws.client.RecordingListener;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

class HTTPRequestTest {
  static final String[] PROXY_PROPERTIES = { "http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort", "http.nonProxyHosts", "http.proxyUser", "http.proxyPassword" };

  @AfterEach
  void clearProxyProperties() {
    for (String property : PROXY_PROPERTIES) {
      System.clearProperty(property);
    }
  }

  @Test
  void postThroughEnforcedProxy() throws Exception {
    // One connector on a free port and an empty second list give a plain HTTP server, which is
    // used here as the proxy.
    Server proxy = StandInServer.start(new int[] { 0 }, new int[0], false);
    try {
      byte[] content = { 1, 2, 3, (byte) 0x80 };
      InetSocketAddress proxyAddress = new InetSocketAddress("127.0.0.1", RecordingListener.port(proxy, 0));
      // The .invalid top-level domain is reserved and never resolves, so the echoed content can
      // only have arrived through the proxy address passed last.
      HTTPRequest.HTTPResponse response = HTTPRequest.httpRequest("http://unresolved.invalid/echo", HTTPRequest.HTTPMethod.POST, content, null, null, proxyAddress);
      assertArrayEquals(content, response.getContent());
      // ClientFacade's handshake takes the same way, then finds no common transport
      assertFalse(new ClientFacade("ws://unresolved.invalid/echo", new String[] { "ServerSentEvents" }, new RecordingListener(), proxyAddress).init());
    } finally {
      proxy.stop();
    }
  }

  @Test
  void proxyFromJvmProperties() throws Exception {
    // With no proxy properties set, no proxy is chosen.
    assertNull(HTTPRequest.getProxyToSet("http://server.example/"));

    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", "3128");
    // A ws URL takes the http properties, including the port from http.proxyPort.
    assertEquals(new InetSocketAddress("127.0.0.1", 3128), HTTPRequest.getProxyToSet("ws://server.example:8080/path"));
    // A secured URL takes the https properties alone
    assertNull(HTTPRequest.getProxyToSet("https://server.example/"));

    System.setProperty("https.proxyHost", "127.0.0.2");
    // https.proxyPort is not set, so the port falls back to 80.
    assertEquals(new InetSocketAddress("127.0.0.2", 80), HTTPRequest.getProxyToSet("wss://server.example/"));

    // Entries are split on the | character, * works as a wildcard, and matching ignores case, as
    // box.LOCAL against *.local shows. The list applies to http and https alike.
    System.setProperty("http.nonProxyHosts", "other|*.local|server.example");
    assertNull(HTTPRequest.getProxyToSet("http://server.example/"));
    assertNull(HTTPRequest.getProxyToSet("https://server.example/"));
    assertNull(HTTPRequest.getProxyToSet("http://box.LOCAL/"));
    assertEquals(new InetSocketAddress("127.0.0.1", 3128), HTTPRequest.getProxyToSet("http://elsewhere.example/"));
    // An entry matches the whole host name
    assertEquals(new InetSocketAddress("127.0.0.1", 3128), HTTPRequest.getProxyToSet("http://myserver.example2/"));

    System.setProperty("http.proxyUser", "user");
    System.setProperty("http.proxyPassword", "secret");
    // requestPasswordAuthentication asks the JVM-wide default Authenticator, so the answers below
    // show that this call installed one. It gives the proxy credentials only for a PROXY request.
    HTTPRequest.getProxyToSet("http://elsewhere.example/");
    PasswordAuthentication credentials = Authenticator.requestPasswordAuthentication("127.0.0.1", null, 3128, "http", "proxy", "basic", null, Authenticator.RequestorType.PROXY);
    assertEquals("user", credentials.getUserName());
    assertEquals("secret", new String(credentials.getPassword()));
    // Not to a server that asks
    assertNull(Authenticator.requestPasswordAuthentication("server.example", null, 80, "http", "site", "basic", new URL("http://server.example/"), Authenticator.RequestorType.SERVER));
  }
}
