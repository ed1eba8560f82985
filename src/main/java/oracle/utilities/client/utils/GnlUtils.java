/*
 * Converts byte arrays to lowercase hex text, two characters per byte, and back again; the encoder
 * zero-pads each byte through lpad, the decoder rejects odd-length text, and main prints a sample
 * round trip.
 */
package oracle.utilities.client.utils;

import java.util.ArrayList;
import java.util.List;

public class GnlUtils {
	private static String lpad(String s, String with, int upTo) {
		String padded = s;
		while (padded.length() < upTo) {
			padded = with + padded;
		}
		return padded;
	}
  
	/**
	 * Convert to String representing the hexa values.
	 * Each byte is written on 2 characters.
	 * 
	 * @param ba
	 * @return
	 */
	public static String base16encode(byte[] ba) {
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<ba.length; i++) {
			// Masking turns a negative byte such as (byte)0xca into 202, so the text is "ca" and
			// not "ffffffca".
			sb.append(lpad(Integer.toHexString(ba[i] & 0x000000FF), "0", 2)); // Careful, 10 is coded 0a!
		}
		return sb.toString();
	}
	/**
	 * Convert 2 hexa-str characters to a single byte
	 * 
	 * @param encoded
	 * @return
	 */
	public static byte[] base16decode(String encoded) {
	  // Each byte needs a whole pair, so odd-length text throws instead of dropping the last
	  // character.
	  if (encoded.length() % 2 != 0) throw new RuntimeException("Bad (odd) length for encoded String [" + encoded.length() + "]. Should be even.");
		List<Byte> lb = new ArrayList<Byte>(encoded.length() / 2);
		for (int i=0; i<encoded.length(); i+=2) {
			String bStr = encoded.substring(i, i + 2);
			// Parsing accepts either letter case; a non-hex pair throws NumberFormatException.
			lb.add((byte)(Integer.valueOf(bStr, 16).intValue()));
		}
		byte[] ba = new byte[lb.size()];
		for (int i=0; i<ba.length; i++) {
			ba[i] = lb.get(i);
		}
		return ba;
	}

	public static String strArrayToString(String[] stra) {
		String str = "";
		for (String s : stra) {
			// The comma goes in only once str holds non-blank text, so {"", "a"} gives "a".
			str += ((str.trim().length() > 0 ? ", " : "") + s);
		}
		return str;
	}

	public static void main(String[] args) {
		byte[] ba = { (byte)0xca, (byte)0xfe, (byte)0xba, (byte)0xbe };
		String encoded = GnlUtils.base16encode(ba);
		System.out.println("Encoded:[" + encoded + "]");
	
		ba = "the quick brown fox jumps over the lazy dog".getBytes();
		encoded = GnlUtils.base16encode(ba);
		System.out.println("Encoded:[" + encoded + "]");
		byte[] decoded = GnlUtils.base16decode(encoded);
		String str = new String(decoded);
		System.out.println("Decoded:[" + str + "]");
	}
}
