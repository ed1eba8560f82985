package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.framing.Framedata;
import org.java_websocket.framing.PongFrame;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the server the client talks to, which can't be had here: a WebSocket server that
 * also offers the HTTP long polling fallback of the tyrus-* headers, with the mux-board service
 * at /mux-board/muxed-chat, an echo of any other message or plain POST, and a page at
 * /circle-demo/, over HTTP and HTTPS. Jetty does the HTTP and WebSocket work, Java-WebSocket's
 * Draft_6455 reads and builds the long polling frames.
 * <br>System properties: stub.ports (9876,8080,1234), stub.https.ports (8181, with a self-signed
 * certificate for localhost), stub.refuse.websocket (false: true turns every upgrade down and
 * offers XMLHttpRequest alone). It listens on 127.0.0.1 only.
 */
public class StandInServer extends WebSocketServlet {
  private static final String MUX_PATH = "/mux-board/muxed-chat";
  private static final long POLL_WAIT = 10000L; // ms a tyrus-wait-for-input is held with nothing to send

  /**
   * A connection that messages go back on, over WebSocket or long polling.
   */
  private interface Peer {
    void sendText(String text);

    void sendBinary(ByteBuffer data);
  }

  private final boolean refuseWebSocket;
  private final Map<String, LongPollPeer> longPolls = new ConcurrentHashMap<>();
  private final Map<String, Set<Peer>> channels = new ConcurrentHashMap<>();

  public StandInServer(boolean refuseWebSocket) {
    this.refuseWebSocket = refuseWebSocket;
  }

  public static void main(String[] args) throws Exception {
    Server server = start(ports("stub.ports", "9876,8080,1234"), ports("stub.https.ports", "8181"), Boolean.getBoolean("stub.refuse.websocket"));
    System.out.println("Stand-in server listening on " + Arrays.toString(server.getConnectors()));
    server.join();
  }

  private static int[] ports(String property, String dflt) {
    String value = System.getProperty(property, dflt).trim();
    return value.isEmpty() ? new int[0] : Arrays.stream(value.split(",")).mapToInt(Integer::parseInt).toArray();
  }

  /**
   * Starts on 127.0.0.1, with an HTTP connector on each of ports and an HTTPS one on each of
   * httpsPorts; port 0 takes a free one.
   */
  public static Server start(int[] ports, int[] httpsPorts, boolean refuseWebSocket) throws Exception {
    Server server = new Server();
    for (int port : ports) {
      addConnector(server, port, new HttpConnectionFactory());
    }
    if (httpsPorts.length > 0) {
      SslContextFactory.Server ssl = new SslContextFactory.Server();
      ssl.setKeyStoreResource(Resource.newClassPathResource("/standin-keystore.p12"));
      ssl.setKeyStorePassword("standin");
      for (int port : httpsPorts) {
        addConnector(server, port, new SslConnectionFactory(ssl, "http/1.1"), new HttpConnectionFactory());
      }
    }
    ServletContextHandler context = new ServletContextHandler();
    context.addServlet(new ServletHolder(new StandInServer(refuseWebSocket)), "/*");
    server.setHandler(context);
    server.start();
    return server;
  }

  private static void addConnector(Server server, int port, ConnectionFactory... factories) {
    ServerConnector connector = new ServerConnector(server, factories);
    connector.setHost("127.0.0.1");
    connector.setPort(port);
    server.addConnector(connector);
  }

  @Override
  public void configure(WebSocketServletFactory factory) {
    // No socket made, no upgrade
    factory.setCreator((req, resp) -> refuseWebSocket ? null : new WebSocketPeer(MUX_PATH.equals(req.getRequestPath())));
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    if (!"/circle-demo/".equals(req.getPathInfo())) {
      resp.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }
    try (InputStream page = StandInServer.class.getResourceAsStream("/circle-demo/index.html")) {
      resp.setContentType("text/html");
      reply(resp, page.readAllBytes());
    }
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    byte[] body = req.getInputStream().readAllBytes();
    String id = req.getHeader("tyrus-connection-id");
    String operation = req.getHeader("tyrus-client-operation");
    boolean hex = "yes".equals(req.getHeader("tyrus-encoding-required"));
    if ("Hand-Shake".equals(req.getHeader("tyrus-ws-attempt"))) {
      resp.setHeader("tyrus-connection-id", UUID.randomUUID().toString());
      resp.setHeader("tyrus-fallback-transports", refuseWebSocket ? "XMLHttpRequest" : "WebSocket,XMLHttpRequest");
      reply(resp, new byte[0]);
    } else if ("tyrus-send-message".equals(operation)) {
      byte[] frame = hex ? HexFormat.of().parseHex(new String(body, StandardCharsets.US_ASCII)) : body;
      reply(resp, hex, receive(id, MUX_PATH.equals(req.getPathInfo()), frame));
    } else if ("tyrus-wait-for-input".equals(operation)) {
      LongPollPeer peer = longPoll(id);
      byte[] frames = peer.waitForFrames();
      if (peer.closing) {
        longPolls.remove(id); // its CLOSE frame went out with this reply
      }
      reply(resp, hex, frames);
    } else {
      reply(resp, body);
    }
  }

