package oracle.websocket.client.base;

import java.net.URI;
import java.nio.ByteBuffer;

import javax.net.SocketFactory;

import oracle.websocket.WebSocketInterface;
import oracle.websocket.exceptions.InvalidDataException;
import oracle.websocket.exceptions.WebSocketNotConnectedException;
import oracle.websocket.impl.OracleDraft;
import oracle.websocket.utils.framing.FrameDataInterface;
import oracle.websocket.utils.handshake.ClientHandShakeInterface;
import oracle.websocket.utils.handshake.ServerHandShakeBuilderInterface;
import oracle.websocket.utils.handshake.ServerHandShakeInterface;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.framing.Framedata;
import org.java_websocket.framing.PongFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshake;

/**
 * Stand-in for the WebSocket client library, which can't be had here. It hands the protocol work
 * on to Java-WebSocket, and calls back the subclass from the live connection.
 */
public abstract class WebSocketClient implements WebSocketInterface {

  /**
   * The caller's way to make the connection's socket, e.g. an SSL socket trusting its own
   * certificates for wss://.
   */
  public interface WebSocketClientFactoryInterface {
    public SocketFactory getSocketFactory();
  }

  private final org.java_websocket.client.WebSocketClient client;

  public WebSocketClient(URI uri) {
    client = new org.java_websocket.client.WebSocketClient(uri) {
      @Override
      public void onOpen(ServerHandshake handshake) {
        WebSocketClient.this.onOpen(handshake::getFieldValue);
      }

      @Override
      public void onMessage(String message) {
        WebSocketClient.this.onMessage(message);
      }

      @Override
      public void onMessage(ByteBuffer bytes) {
        WebSocketClient.this.onMessage(bytes);
      }

      @Override
      public void onClose(int code, String reason, boolean remote) {
        WebSocketClient.this.onClose(code, reason, remote);
      }

      @Override
      public void onError(Exception ex) {
        WebSocketClient.this.onError(ex);
      }

      @Override
      public void onWebsocketPing(WebSocket conn, Framedata f) {
        onWebSocketPing(WebSocketClient.this, f::getPayloadData);
      }

      @Override
      public void onWebsocketPong(WebSocket conn, Framedata f) {
        onWebSocketPong(WebSocketClient.this, f::getPayloadData);
      }

      @Override
      public void onWebsocketHandshakeSentAsClient(WebSocket conn, ClientHandshake request) throws org.java_websocket.exceptions.InvalidDataException {
        try {
          onWebSocketHandShakeSentAsClient(WebSocketClient.this, request::getFieldValue);
        } catch (InvalidDataException e) {
          throw new org.java_websocket.exceptions.InvalidDataException(CloseFrame.PROTOCOL_ERROR, e);
        }
      }

      @Override
      public void onWebsocketHandshakeReceivedAsClient(WebSocket conn, ClientHandshake request, ServerHandshake response) throws org.java_websocket.exceptions.InvalidDataException {
        try {
          onWebsocketHandShakeReceivedAsClient(WebSocketClient.this, request::getFieldValue, response::getFieldValue);
        } catch (InvalidDataException e) {
          throw new org.java_websocket.exceptions.InvalidDataException(CloseFrame.PROTOCOL_ERROR, e);
        }
      }
    };
    // Pings go out only from startPing
    client.setConnectionLostTimeout(0);
  }

  public abstract void onOpen(ServerHandShakeInterface serverHandshake);

  public abstract void onMessage(String message);

  public abstract void onMessage(ByteBuffer byteBuffer);

  public abstract void onClose(int code, String reason, boolean remote);

  public abstract void onError(Exception exception);

  public void onWebSocketPong(WebSocketInterface webSocket, FrameDataInterface framedata) {
  }

  /**
   * Answers the ping with a pong carrying the same payload.
   */
  public void onWebSocketPing(WebSocketInterface webSocket, FrameDataInterface framedata) {
    PongFrame pong = new PongFrame();
    pong.setPayload(framedata.getPayloadData());
    client.sendFrame(pong);
  }

  public void onWebSocketHandShakeSentAsClient(WebSocketInterface webSocket, ClientHandShakeInterface clientHandshake) throws InvalidDataException {
  }

  public void onWebsocketHandShakeReceivedAsClient(WebSocketInterface webSocket, ClientHandShakeInterface clientHandshake, ServerHandShakeInterface serverHandshake) throws InvalidDataException {
  }

  /**
   * Only a server answers an upgrade request; a client is never asked, and has nothing to build.
   */
  public ServerHandShakeBuilderInterface onWebSocketHandShakeReceivedAsServer(WebSocketInterface webSocket, OracleDraft draft, ClientHandShakeInterface clientHandshake) throws InvalidDataException {
    return null;
  }

  public void setWebSocketFactory(WebSocketClientFactoryInterface wscfi) {
    client.setSocketFactory(wscfi.getSocketFactory());
  }

  public void connect() {
    client.connect();
  }

  /**
   * @return false when the server can't be reached or refuses the upgrade
   */
  public boolean connectBlocking() throws InterruptedException {
    return client.connectBlocking();
  }

  public void send(String text) {
    whileConnected(() -> client.send(text));
  }

  public void send(byte[] data) {
    whileConnected(() -> client.send(data));
  }

  public void ping() {
    whileConnected(client::sendPing);
  }

  /**
   * Runs the send, which throws WebSocketNotConnectedException while the connection is not open.
   */
  private static void whileConnected(Runnable send) {
    try {
      send.run();
    } catch (org.java_websocket.exceptions.WebsocketNotConnectedException e) {
      throw new WebSocketNotConnectedException(e);
    }
  }

  /**
   * Pings every ws.ping.interval ms (30000 by default) while the connection is open.
   */
  public void startPing() {
    final long interval = Long.parseLong(System.getProperty("ws.ping.interval", "30000"));
    Thread pinger = new Thread("WebSocketPing") {
      public void run() {
        try {
          while (client.isOpen()) {
            Thread.sleep(interval);
            if (client.isOpen()) {
              client.sendPing();
            }
          }
        } catch (InterruptedException | org.java_websocket.exceptions.WebsocketNotConnectedException ended) {
          // The connection closed in the meantime
        }
      }
    };
    pinger.setDaemon(true);
    pinger.start();
  }

  public void close() {
    client.close();
  }
}
