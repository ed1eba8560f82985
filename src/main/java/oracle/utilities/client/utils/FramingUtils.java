package oracle.utilities.client.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds and reads frames in the layout drawn below. Readers take fromIdx as the frame's first
 * byte and do no bounds checks, so short arrays throw ArrayIndexOutOfBoundsException.
 */
public class FramingUtils {
	// Handle framed messages
	public final static int PAYLOAD_CONTINUES_FROM_LAST = 0x00;
	public final static int UTF_8_DATA                  = 0x01;
	public final static int BINARY_DATA                 = 0x02;
	public final static int TERMINATES_CONNECTION       = 0x08;
	public final static int PING                        = 0x09;
	public final static int PONG                        = 0x0a;
	
	public static String formatHexa(int i, int len) {
	  // Masking keeps negative bytes to two digits: (byte)0xFE gives "fe" rather than "fffffffe",
	  // and 10 gives "0a".
	  String fmt = Integer.toHexString(i & 0x000000FF);
	  while (fmt.length() < len) {
	  	fmt = "0" + fmt;
	  }
	  return fmt;
	}
  // Frame validity
  public static boolean isFrameValid(byte[] data) throws Exception {
  	boolean valid = true;
  	String exceptionMessage = "";
  	try {
  		// All checks run and their messages are joined by newlines; any failure throws, so the
  		// method only ever returns true.
  		if (data.length < getFrameLength(data)) { 
  			valid = false; exceptionMessage = exceptionMessage + "Incomplete frame (expecting" + getFrameLength(data) + ", actual " + data.length + ")"; 
  		}
  		// 0x70 covers RSV1 to RSV3.
  		if ((data[0] & 0x70) != 0) { 
  			valid = false; exceptionMessage = exceptionMessage + (exceptionMessage.trim().length() > 0? "\n":"") + "Reserved bits (x000xxxx) should be zero ." + Integer.toBinaryString(data[0]); 
  		}
  		int opCode = getOpCode(data);
  		if ( (opCode != PAYLOAD_CONTINUES_FROM_LAST) &&
  				 (opCode != UTF_8_DATA) &&
  				 (opCode != BINARY_DATA) &&
  				 (opCode != TERMINATES_CONNECTION) &&
  				 (opCode != PING) &&
  				 (opCode != PONG)) { 
  			valid = false; 
  			exceptionMessage = exceptionMessage + (exceptionMessage.trim().length() > 0? "\n":"") + "Invalid operation code:" + opCode; 
  		}  		
  	} catch (Exception ex) {
  		valid = false;
  		throw ex;
  	}
		if (!valid) {
			throw new Exception(exceptionMessage);
		}
  	return valid;
  }
  
  // Bits manipulation
  /*
  	0                   1                   2                   3
	0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
	+-+-+-+-+-------+-+-------------+-------------------------------+
	|F|R|R|R| opcode|M| Payload len |    Extended payload length    |
	|I|S|S|S|  (4)  |A|     (7)     |             (16/64)           |
	|N|V|V|V|       |S|             |   (if payload len==126/127)   |
	| |1|2|3|       |K|             |                               |
	+-+-+-+-+-------+-+-------------+ - - - - - - - - - - - - - - - +
	|     Extended payload length continued, if payload len == 127  |
	+ - - - - - - - - - - - - - - - +-------------------------------+
	|                               |Masking-key, if MASK set to 1  |
	+-------------------------------+-------------------------------+
	| Masking-key (continued)       |          Payload Data         |
	+-------------------------------- - - - - - - - - - - - - - - - +
	:                     Payload Data continued ...                :
	+ - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - +
	|                     Payload Data continued ...                |
	+---------------------------------------------------------------+
	
	Frame:
	0 1 2 3 4 5 6 7 8 9
	-------------------   
	Byte 0
	FIN (1) : 0x80
	RSVx (3) : RSV1 0x40, RSV2 0x20, RSV3 0x10
	Opcode (4) : 0x0f  <- Left to right: 1 byte 
	
	Byte 1
	MASK (1) : 0x80 <- continuing left to right. What is to the right is length until payload data
	Payload length (7) : 0x7f

	Byte 2
	Extended length (16) : If payload length = 126, the following 2 bytes represent the length (unsigned, most signifiant first)
	                       If payload length = 127, the following 8 bytes represent the length (most significant first)
	                       
	Then: masking key (if MASK is set), then payload data.
 	*/

