/*
 * Connects a Java client to a server over one of two transports, WebSocket or long polling, and
 * hides which one is in use behind one set of send, ping and close calls. init first posts a
 * hand-shake request to get a client ID and the server's transport list. It then walks the
 * caller's favorites in order and calls setupConnection for each one the server also offers, until
 * one succeeds. setupConnection rebuilds the URL with the matching scheme, creates the connection
 * object and stores it in the shared connection field, which later methods test by type to route
 * each call. Transport events are forwarded to the ServerListenerInterface while holding a lock on
 * that listener.
 */
package oracle.generic.ws.client;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.specific.client.LongPollConnection;
import oracle.utilities.client.utils.GnlUtils;
import oracle.utilities.client.utils.HTTPRequest;
import oracle.websocket.WebSocketInterface;
import oracle.websocket.client.base.WebSocketClient;
import oracle.websocket.exceptions.InvalidDataException;
import oracle.websocket.impl.OracleDraft;
import oracle.websocket.utils.framing.FrameDataInterface;
import oracle.websocket.utils.handshake.ClientHandShakeInterface;
import oracle.websocket.utils.handshake.ServerHandShakeBuilderInterface;
import oracle.websocket.utils.handshake.ServerHandShakeInterface;

/**
 * Based on the WebSocket client library
 * A WebSocket client must "connect" to a WebSocket server. Interaction between client and server is mainly managed by using the WebSocket object.
 * ... or on long polling (XMLHttpRequest)
 */
@SuppressWarnings("oracle.jdeveloper.java.unused-field")
public final class ClientFacade {
  /**
   * Only the exact string "true" turns on the console traces; any other value, including "TRUE",
   * leaves them off.
   */
  private boolean verbose = "true".equals(System.getProperty("ws.client.verbose", "false"));

  // Note: the Websocket ping mustn't be confused with the LongPollConnection ping.
  public final static long PING_INTERVAL = Long.parseLong(System.getProperty("ws.ping.interval", "30000")); // in ms.

  private String serverURL;
  private String[] clientFavoriteTransports;
  private ServerListenerInterface sli;
  /**
   * Passed on to the long-poll connection only; the WebSocket path does not use it.
   */
  private boolean base16encode = false;
  /**
   * Null means a direct connection; it is used for the initial hand-shake request.
   */
  private InetSocketAddress proxyAddress = null;

  /**
   * Set by init from the hand-shake response and handed to the long-poll connection.
   */
  private String clientID; // The current client ID (returned by the server)
  private String transport; // The transport mechanism (typically WebSocket or XMLHttpRequest)

  public String getTransport() {
    return transport;
  }

  /**
   * Stays null until setupConnection creates a client; while it is null, send, ping and bye only
   * print a message and the WebSocket-only methods throw.
   */
  private Object connection = null; // instance of WebSocketClient or LongPollConnection

  /**
   * The type() strings are compared with the transport names the server returns, so they must
   * match those names exactly.
   */
  public enum ConnectionType {
    WS("WebSocket"), LONG_POLL("XMLHttpRequest");

    private final String type;

    private ConnectionType(String s) {
      type = s;
    }

    public String type() {
      return type;
    }
  }

  /**
   * Custom constructor (Java client side)
   *
   * @param url
   * @param favoriteTransports
   * @param sli
   */
  public ClientFacade(String url, String[] favoriteTransports, ServerListenerInterface sli) {
    this(url, favoriteTransports, sli, false);
  }

  /**
   * Custom constructor (JavaScript client side)
   *
   * @param url
   * @param favoriteTransports
   * @param sli
   * @param base16encode
   */
  public ClientFacade(String url, String[] favoriteTransports, ServerListenerInterface sli, boolean base16encode) {
    this(url, favoriteTransports, sli, base16encode, null);
  }

  /**
   * Custom constructor (Java client side)
   *
   * @param url
   * @param favoriteTransports
   * @param sli
   * @param proxyAddress
   */
  public ClientFacade(String url, String[] favoriteTransports, ServerListenerInterface sli, InetSocketAddress proxyAddress) {
    this(url, favoriteTransports, sli, false, proxyAddress);
  }

