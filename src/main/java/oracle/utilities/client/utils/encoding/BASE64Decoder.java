package oracle.utilities.client.utils.encoding;

import java.util.Base64;

/**
 * Decodes Base64 text, such as the payload of a mux message of type "encoded".
 */
public class BASE64Decoder {
	/**
	 * Line breaks and other characters outside the Base64 alphabet are skipped.
	 * 
	 * @param encoded
	 * @return the decoded bytes
	 */
	public byte[] decodeBuffer(String encoded) {
		return Base64.getMimeDecoder().decode(encoded);
	}
}
