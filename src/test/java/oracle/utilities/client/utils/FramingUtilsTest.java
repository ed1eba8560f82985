/*
 * Checks FramingUtils on its own, with no server involved. It covers round trips across the
 * payload-length boundaries, reading frames laid end to end by offset, and validity checks on cut
 * or altered frames. GnlUtils' hex conversion is tested here too. The two-argument reader methods
 * take the array and the offset where a frame starts.
 */
package oracle.utilities.client.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class FramingUtilsTest {
  @Test
  void frameAndUnframeAtLengthBoundaries() {
    // These lengths sit on each side of the points where the WebSocket length field changes size.
    // Up to 125 fits the 7-bit field, 126 to 65535 needs the 16-bit extension, and 65536 needs the
    // 64-bit one.
    for (int length : new int[] { 0, 125, 126, 65535, 65536 }) {
      byte[] payload = new byte[length];
      Arrays.fill(payload, (byte) 0xa5);
      // With mask 1 the frame is marked as masked, and getUnmaskedResponse must still return the
      // plain 0xa5 bytes.
      for (int mask = 0; mask <= 1; mask++) {
        byte[] frame = FramingUtils.frameMessage(payload, FramingUtils.BINARY_DATA, mask, 1);
        String at = length + " bytes, mask " + mask;
        // getFrameLength counts the header and the payload, so for a single built frame it equals
        // the whole array.
        assertEquals(frame.length, FramingUtils.getFrameLength(frame), at);
        assertEquals(length, FramingUtils.getPayloadLength(frame), at);
        assertEquals(mask, FramingUtils.getMask(frame), at);
        assertEquals(1, FramingUtils.getFin(frame), at);
        assertEquals(FramingUtils.BINARY_DATA, FramingUtils.getOpCode(frame), at);
        assertArrayEquals(payload, FramingUtils.getUnmaskedResponse(frame), at);
      }
    }
  }

  @Test
  void framesBackToBack() throws Exception {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    stream.write(FramingUtils.frameMessage("first".getBytes(), FramingUtils.UTF_8_DATA));
    // A zero-length PING between two data frames makes the reader step over a frame that is only a
    // header.
    stream.write(FramingUtils.frameMessage(new byte[0], FramingUtils.PING));
    // 300 bytes needs the 16-bit length field, so this header is longer than the first two.
    stream.write(FramingUtils.frameMessage(new byte[300], FramingUtils.BINARY_DATA));
    byte[] frames = stream.toByteArray();

    int fromIdx = 0;
    assertEquals("first", new String(FramingUtils.getUnmaskedResponse(frames, fromIdx)));
    fromIdx += FramingUtils.getFrameLength(frames, fromIdx);
    assertEquals(FramingUtils.PING, FramingUtils.getOpCode(frames, fromIdx));
    assertEquals(0, FramingUtils.getMask(frames, fromIdx));
    fromIdx += FramingUtils.getFrameLength(frames, fromIdx);
    assertEquals(FramingUtils.BINARY_DATA, FramingUtils.getOpCode(frames, fromIdx));
    assertArrayEquals(new byte[300], FramingUtils.getUnmaskedResponse(frames, fromIdx));
    // Stepping by getFrameLength from each frame's start reaches the next one, and this shows the
    // three lengths add up exactly to the stream's size.
    assertEquals(frames.length, fromIdx + FramingUtils.getFrameLength(frames, fromIdx));
  }

  @Test
  void frameValidity() throws Exception {
    byte[] frame = FramingUtils.frameMessage("complete".getBytes(), FramingUtils.UTF_8_DATA);
    assertTrue(FramingUtils.isFrameValid(frame));

    // A frame one byte short is rejected with an exception rather than a false result, and the
    // message prefix tells the two failure cases apart.
    Exception incomplete = assertThrows(Exception.class, () -> FramingUtils.isFrameValid(Arrays.copyOf(frame, frame.length - 1)));
    assertTrue(incomplete.getMessage().startsWith("Incomplete frame"));

    // Setting 0x40 in the first byte turns on one of the reserved header bits in an otherwise
    // complete frame.
    frame[0] |= 0x40;
    Exception reserved = assertThrows(Exception.class, () -> FramingUtils.isFrameValid(frame));
    assertTrue(reserved.getMessage().startsWith("Reserved bits"));
  }

  @Test
  void base16() {
    byte[] bytes = { 0, 10, (byte) 0x80, (byte) 0xff };
    assertEquals("000a80ff", GnlUtils.base16encode(bytes));
    // Decoding accepts either letter case, while encoding always gives lowercase.
    assertArrayEquals(bytes, GnlUtils.base16decode("000A80ff"));
    // Three digits can't make whole bytes, so decoding throws.
    assertThrows(RuntimeException.class, () -> GnlUtils.base16decode("0a8"));
  }
}
