package oracle.websocket.exceptions;

/**
 * Stand-in for the WebSocket client library, which can't be had here: a send while the
 * connection is not open.
 */
public class WebSocketNotConnectedException extends RuntimeException {
  public WebSocketNotConnectedException(Throwable cause) {
    super(cause);
  }
}