  /**
   * Replies with the frames, base16-encoded when the request asked for it.
   */
  private static void reply(HttpServletResponse resp, boolean hex, byte[] frames) throws IOException {
    reply(resp, hex ? HexFormat.of().formatHex(frames).getBytes(StandardCharsets.US_ASCII) : frames);
  }

  private static void reply(HttpServletResponse resp, byte[] body) throws IOException {
    resp.setContentLength(body.length);
    resp.getOutputStream().write(body);
  }

  private LongPollPeer longPoll(String id) {
    return longPolls.computeIfAbsent(id, k -> new LongPollPeer());
  }

  /**
   * Takes the frame of a tyrus-send-message, and returns the reply's body: a PONG for a PING,
   * nothing otherwise.
   */
  private byte[] receive(String id, boolean mux, byte[] frame) throws IOException {
    LongPollPeer peer = longPoll(id);
    try {
      for (Framedata f : new Draft_6455().translateFrame(ByteBuffer.wrap(frame))) {
        switch (f.getOpcode()) {
          case TEXT:
            onText(peer, mux, StandardCharsets.UTF_8.decode(f.getPayloadData()).toString());
            break;
          case BINARY:
            peer.sendBinary(f.getPayloadData());
            break;
          case PING:
            return toBytes(new PongFrame());
          case CLOSING:
            leave(peer);
            peer.closing = true;
            peer.queue(new CloseFrame());
            break;
          default:
            break;
        }
      }
    } catch (InvalidDataException e) {
      throw new IOException(e);
    }
    return new byte[0];
  }

  /**
   * Echoes the text, or on the mux-board path, takes it as a mux-board request.
   */
  private void onText(Peer peer, boolean mux, String text) {
    if (!mux) {
      peer.sendText(text);
      return;
    }
    try {
      JSONObject request = new JSONObject(text);
      if (request.has("muxregister")) {
        channel(request, "muxregister").add(peer);
      } else if (request.has("muxunregister")) {
        channel(request, "muxunregister").remove(peer);
      } else if (request.has("muxmessage")) {
        String relayed = new JSONObject().put("appdata", new JSONObject().put("text", text)).toString();
        channel(request, "muxmessage").forEach(member -> member.sendText(relayed));
      }
    } catch (JSONException notMux) {
      // Not a mux-board request: dropped
    }
  }

  private Set<Peer> channel(JSONObject request, String key) {
    return channels.computeIfAbsent(request.getJSONObject(key).getString("id"), id -> ConcurrentHashMap.newKeySet());
  }

  private void leave(Peer peer) {
    channels.values().forEach(members -> members.remove(peer));
  }

  private static byte[] toBytes(Framedata frame) {
    ByteBuffer framed = new Draft_6455().createBinaryFrame(frame);
    return Arrays.copyOf(framed.array(), framed.limit());
  }

  private class WebSocketPeer extends WebSocketAdapter implements Peer {
    private final boolean mux;

    WebSocketPeer(boolean mux) {
      this.mux = mux;
    }

    @Override
    public void onWebSocketText(String message) {
      onText(this, mux, message);
    }

    @Override
    public void onWebSocketBinary(byte[] payload, int offset, int len) {
      sendBinary(ByteBuffer.wrap(Arrays.copyOfRange(payload, offset, offset + len)));
    }

    @Override
    public void onWebSocketClose(int statusCode, String reason) {
      leave(this);
      super.onWebSocketClose(statusCode, reason);
    }

    public void sendText(String text) {
      getRemote().sendString(text, null);
    }

    public void sendBinary(ByteBuffer data) {
      getRemote().sendBytes(data, null);
    }
  }

  /**
   * The frames queued for one long polling connection, until its next tyrus-wait-for-input.
   */
  private static class LongPollPeer implements Peer {
    private final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
    private volatile boolean closing = false; // forgotten after its next tyrus-wait-for-input

    void queue(Framedata frame) {
      frames.add(toBytes(frame));
    }

    public void sendText(String text) {
      new Draft_6455().createFrames(text, false).forEach(this::queue);
    }

    public void sendBinary(ByteBuffer data) {
      new Draft_6455().createFrames(data, false).forEach(this::queue);
    }

    byte[] waitForFrames() throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try {
        for (byte[] frame = frames.poll(POLL_WAIT, TimeUnit.MILLISECONDS); frame != null; frame = frames.poll()) {
          out.write(frame);
        }
      } catch (InterruptedException stopped) {
        // The server stops: answer with what there is
      }
      return out.toByteArray();
    }
  }
}
