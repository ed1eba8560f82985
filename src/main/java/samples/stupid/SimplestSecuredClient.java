package samples.stupid;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class SimplestSecuredClient {
    public SimplestSecuredClient() {
        super();
    }

    public static void main(String[] args) throws Exception {
        String req = "https://localhost:8181/circle-demo/";
        URL url = new URL(req);
        boolean securedConnection = req.startsWith("https:");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        if (securedConnection) { // Secured (encrypted) connection
            // ////////////////////////////////////////////////////////////
            // Trust all certificates, so that servers with self-signed
            // or otherwise invalid certificates are accepted as well
            // ////////////////////////////////////////////////////////////

            TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
                public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                    return null;
                }

                public void checkClientTrusted(java.security.cert.X509Certificate[] certs, String authType) {
                }

                public void checkServerTrusted(java.security.cert.X509Certificate[] certs, String authType) {
                }
            } };

            // Install the all-trusting trust manager
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, trustAllCerts, new java.security.SecureRandom());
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
                System.err.println("Cought Exception (" + ioe.toString() + "), buffer is " + buffer.size() +
                    " byte(s) big.");
                ok = false;
            }
            if (nRead == -1 || !ok) {
                ok = false;
            } else {
                buffer.write(data, 0, nRead);
            }
        }
        buffer.flush();
        is.close();
        String respStr = "";
        respStr = new String(buffer.toByteArray());
        System.out.println(respStr);
        System.out.println("Done.");
    }
}
