package oracle.utilities.client.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A simple HTTP wrapper.
 * GET ane POST methods are supported.
 * 
 * WebSocket fallback helper methods:
 * <br>- getClientID(HTTPResponse), returns the ID of the client assigned by the server (sent back by the server as HTTP header)
 * <br>- getSupportedTransports(HTTPResponse), returns the list of the supported transports (sent back by the server as HTTP header)
 */
public class HTTPRequest
{
	public enum HTTPMethod{ GET("GET"), POST("POST");
		private final String method;
		private HTTPMethod(String m)
		{
			method = m;
		}
		public String method() { return method; }
	};

	/**
	 * Both fields stay null until set; httpRequest always sets both before returning.
	 */
	public static class HTTPResponse
	{
		private byte[] content = null;
		private Map<String, List<String>> responseHeaders = null;

		public void setContent(byte[] content) {
			this.content = content;
		}
		public byte[] getContent() {
			return content;
		}
		public void setResponseHeaders(Map<String, List<String>> responseHeaders) {
			this.responseHeaders = responseHeaders;
		}
		public Map<String, List<String>> getResponseHeaders() {
			return responseHeaders;
		}
	}

	public final static  String SUPPORTED_TRANSPORTS   = "tyrus-fallback-transports";
	public final static  String CONNECTION_ID          = "tyrus-connection-id";
	public final static  String WS_ATTEMPT             = "tyrus-ws-attempt";
	public final static  String REQUIRE_ENCODING       = "tyrus-encoding-required";
	public final static  String CLIENT_OPERATION       = "tyrus-client-operation";
	public final static  String CLIENT_TRANSPORT       = "tyrus-client-transport";
	public final static  String HAND_SHAKE             = "Hand-Shake";
	public final static  String WAIT_FOR_INPUT         = "tyrus-wait-for-input";
	public final static  String SEND_MESSAGE           = "tyrus-send-message";

	/**
	 * protocol://machine_name:port/path, where the port and the path may be left out.
	 * 
	 * Assume only one colon (:) is present.
	 */
	public final static String REG_EXPR = "(http|ws)(.?):[/]{2}([^/|^:]*):?(\\d*)/?(.*)";
	/**
	 * HTTPRequest request content.
	 * Sends request headers and request content (may be <code>null</code>), without content listener.
	 * 
	 * @param request
	 * @param method 
	 * @param contentToSend content to send (may be <code>null</code>)
	 * @param headers 
	 * @return
	 */
	public static HTTPResponse httpRequest(String request, HTTPMethod method, byte[] contentToSend, Map<String, String> headers) throws Exception
	{
		return httpRequest(request, method, contentToSend, headers, null); // No content listener
	}

	/**
	 * HTTPRequest request content.
	 * Sends request headers AND request content (client), and reads content.
	 * The http response content is fed to the HTTPContentListenerInterface.
	 * 
	 * @param request
	 * @param method 
	 * @param contentToSend content to send (may be <code>null</code>)
	 * @param headers 
	 * @param hcli HTTPContentListenerInterface. May be <code>null</code> if no content is to be read
	 * @return
	 */
	public static HTTPResponse httpRequest(String request, HTTPMethod method, byte[] contentToSend, Map<String, String> headers, HTTPContentListenerInterface hcli) throws Exception
	{
		return httpRequest(request, method, contentToSend, headers, hcli, null);
	}

