/*
 * Drives LongPollConnection against a raw ServerSocket that the test answers by hand, so it
 * controls the bytes and timing of each HTTP reply. start builds a connection in base16 mode with
 * pinging off and starts it polling. Each test then reads what the connection reports through a
 * RecordingListener.
 */
package oracle.specific.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import oracle.generic.ws.client.RecordingListener;
import oracle.utilities.client.utils.FramingUtils;
import oracle.utilities.client.utils.GnlUtils;

import org.junit.jupiter.api.Test;

class LongPollConnectionTest {
  static LongPollConnection start(int port, RecordingListener rec) {
    // The final true selects base16 bodies, which is why the reply below is written as hex.
    LongPollConnection lpc = new LongPollConnection("http://127.0.0.1:" + port + "/", "XMLHttpRequest", "id", rec, true);
    lpc.enablePing(false);
    lpc.start();
    return lpc;
  }

  /**
   * The base16 reply to a poll reaches the client in two chunks, the first one of 3 characters.
   */
  @Test
  void base16ReplyInChunksOfOddLength() throws Exception {
    RecordingListener rec = new RecordingListener();
    LongPollConnection lpc;
    // Bound on loopback with a backlog of 1, because the test accepts exactly one connection, the
    // first poll.
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      lpc = start(server.getLocalPort(), rec);
      try (Socket socket = server.accept()) {
        BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
        // Reads request lines up to the blank line that ends the headers, and leaves any request
        // body unread.
        while (!request.readLine().isEmpty()) {
        }
        byte[] hex = GnlUtils.base16encode(FramingUtils.frameMessage("hello".getBytes(), FramingUtils.UTF_8_DATA)).getBytes(StandardCharsets.US_ASCII);
        OutputStream reply = socket.getOutputStream();
        reply.write(("HTTP/1.1 200 OK\r\nContent-Length: " + hex.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        // The 3 is odd, so the first chunk stops halfway through a byte's two hex digits. The
        // client has to hold the lone digit until the rest arrives. The flush and the 200 ms pause
        // let the two chunks come as separate reads.
        reply.write(hex, 0, 3);
        reply.flush();
        Thread.sleep(200);
        reply.write(hex, 3, hex.length - 3);
        reply.flush();
        assertEquals("text:hello", rec.next("text:"));
      }
    }
    lpc.bye();
  }

  @Test
  void refusedPollIsReported() throws Exception {
    RecordingListener rec = new RecordingListener();
    // The connection object is not kept because its poll never gets through. Only the reported
    // error matters.
    start(RecordingListener.freePort(), rec);
    assertTrue(rec.next("error:LongPoll:").contains("ConnectException"));
  }
}
