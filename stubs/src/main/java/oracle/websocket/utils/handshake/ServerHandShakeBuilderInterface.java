package oracle.websocket.utils.handshake;

/**
 * Stand-in for the WebSocket client library, which can't be had here: the answer a server side
 * would build to an upgrade request.
 */
public interface ServerHandShakeBuilderInterface {
}