	/**
	 * HTTPRequest request content.
	 * Sends request headers AND request content (could be null), and reads content, all this through a proxy.
	 * The http response content is fed to the HTTPContentListenerInterface
	 * 
	 * @param request
	 * @param method
	 * @param contentToSend content to send to the server (may be <code>null</code>)
	 * @param headers HTTP headers to send along
	 * @param hcli HTTPContentListenerInterface. May be <code>null</code> if no content is to be read
	 * @param enfocedProxy if not null, go through this proxy, dropping the JVM properties.
	 * 
	 * @return HTTPResponse object, never <code>null</code>, unless exception
	 */
	public static HTTPResponse httpRequest(String request, HTTPMethod method, byte[] contentToSend, Map<String, String> headers, HTTPContentListenerInterface hcli, InetSocketAddress enfocedProxy) throws Exception
	{
		String req = request.replaceFirst("^(http|ws)", "http"); // Replace the first ws if it exists:  ws:// would become http://

		// Verbose mode prints every byte sent in hex plus the caller's stack trace, so output
		// grows with the payload.
		if ("true".equals(System.getProperty("http.request.verbose", "false")))
		{
			System.out.println("- Proxy system variables:");
			System.out.println("  .http.proxyHost:" + System.getProperty("http.proxyHost"));
			System.out.println("  .http.proxyPort:" + System.getProperty("http.proxyPort"));
			System.out.println("  .https.proxyHost:" + System.getProperty("https.proxyHost"));
			System.out.println("  .https.proxyPort:" + System.getProperty("https.proxyPort"));
			System.out.println("  .http.http.nonProxyHosts:" + System.getProperty("http.http.nonProxyHosts"));
			if (req.startsWith("http:"))
			{
				System.out.println("Request [" + req + "] through [" + ((System.getProperty("http.proxyHost") != null)?System.getProperty("http.proxyHost") + ":" + System.getProperty("http.proxyPort", "80"):"no proxy") + "]");
			}
			else if (req.startsWith("https:"))
			{
				System.out.println("Request [" + req + "] through [" + ((System.getProperty("https.proxyHost") != null)?System.getProperty("https.proxyHost") + ":" + System.getProperty("https.proxyPort", "80"):"no proxy") + "]");        	
			}
			if (contentToSend != null && contentToSend.length != 0)
			{
				String str = "";
				for (int i=0; i<contentToSend.length; i++)
					str += ("[" + FramingUtils.formatHexa(contentToSend[i], 2) + "] ");
				System.out.println(" -- HTTPRequest: sending  " + contentToSend.length + " byte(s) : " + str);

				System.out.println("Called from this stack:");
				Throwable t = new Throwable();
				StackTraceElement[] elements = t.getStackTrace();
				System.out.println("----------------------------------");
				for (StackTraceElement ste : elements)
					System.out.println(ste.toString());
				System.out.println("----------------------------------");

			}
			else
				System.out.println(" -- HTTPRequest: no content to send");
		}

		HTTPResponse response = new HTTPResponse();

		URL url = new URL(req);
		InetSocketAddress proxyAddress = null;
		if (enfocedProxy == null)
			proxyAddress = getProxyToSet(req);
		else
			proxyAddress = enfocedProxy;
		Proxy proxy = null;
		// The computed proxy is applied explicitly only when enforce.proxy is "true" or a proxy is
		// passed in; otherwise the connection is opened without one and the JVM's own proxy
		// properties decide. getProxyToSet is still called, so it can install a default
		// Authenticator either way.
		if (proxyAddress != null && 
				("true".equals(System.getProperty("enforce.proxy", "false")) || enfocedProxy != null) )
		{
			proxy = new Proxy(Proxy.Type.HTTP, proxyAddress);
			if ("true".equals(System.getProperty("http.request.verbose", "false")))
				System.out.println(".Using proxy [" + proxyAddress.toString() + "]");        	
		}

		HttpURLConnection connection = ((proxy == null)?(HttpURLConnection) url.openConnection():(HttpURLConnection) url.openConnection(proxy));            
		connection.setDoOutput(true);
		connection.setRequestMethod(method.method());
		if (headers != null)
		{
			Set<String> keys = headers.keySet();
			for (String k : keys)
				connection.setRequestProperty(k, headers.get(k));
		}
		connection.setUseCaches(false);
		// Content is accepted only with POST; the check runs after the headers are set and before
		// anything is written.
		if (contentToSend != null && !method.equals(HTTPMethod.POST))
			throw new RuntimeException("contentToSend supported only if method is POST");
		if (contentToSend != null)
		{
			// The length is set explicitly before the output stream is opened, since request
			// properties cannot be changed once writing has started.
			connection.setRequestProperty("Content-length", String.valueOf(contentToSend.length));
			connection.setDoInput(true);

			OutputStream output = connection.getOutputStream();            
			for (int i=0; i<contentToSend.length; i++) 
				output.write(contentToSend[i] & 0xFF);
			output.close();
		}
		else
			connection.connect(); // Connect, if no data to be sent, otherwise, it does not reach the target   

		Map<String, List<String>> responseHeader = connection.getHeaderFields();

		response.setResponseHeaders(responseHeader);

		int contentLength = -1;
		String cl = null;
		try	
		{ 
			// A missing header makes get() return null; the resulting NullPointerException is
			// caught and cl stays null.
			cl = responseHeader.get("Content-Length").get(0);
		} 
		catch (Exception ignore)
		{
			System.err.println("No Content-Length, managed");
		}    		
		if (cl != null)
		{
			try	{ contentLength = Integer.parseInt(cl); } catch (NumberFormatException ignore) {
				ignore.printStackTrace();
			}
		} 

		// For HttpURLConnection an error status (4xx or 5xx) surfaces here as an IOException, so
		// no HTTPResponse is returned for it.
		InputStream is = connection.getInputStream();           

		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		int nRead = 0;
		// Reads in chunks of at most 16384 bytes; the listener may therefore be called several
		// times per response.
		byte[] data = new byte[16384];

		boolean ok = true;
		while (ok)
		{
			// A read failure is rethrown, so a truncated content is never returned as the response.
			try { nRead = is.read(data, 0, data.length); } catch (IOException ioe) { 
				System.err.println("Cought Exception (" + ioe.toString() + "), buffer is " + buffer.size() + " byte(s) big.");
				throw ioe;
			}
			if (nRead != -1 && ok)
			{
				if (hcli != null && System.getProperty("http.request.verbose", "false").equals("true"))
				{
					String str = "";
					for (int i=0; i<nRead; i++)
						str += ("[" + FramingUtils.formatHexa(data[i], 2) + "] ");
					System.out.println("HTTP Read (" + nRead + ") : " + str);
				}
				buffer.write(data, 0, nRead);
				if(hcli != null)
					hcli.onData(data, nRead); // Feed HTTPContentListener
			}
			else
				ok = false;
		}
		if (hcli != null && System.getProperty("http.request.verbose", "false").equals("true"))
			System.out.println("---- stop reading ---");        

		buffer.flush();

		is.close();

		response.setContent(buffer.toByteArray());
		if (hcli != null && System.getProperty("http.request.verbose", "false").equals("true"))
		{
			byte[] _data = response.getContent();
			System.out.println("Final HTTP server response (byte[]):");
			String str = "";
			for (int i=0; i<_data.length; i++)
				str += ("[" + FramingUtils.formatHexa(_data[i], 2) + "] ");
			System.out.println("Final HTTP Read (" + _data.length + ") : " + str);        	
		}

		return response;
	}

