package oracle.websocket;

/**
 * Stand-in for the WebSocket client library, which can't be had here: the connection that a
 * ping or pong callback comes from. WebSocketClient is the only one.
 */
public interface WebSocketInterface {
}
