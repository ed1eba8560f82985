package oracle.websocket.impl;

/**
 * Stand-in for the WebSocket client library, which can't be had here: the protocol draft named
 * by the server-side handshake callback, which a client is never asked to answer.
 */
public class OracleDraft {
}
