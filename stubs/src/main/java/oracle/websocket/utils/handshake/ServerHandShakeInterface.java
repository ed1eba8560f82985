package oracle.websocket.utils.handshake;

/**
 * Stand-in for the WebSocket client library, which can't be had here: the server's answer to the
 * upgrade request.
 */
public interface ServerHandShakeInterface {
  public String getFieldValue(String name);
}
