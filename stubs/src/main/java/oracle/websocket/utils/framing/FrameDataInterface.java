package oracle.websocket.utils.framing;

import java.nio.ByteBuffer;

/**
 * Stand-in for the WebSocket client library, which can't be had here: a control frame handed to
 * the ping and pong callbacks.
 */
public interface FrameDataInterface {
  public ByteBuffer getPayloadData();
}
