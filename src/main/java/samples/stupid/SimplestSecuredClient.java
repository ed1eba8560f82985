/*
 * Fetches a page over HTTPS with a GET request and prints the body as text. The socket factory it
 * installs takes its trust managers from the JVM's default trust store. The connection is
 * configured, then connected, then read in chunks into a byte buffer until the stream ends or a
 * read fails.
 */
package samples.stupid;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class SimplestSecuredClient {
    public SimplestSecuredClient() {
        super();
    }

    public static void main(String[] args) throws Exception {
        String req = "https://localhost:8181/circle-demo/";
        URL url = new URL(req);
        // Only an https URL gets the custom socket factory, and the cast to HttpsURLConnection
        // below relies on this check.
        boolean securedConnection = req.startsWith("https:");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        if (securedConnection) { // Secured (encrypted) connection
            // ////////////////////////////////////////////////////////////
            // Trust the certificates of the JVM's trust store, the one
            // javax.net.ssl.trustStore names if set, so that a self-signed
            // certificate is accepted only once it is put there
            // ////////////////////////////////////////////////////////////

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);

            // Install the trust manager
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, tmf.getTrustManagers(), new java.security.SecureRandom());
            SSLSocketFactory sslSF = sc.getSocketFactory();
            ((HttpsURLConnection) connection).setSSLSocketFactory(sslSF);
        }
        connection.setDoOutput(true);
        connection.setRequestMethod("GET");
        connection.setUseCaches(false);
        connection.connect();
        InputStream is = connection.getInputStream();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int nRead = 0;
        byte[] data = new byte[16384];
        boolean ok = true;
        while (ok) {
            try {
                nRead = is.read(data, 0, data.length);
            } catch (IOException ioe) {
                // A read error stops the loop, but the bytes already buffered are kept and
                // printed.
                System.err.println("Cought Exception (" + ioe.toString() + "), buffer is " + buffer.size() +
                    " byte(s) big.");
                ok = false;
            }
            // The loop ends on -1, which marks the end of the stream, or after an error. Otherwise
            // only the nRead bytes actually filled are appended, so a 20000-byte body could arrive
            // as 16384 and then 3616 bytes.
            if (nRead == -1 || !ok) {
                ok = false;
            } else {
                buffer.write(data, 0, nRead);
            }
        }
        buffer.flush();
        is.close();
        // The bytes are decoded with the platform default charset.
        String respStr = new String(buffer.toByteArray());
        System.out.println(respStr);
        System.out.println("Done.");
    }
}