	/**
	 * Returns the first value of the connection-id header; throws NullPointerException if the
	 * server did not send it.
	 */
	public static String getClientID(HTTPResponse resp)
	{
		return resp.getResponseHeaders().get(CONNECTION_ID).get(0);
	}

	/**
	 * Only the first header value is used, split on "," with no trimming. "WebSocket" is matched
	 * exactly and case-sensitively; if it is absent it is prepended, so "XHR" gives ["WebSocket",
	 * "XHR"]. Throws NullPointerException if the header is absent.
	 */
	public static String[] getSupportedTransports(HTTPResponse resp)
	{
		String[] sp = resp.getResponseHeaders().get(SUPPORTED_TRANSPORTS).get(0).split(",");
		boolean wsInList = false;
		for (String s : sp)
		{
			if ("WebSocket".equals(s))
			{
				wsInList = true;
				break;
			}
		}
		if (!wsInList) // Add WebSocket if it's missing
		{
			String[] _sp = new String[sp.length + 1]; // Add WebSocket
			_sp[0] = "WebSocket";
			for (int i=0; i<sp.length; i++)
				_sp[i + 1] = sp[i];
			sp = _sp;
		}
		return sp;
	}

	/**
	 * Returns the proxy to set, as per standard JVM properties:
	 * <ul>
	 * <li>http.proxyHost, http.proxyPort
	 * <li>https.proxyHost, https.proxyPort
	 * <li>http.nonProxyHosts: a |-separated list of the hosts to reach without proxy, where * stands for any characters
	 * </ul>
	 * Port defaults to 80.
	 * Also: http.proxyUser &amp; http.proxyPassword
	 * 
	 * @param serverURL starting with http[s]:  or ws[s]:
	 * @return InetSocketAddress
	 */
	public static InetSocketAddress getProxyToSet(String serverURL)
	{        
		InetSocketAddress proxyAddress = null;
		String proxyURLToSet = null;

		String httpProxyHost     = System.getProperty("http.proxyHost");
		String httpsProxyHost    = System.getProperty("https.proxyHost");
		String httpProxyPort     = System.getProperty("http.proxyPort");
		String httpsProxyPort    = System.getProperty("https.proxyPort");
		String noProxyFor        = System.getProperty("http.nonProxyHosts");
		final String httpProxyUser     = System.getProperty("http.proxyUser");
		final String httpProxyPassword = System.getProperty("http.proxyPassword"	, "");

		String scheme = null;
		String secured = null;
		String machineName = null;
		String port = null;
		String path = null;
		Pattern pattern = Pattern.compile(REG_EXPR);
		Matcher matcher = pattern.matcher(serverURL);        

		// take the first occurrence
		if (matcher.find())
		{
			scheme = matcher.group(1);
			secured = matcher.group(2);
			machineName = matcher.group(3);
			port = matcher.group(4);
			path = matcher.group(5);
		}

		// Reached when serverURL does not match REG_EXPR.
		if (machineName == null)
			throw new RuntimeException("Machine name not found...");

		// Secured server, and our user uses https (https.proxyHost and https.proxyPort)
		if ("s".equals(secured) && httpsProxyHost != null)
		{
			// A secured URL uses only the https.* properties; if https.proxyHost is absent, the
			// branch below is skipped too, because it needs an empty group 2, so no proxy is
			// returned. The port falls back to 80 here as well.
			proxyURLToSet = httpsProxyHost + ":" + ((httpsProxyPort != null)?httpsProxyPort:"80");
			// has proxy, look for all the possible specification of this proxy to no be used
			if ((httpsProxyHost != null) &&
					(noProxyFor != null && noProxyFor.trim().length() > 0) )
			{
				// match against the pre-defined proxy ignore list
				String[] noProxyList = noProxyFor.split("\\|");
				for (String proxy: noProxyList)
				{
					// Each nonProxyHosts entry must match the whole host name, case-insensitive, and
					// a * in it, as in "*.local", stands for any characters.
					Pattern proxyPattern = Pattern.compile(Pattern.quote(proxy).replace("*", "\\E.*\\Q"), Pattern.CASE_INSENSITIVE);
					Matcher proxyMatcher = proxyPattern.matcher(machineName);
					if (proxyMatcher.matches())
					{
						proxyURLToSet = null;
						break;
					}
				}
			}   
		}
		else // Non secured, and our user uses http (http.proxyHost and http.proxyPort)
			if (httpProxyHost != null && (secured == null || secured.trim().length() == 0))//as default : if user has proxy, then use it
			{
				proxyURLToSet = httpProxyHost + ":" + ((httpProxyPort != null)?httpProxyPort:"80");        
				// has proxy, look for all the possible specification of this proxy to no be used
				if ((httpProxyHost != null) &&
						(noProxyFor != null && noProxyFor.trim().length() > 0) )
				{
					// match against the pre-defined proxy ignore list
					String[] noProxyList = noProxyFor.split("\\|");
					for (String proxy: noProxyList)
					{
						Pattern proxyPattern = Pattern.compile(Pattern.quote(proxy).replace("*", "\\E.*\\Q"), Pattern.CASE_INSENSITIVE);
						Matcher proxyMatcher = proxyPattern.matcher(machineName);
						if (proxyMatcher.matches())
						{
							proxyURLToSet = null;
							break;
						}
					}
				}   
			}

		if (proxyURLToSet != null)
		{
			if (httpProxyUser != null)
			{
				Authenticator authenticator = new Authenticator() {
					public PasswordAuthentication getPasswordAuthentication() {
						if (getRequestorType() != RequestorType.PROXY)
							return null; // The proxy's credentials, for no other server
						return (new PasswordAuthentication(httpProxyUser,httpProxyPassword.toCharArray()));
					}
				};
				// This replaces the process-wide default Authenticator, so every later connection
				// in the JVM that a proxy challenges gets these credentials. It is set again on
				// each call that resolves a proxy while http.proxyUser is present.
				Authenticator.setDefault(authenticator);

			}
			String proxyHost         = proxyURLToSet.substring(0, proxyURLToSet.indexOf(":"));
			// A non-numeric proxyPort property throws NumberFormatException here.
			int proxyPort           = Integer.parseInt(proxyURLToSet.substring(proxyURLToSet.indexOf(":") + 1));
			proxyAddress = new InetSocketAddress(proxyHost, proxyPort);
		}
		return proxyAddress;
	}
}