	public static int getFin(byte[] data) { return getFin(data, 0); }
	public static int getFin(byte[] data, int fromIdx) { return (data[fromIdx] & 0x80) >> 7; }
	public static int getOpCode(byte[] data) { return getOpCode(data, 0); }
	/**
	 * Low 4 bits of byte 0; FIN and RSV bits are dropped.
	 */
	public static int getOpCode(byte[] data, int fromIdx) { return data[fromIdx] & 0x0f; }
	public static int getMask(byte[] data) { return getMask(data, 0); }
	public static int getMask(byte[] data, int fromIdx) { return (data[fromIdx + 1] & 0x80) >> 7; }
	public static int getPayloadLength(byte[] data) { return getPayloadLength(data, 0); }
	public static int getPayloadLength(byte[] data, int fromIdx) { 
		// 0 to 125 is the length itself; 126 and 127 point to 2 or 8 extended bytes, e.g. 0x7E
		// 0x01 0x00 gives 256.
		int payloadLength = data[fromIdx + 1] & 0x7F;
		if (payloadLength == 126) {
			int part1 = data[fromIdx + 2] & 0x000000FF;
			int part2 = data[fromIdx + 3] & 0x000000FF;
			payloadLength = (part1 << 8) | (part2);
		} else if (payloadLength == 127) {
			int part1 = data[fromIdx + 2] & 0x000000FF;
			int part2 = data[fromIdx + 3] & 0x000000FF;
			int part3 = data[fromIdx + 4] & 0x000000FF;
			int part4 = data[fromIdx + 5] & 0x000000FF;
			int part5 = data[fromIdx + 6] & 0x000000FF;
			int part6 = data[fromIdx + 7] & 0x000000FF;
			int part7 = data[fromIdx + 8] & 0x000000FF;
			int part8 = data[fromIdx + 9] & 0x000000FF;
			String fullString = formatHexa(part1, 2) + formatHexa(part2, 2) + formatHexa(part3, 2) + formatHexa(part4, 2) +
			                    formatHexa(part5, 2) + formatHexa(part6, 2) + formatHexa(part7, 2) + formatHexa(part8, 2);
			System.out.println("0x" + fullString);
	  	// The 8 bytes are read as one hex number that must fit in an int, or parseInt throws
	  	// NumberFormatException.
	  	payloadLength = Integer.parseInt(fullString, 16);
		}
		return payloadLength;
	}
	public static int getPayloadOffset(byte[] data) { return getPayloadOffset(data, 0); }
	public static int getPayloadOffset(byte[] data, int fromIdx) {
		// Header size is 2, plus 2 or 8 extended length bytes, plus 4 when masked, e.g. a masked
		// 300-byte payload gives 2+2+4 = 8.
		int offset = 2;
		int payloadLength = data[fromIdx + 1] & 0x7F;
		int mask = getMask(data, fromIdx); 
		if (payloadLength  == 126) {
			offset += 2;
		} else if (payloadLength == 127) {
			offset += 8;
		}
		if (mask == 1)
			offset += 4;
		
		  return offset;
	}
	public static int getMaskOffset(byte[] data) { return getMaskOffset(data, 0); }
	/**
	 * Same as the payload offset without the 4 key bytes; the masking key starts here.
	 */
	public static int getMaskOffset(byte[] data, int fromIdx) {
		int offset = 2;
		int payloadLength = data[fromIdx + 1] & 0x7F;
		if (payloadLength == 126) {
			offset += 2;
		} else if (payloadLength == 127) {
			offset += 8;
		}
	  return offset;
	}
	public static byte[] getMaskingKey(byte[] data) { return getMaskingKey(data, 0); }
	public static byte[] getMaskingKey(byte[] data, int fromIdx) {
		byte[] array = { 0, 0, 0, 0 };
		int offset = getMaskOffset(data, fromIdx);
		// The offset is relative to the frame, hence fromIdx is added.
		array[0] = data[offset + fromIdx];
		array[1] = data[offset + fromIdx + 1];
		array[2] = data[offset + fromIdx + 2];
		array[3] = data[offset + fromIdx + 3];
	  return array;
	}
	
	public static String readableOpCode(int opcode) {
		String meaning = "";
		switch (opcode) {
		  case PAYLOAD_CONTINUES_FROM_LAST:
		  	meaning = "Payload continues"; 
		  	break;
		  case UTF_8_DATA:
		  	meaning = "UTF8 data"; 
		  	break;
		  case BINARY_DATA: 
		  	meaning = "Binary data"; 
		  	break;
		  case TERMINATES_CONNECTION: 
		  	meaning = "Connection terminated"; 
		  	break;
		  case PING:
		  	meaning = "Ping"; 
		  	break;
		  case PONG:
		  	meaning = "Pong";
		  	break;
		  default:
		  	meaning = "Unkonwn opcode [0x" + formatHexa(opcode, 2) + "]";
		}
	  return meaning;
	}

