package oracle.websocket.exceptions;

/**
 * Stand-in for the WebSocket client library, which can't be had here: a handshake callback
 * refuses what it got.
 */
public class InvalidDataException extends Exception {
}
