/*
 * Posts a small fixed byte payload with one custom header to a local HTTP endpoint through
 * HTTPRequest, then prints each byte of the reply in bracketed hex.
 */
package samples.stupid;

import java.util.HashMap;
import java.util.Map;

import oracle.utilities.client.utils.HTTPRequest;

public class SimplestClient {
    public SimplestClient() {
        super();
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("this", "that");
        byte[] contentToSend = { 1, 2, 3, (byte) 0x80, (byte) 0x81 };

        HTTPRequest.HTTPResponse response = HTTPRequest.httpRequest("http://127.0.0.1:1234/", HTTPRequest.HTTPMethod.POST, contentToSend, headers);
        String respStr = "";
        for (int i = 0; i < response.getContent().length; i++) {
            // Masking removes sign extension: byte 0x80 is -128, and 0xFF & -128 gives 128,
            // printed as [80].
            respStr += "[" + Integer.toHexString(0x000000FF & response.getContent()[i]) + "] ";
        }
        System.out.println(respStr);
        System.out.println("Done.");
    }
}