  /**
   * Custom constructor (Java client side)
   *
   * @param url
   * @param favoriteTransports
   * @param sli
   * @param base16encode
   * @param proxyAddress
   */
  public ClientFacade(String url, String[] favoriteTransports, ServerListenerInterface sli, boolean base16encode, InetSocketAddress proxyAddress) {
    // Only stores the settings; no network activity happens until init is called.
    this.serverURL = url;
    this.clientFavoriteTransports = favoriteTransports;
    this.sli = sli;
    this.base16encode = base16encode;
    this.proxyAddress = proxyAddress;
  }

  public boolean init() throws Exception {
    // Same as init with no factory, so the WebSocket client keeps its default factory.
    return init(null);
  }

  /**
   * Returns true only when a transport was connected, and false when no favorite matches a server
   * transport or every matching one failed to connect. Hand-shake errors are reported through
   * onError and then rethrown.
   */
  public boolean init(WebSocketClient.WebSocketClientFactoryInterface wscfi) throws Exception {
    boolean ret = false;
    boolean go;
    HTTPRequest.HTTPResponse hr = null;
    try {
      Map<String, String> headers = new HashMap<String, String>();
      headers.put(HTTPRequest.WS_ATTEMPT, HTTPRequest.HAND_SHAKE);
      // A POST with the WS_ATTEMPT header; the response carries the client ID and the supported
      // transports used below.
      hr = HTTPRequest.httpRequest(this.serverURL, HTTPRequest.HTTPMethod.POST, null, headers, null, this.proxyAddress);
      this.clientID = HTTPRequest.getClientID(hr);
      if ("true".equals(System.getProperty("http.request.verbose", "false"))) {
        System.out.println("First Hand-Shake successful, clientID=" + this.clientID + ", avaliable transports are [" + GnlUtils.strArrayToString(HTTPRequest.getSupportedTransports(hr)) + "]");
      }
    } catch (Exception e) {
      this.sli.onError(e.toString());
      throw e;
    }

    // Look for a common transport, falling back to the next favorite if the connection fails
    go = false;
    // Example: with favorites [WebSocket, XMLHttpRequest] and a server offering both, WebSocket is
    // tried first; if connectBlocking returns false, ret stays false and XMLHttpRequest is tried
    // next. A RuntimeException from setupConnection leaves init at once.
    for (String t : this.clientFavoriteTransports) {
      for (String transport : HTTPRequest.getSupportedTransports(hr)) {
        if (transport.equals(t)) {
          go = true;
          this.transport = transport;
          this.sli.setStatus("... Trying " + this.transport);
          if (this.transport == null || this.transport.trim().length() == 0) {
            this.sli.onError("No transport.");
          } else {
            ret = this.setupConnection(wscfi);
          }
          // Only the first server entry equal to this favorite is tried.
          break;
        }
      }
      if (go && ret) {
        break;
      }
    }

    if (ret) {
      this.sli.setStatus("Using " + this.transport);
      if (this.verbose) {
        System.out.println("init completed");
        System.out.println("- You are client [" + this.clientID + "]");
        System.out.println("- using transport [" + this.transport + "]");
      }
    }
    return ret;
  }

  public ServerListenerInterface getServerListener() {
    return this.sli;
  }

  /**
   * Send a text message
   *
   * @param msg
   */
  public synchronized void send(String msg) {
    // Text and binary sends share the facade's lock, so one send finishes handing off its payload
    // before another starts.
    if (this.connection instanceof WebSocketClient) {
      ((WebSocketClient)this.connection).send(msg);
    } else if (this.connection instanceof LongPollConnection) {
      ((LongPollConnection)this.connection).send(msg);
    } else {
      System.out.println("Unmanaged transport...");
    }
  }

  /**
   * Send a byte array (ByteBuffer)
   *
   * @param bb
   */
  public synchronized void send(byte[] bb) {
    // Long polling takes the payload type explicitly, here BINARY.
    if (this.connection instanceof WebSocketClient) {
      ((WebSocketClient)this.connection).send(bb);
    } else if (this.connection instanceof LongPollConnection) {
      ((LongPollConnection)this.connection).send(bb, LongPollConnection.PayloadType.BINARY);
    } else {
      System.out.println("Unmanaged transport...");
    }
  }