	public static byte[] generateMask() {
	  byte[] maskKey = { 0x10, 0x20, 0x30, 0x40 };
	  for (int i=0; i<4; i++) {
	  	// Every key byte ends up between 0 and 127; the initial values are always overwritten.
	  	int rnd = (int) Math.abs(Math.random() * 128.0);
	  	maskKey[i] = (byte) (rnd & 0x00FF);
	  }
	  return maskKey;
	}
	/**
	 * Invoke the general one with fin = 1, and mask = 1 unless the message is empty
	 * 
	 * @param message
	 * @param opcode
	 * @return
	 */
	public static byte[] frameMessage(byte[] message, int opcode) {
		// fin is always 1, so messages are never split across frames.
		return frameMessage(message, opcode, (message.length == 0 ? 0 : 1), 1);
	}
	/*
	 * The payload is masked with a random key when mask is 1
	 */
	public static byte[] frameMessage(byte[] message, int opcode, int mask, int fin) {
		byte[] maskKey = { 0, 0, 0, 0 };
		if (mask == 1)
			maskKey = generateMask();
		
		int payloadLength = message.length;
		
		if (System.getProperty("verbose", "false").equals("true") && payloadLength > 0)
		  System.out.println("Message length:" + payloadLength + " : framing [" + new String(message) + "]");
		
		List<Byte> frame = new ArrayList<Byte>();
    // FIN << 7, MASK << 7. Check the padding - it's binary
		frame.add((byte)((fin << 7) | opcode));
		
		// Under 126 the length fits in one byte. Up to 0xFFFF marker 126 is followed by 2 bytes,
		// e.g. 300 gives 0x7E 0x01 0x2C. Otherwise marker 127 is followed by 8 bytes.
		if (payloadLength < 126) {
			frame.add((byte)((mask << 7) | (payloadLength & 0x7F)));
		} else if (payloadLength <= 0xFFFF) {
			byte b1 = (byte)((payloadLength & 0xFF00) >> 8);
			byte b2 = (byte)((payloadLength & 0xFF));
			frame.add((byte)((mask << 7) | 0x7E)); // b01111110
			frame.add(b1);
			frame.add(b2);
		} else {
			// 64-bit length, most significant first
			String hexLen = String.format("%016x", payloadLength);
			frame.add((byte)((mask << 7) | 0x7F)); // b01111111
			for (int i=0; i<hexLen.length(); i+=2) {
				String XX = hexLen.substring(i, i + 2);
				frame.add((byte)Integer.parseInt(XX, 16));
			}
		}
		
		// Masking key
		for (int i=0; (mask == 1) && (i<maskKey.length); i++) {
			frame.add(maskKey[i]);
		}
	
		for (int i=0; i<message.length; i++) {
			// Octet i of the transformed data ("transformed-octet-i") is the XOR of octet i
			//   of the original data ("original-octet-i") with octet at index i modulo 4
			//   of the masking key ("masking-key-octet-j")
			frame.add((byte)((message[i] ^ maskKey[i % 4]) & 0x00FF));
		}
		
	  Byte[] framedMessage = new Byte[frame.size()];
	  framedMessage = frame.toArray(framedMessage);

	  byte[] bfr = new byte[framedMessage.length];
	  for (int i=0; i<framedMessage.length; i++) {
	  	bfr[i] = framedMessage[i];
	  }
	  
		if (System.getProperty("verbose", "false").equals("true")) {
		  String str = "";
		  for (int i=0; i<bfr.length; i++) {
		  	str += "[" + formatHexa(bfr[i], 2) + "] ";
		  }
		  if (message.length > 0) {
			  System.out.println("Framed (" + bfr.length + ") : " + str);
		  }
		}
	  return bfr;
	}
	
  public static int getFrameLength(byte[] data) { return getFrameLength(data, 0); }
  public static int getFrameLength(byte[] data, int fromIdx) {
  	int payloadOffset = getPayloadOffset(data, fromIdx);
  	int payloadLength = getPayloadLength(data, fromIdx);
  	
  	// Payload Data
  	return payloadOffset + payloadLength;
  }
  /**
   * By default, works from 0. Returns the DE-MASKED payload.
   * 
   * @param data
   * @return
   */
  public static byte[] getUnmaskedResponse(byte[] data) {
  	return getUnmaskedResponse(data, 0);
  }
  public static byte[] getUnmaskedResponse(byte[] data, int fromIdx) {
  	byte[] maskingKey = { 0, 0, 0, 0 };
  	// Unmasked frames keep a zero key, so the XOR below changes nothing.
  	if (FramingUtils.getMask(data, fromIdx) == 1)
  		maskingKey = FramingUtils.getMaskingKey(data, fromIdx);
  	
  	List<Byte> payload = new ArrayList<Byte>();
  	
  	// Payload data
  	int offset = fromIdx + getPayloadOffset(data, fromIdx);
  	int end = offset + getPayloadLength(data, fromIdx);
  	for (int i=offset; i<end; i++) {
  		// The key index counts from the payload start, not from the array start.
  		byte decoded = (byte) (data[i] ^ maskingKey[(i - offset) % 4]);
  		payload.add(decoded);
  	}
  	
	  byte[] response = new byte[payload.size()];
	  for (int i=0; i<payload.size(); i++) {
	  	response[i] = payload.get(i);
	  }
	  return response;
  }
}
