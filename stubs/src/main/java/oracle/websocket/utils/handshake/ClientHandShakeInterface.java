package oracle.websocket.utils.handshake;

/**
 * Stand-in for the WebSocket client library, which can't be had here: the upgrade request that
 * the client sent.
 */
public interface ClientHandShakeInterface {
  public String getFieldValue(String name);
}