  /**
   * Sends a ping over the current transport
   */
  public void ping() {
    // On long polling a ping is an empty payload of type PING.
    if (this.connection instanceof WebSocketClient) {
      ((WebSocketClient)this.connection).ping();
    } else if (this.connection instanceof LongPollConnection) {
      ((LongPollConnection)this.connection).send(new byte[0], LongPollConnection.PayloadType.PING);
    } else {
      System.out.println("Unmanaged transport...");
    }
  }

  /**
   * Only for WebSocket transport
   *
   * @param wscfi
   */
  public void setWebSocketFactory(WebSocketClient.WebSocketClientFactoryInterface wscfi) {
    // With assertions enabled, a non-WebSocket connection fails with AssertionError before the
    // RuntimeException below is reached.
    assert (this.connection instanceof WebSocketClient);
    if (this.connection instanceof WebSocketClient) {
      ((WebSocketClient)this.connection).setWebSocketFactory(wscfi);
    } else {
      throw new RuntimeException("This method is only suitable for the WebSocket transport");
    }
  }

  /**
   * Only for WebSocket transport
   */
  public void connect() {
    assert (this.connection instanceof WebSocketClient);
    if (this.connection instanceof WebSocketClient) {
      ((WebSocketClient)this.connection).connect();
    } else {
      throw new RuntimeException("This method is only suitable for the WebSocket transport");
    }
  }

  /**
   * Only for WebSocket transport
   */
  public boolean connectBlocking() throws InterruptedException {
    assert (this.connection instanceof WebSocketClient);
    if (this.connection instanceof WebSocketClient) {
      return ((WebSocketClient)this.connection).connectBlocking();
    } else {
      throw new RuntimeException("This method is only suitable for the WebSocket transport");
    }
  }

  /**
   * WebSocket connections are closed and long-poll ones are sent bye; with no connection only a
   * message is printed.
   */
  public void bye() {
    if (this.connection instanceof WebSocketClient) {
      ((WebSocketClient)this.connection).close();
    } else if (this.connection instanceof LongPollConnection) {
      ((LongPollConnection)this.connection).bye();
    } else {
      System.out.println("Unmanaged connection...");
    }
  }

  private boolean setupConnection() {
    return setupConnection(null);
  }

  /**
   * Returns true when the chosen transport is up: for WebSocket this is the result of
   * connectBlocking, and for long polling it is true once started. Exceptions while building or
   * connecting the WebSocket are printed and give false. A URL the pattern does not match, or a
   * transport other than the two in ConnectionType, throws RuntimeException.
   */
  private boolean setupConnection(WebSocketClient.WebSocketClientFactoryInterface wscfi) {
    boolean inialized = false;
    if (this.verbose) {
      System.out.println("setupConnection");
    }
    String scheme = null;
    String secured = null; // "s" for a secured scheme, empty otherwise
    String machineName = null;
    String port = null;
    String path = null;
    Pattern pattern = Pattern.compile("(http|ws)(.?):[/]{2}([^/|^:]*):?(\\d*)/?(.*)");
    Matcher matcher = pattern.matcher(this.serverURL);
    if (matcher.find()) {
      scheme = matcher.group(1);
      secured = matcher.group(2);
      machineName = matcher.group(3);
      port = matcher.group(4);
      path = matcher.group(5);
    }
    // Null only when the pattern found no match, because group 3 always takes part in a match.
    if (machineName == null) {
      throw new RuntimeException("Machine name not found...");
    }

    if (this.transport.equals(ConnectionType.WS.type())) {
      String wsURL = "ws" + secured + "://" + machineName + ":" + (port == null ? "80" : port) + "/" + path;

      if (this.verbose) {
        System.out.println("Reaching [" + wsURL + "]");
      }

      try {
        // An anonymous subclass relays each WebSocket event to the listener, and each call holds
        // the listener's lock, so these callbacks and the long-poll onConnect reach it one at a
        // time.
        WebSocketClient wsClient = new WebSocketClient(new URI(wsURL)) {

          @Override
          public void onOpen(ServerHandShakeInterface serverHandshake) {
            if (verbose) {
              System.out.println("WebSocket - onConnect");
            }
            synchronized (sli) {
              sli.onConnect();
            }
          }

          @Override
          public void onMessage(String message) {
            synchronized (sli) {
              sli.onMessage(message);
            }
          }

          @Override
          public void onMessage(ByteBuffer byteBuffer) {
            synchronized (sli) {
              // A read-only buffer gives no access to its backing array, copy the content instead
              ByteBuffer readOnly = byteBuffer.asReadOnlyBuffer();
              // The read-only view has its own position, so reading from it leaves the original
              // buffer's position unchanged; only the bytes between position and limit are copied.
              byte[] bytes = new byte[readOnly.remaining()];
              readOnly.get(bytes);
              sli.onMessage(bytes);
            }
          }

          @Override
          public void onClose(int code, String reason, boolean remote) {
            synchronized (sli) {
              sli.onClose();
            }
          }

          @Override
          public void onError(Exception exception) {
            synchronized (sli) {
              sli.onError(exception.toString());
            }
          }

          @Override
          public void onWebSocketPong(WebSocketInterface webSocket, FrameDataInterface framedata) {
            synchronized (sli) {
              sli.onPong("- pong -");
            }
          }

          @Override
          public void onWebSocketPing(WebSocketInterface webSocket, FrameDataInterface framedata) {
            synchronized (sli) {
              sli.onPing("- ping -");
            }
            // Called after the listener so the base class still gets its own handling of the ping.
            super.onWebSocketPing(webSocket, framedata);
          }

          @Override
          public void onWebSocketHandShakeSentAsClient(WebSocketInterface webSocket, ClientHandShakeInterface clientHandshake) throws InvalidDataException {
            synchronized (sli) {
              sli.onHandShakeSentAsClient();
            }
          }

          @Override
          public ServerHandShakeBuilderInterface onWebSocketHandShakeReceivedAsServer(WebSocketInterface webSocket, OracleDraft draft, ClientHandShakeInterface clientHandshake) throws InvalidDataException {
            synchronized (sli) {
              sli.onHandShakeReceivedAsServer();
            }
            // Customize the handshake here
            return super.onWebSocketHandShakeReceivedAsServer(webSocket, draft, clientHandshake);
          }

          @Override
          public void onWebsocketHandShakeReceivedAsClient(WebSocketInterface webSocket, ClientHandShakeInterface clientHandshake, ServerHandShakeInterface serverHandshake) throws InvalidDataException {
            synchronized (sli) {
              sli.onHandShakeReceivedAsClient();
            }
          }

        };
        if (this.verbose) {
          System.out.println("- WS Client created");
        }
        // Set before connecting so the factory applies to this connection.
        if (wscfi != null) {
          wsClient.setWebSocketFactory(wscfi);
        }
        // Blocks until the connect attempt ends.
        inialized = wsClient.connectBlocking();

        // WebSocket pings start only once connected, and when the property is exactly "true",
        // which is the default.
        if (inialized && "true".equals(System.getProperty("enable.ws.ping", "true"))) {
          wsClient.startPing();
        }

        // Stored even when connectBlocking returned false; init then moves on to the next
        // favorite, whose setupConnection replaces it.
        this.connection = wsClient;
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    } else if (this.transport.equals(ConnectionType.LONG_POLL.type())) {
      // Same host, port and path as the WebSocket URL, but with an http or https scheme.
      String lpURL = "http" + secured + "://" + machineName + ":" + (port == null ? "80" : port) + "/" + path;
      if (this.verbose) {
        System.out.println("Reaching [" + lpURL + "]");
      }
      LongPollConnection lpc = new LongPollConnection(lpURL, this.transport, this.clientID, this.sli, this.base16encode);

      // Stored before start, so send and ping route to it as soon as it runs.
      this.connection = lpc;
      // Long-poll pings are turned off only when the property is exactly "false", while WebSocket
      // pings need exactly "true"; a value such as "TRUE" disables only the WebSocket ones.
      if ("false".equals(System.getProperty("enable.ws.ping", "true"))) {
        lpc.enablePing(false);
      }
      lpc.start();

      // Long polling counts as connected as soon as it is started, so onConnect is fired here
      // without waiting for a server reply.
      inialized = true;

      if (this.verbose) {
        System.out.println("LongPoll Client created");
      }
      synchronized (this.sli) {
        this.sli.onConnect();
      }
    } else {
      throw new RuntimeException("Unsupported transport [" + this.transport + "]");
    }

    return inialized;
  }
}
