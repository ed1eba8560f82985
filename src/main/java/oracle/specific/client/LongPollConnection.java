package oracle.specific.client;

import java.io.ByteArrayOutputStream;
import java.net.ConnectException;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import oracle.generic.ws.client.ClientFacade;
import oracle.generic.ws.client.ServerListenerInterface;
import oracle.utilities.client.utils.FramingUtils;
import oracle.utilities.client.utils.GnlUtils;
import oracle.utilities.client.utils.HTTPContentListenerInterface;
import oracle.utilities.client.utils.HTTPRequest;

/**
 * This connection does a HTTP POST on a servlet.
 * Is used to interact with the Websocket-less Tyrus-capable servers.
 *
 */
public class LongPollConnection {

	/**
	 * Anonymous listener and thread classes use this field to reach the connection, since inside
	 * them "this" is the anonymous object.
	 */
	private final LongPollConnection instance = this;
  
	/**
	 * Both loops stop once this is false. bye() clears it, and so does either thread when it ends
	 * on an error, so a ping failure also ends long polling after the current request.
	 */
	private volatile boolean keepPolling = true;
	private String serverURL    = ""; 
	private String preferredTransport = "";
	private String clientID     = "";  

	private ServerListenerInterface sli = null;
	
	private boolean encodingRequired = false;
	
	private Thread lpThread      = null;
	private Thread pingThread    = null;
	
	private boolean enablePing = true;
	
	/**
	 * 
	 * @param serverURL              Endpoint to invoke
	 * @param transport              Supported transport.
	 * @param clientID               UUID to link requests to resources on the server. Cannot be empty or null.
	 * @param sli                    Called by the Long Poll thread on the asynchronous return on a call.
	 */
	public LongPollConnection(String serverURL, 
			                      String transport, 
			                      String clientID,
			                      ServerListenerInterface sli) {
		// Encoding off: frames go over the wire as raw bytes.
		this(serverURL, transport, clientID, sli, false); // Default
	}
	
	/**
	 * 
	 * @param serverURL              Endpoint to invoke
	 * @param transport              Supported transport.
	 * @param clientID               UUID to link requests to resources on the server. Cannot be empty or null.
	 * @param sli                    Called by the Long Poll thread on the asynchronous return on a call.
	 * @param encoding               true if the content encoding is required, false otherwise
	 */
	public LongPollConnection(String serverURL, 
			                      String transport, 
			                      String clientID,
			                      ServerListenerInterface sli,
			                      boolean encoding) {
		this.serverURL           = serverURL;
		this.preferredTransport  = transport;
		this.clientID            = clientID;
		this.sli                 = sli;
		this.encodingRequired    = encoding;
	}
	
	/**
	 * By default, Ping is enabled. 
	 * 
	 * @param b
	 */
	public void enablePing(boolean b) {
		this.enablePing = b;
	}
	
	/**
	 * Activate the long poll thread, and the Ping thread if necessary
	 */
	public void start() {
		// Long poll starts first. enablePing must be set before start(), because changing it later
		// has no effect on threads already started.
		this.startLongPoll();
		if (this.enablePing) {
			this.startPing();
		}
	}
	
	/**
	 * Send a single message to the server.
	 * 
	 * @param mess
	 */
	public void send(String mess) {
		// Sent as UTF-8, as the frame type says. A null mess throws here, outside the try of the
		// framed send.
		this.send(mess.getBytes(StandardCharsets.UTF_8), PayloadType.UTF8);
	}
	
	public static enum PayloadType {UTF8, BINARY, PING, PONG, CLOSE, CONTINUE};
	
	/**
	 * Send a framed payload to the server.
	 * 
	 * @param mess
	 * @param pType
	 */
	public void send(byte[] mess, PayloadType pType) {
		Map<String, String> headers = new HashMap<String, String>(3);
		setRequiredHeaders(headers, this.clientID, this.preferredTransport);
		// [END] Prepare headers
		headers.put(HTTPRequest.CLIENT_OPERATION, HTTPRequest.SEND_MESSAGE);
		if (this.encodingRequired) {
			headers.put(HTTPRequest.REQUIRE_ENCODING, "yes");
		}
		
		try {
			byte[] framed;
			// Any type not matched below, i.e. CONTINUE, keeps opcode 0x00.
			int operation = FramingUtils.PAYLOAD_CONTINUES_FROM_LAST; // Default CONTINUE
			if (pType == PayloadType.UTF8) 
				operation = FramingUtils.UTF_8_DATA;
			else if (pType == PayloadType.BINARY)
				operation = FramingUtils.BINARY_DATA;
			else if (pType == PayloadType.PING) 
				operation = FramingUtils.PING;
			else if (pType == PayloadType.PONG) 
				operation = FramingUtils.PONG;
			else if (pType == PayloadType.CLOSE) 
				operation = FramingUtils.TERMINATES_CONNECTION;
				
			// Empty payloads go unmasked and others get a random 4-byte mask; see
			// FramingUtils.frameMessage.
			framed = FramingUtils.frameMessage(mess, operation);

			if (encodingRequired) {
				// Hex encoding doubles the body, e.g. a 7-byte frame becomes 14 ASCII bytes. The
				// poll listener decodes replies the same way when this flag is set.
				framed = GnlUtils.base16encode(framed).getBytes();
			}

			if (System.getProperty("long.poll.verbose", "false").equals("true"))
			  System.out.println("Posting " + framed.length + " byte(s)");
			HTTPRequest.httpRequest(this.serverURL, HTTPRequest.HTTPMethod.POST, framed, headers);
		} catch(Exception ex){
			// Failures go to the listener and are not rethrown, so callers of send never get an
			// exception from the request.
			this.sli.onError("Send:" + ex.toString());
			if (pType == PayloadType.UTF8) { // Not logging binary messages
				System.err.println("When posting [" + new String(mess) + "]");
			}
		}
	}

	public void bye() {
		if (System.getProperty("longpoll.verbose", "false").equals("true"))
			System.out.println("bye invoked on LongPollConnection");
		// Must come before the interrupts, otherwise the SocketException handler could start a new
		// poll thread.
		this.keepPolling = false;

		// Posted even if the threads already ended; a failure only reaches sli.onError.
		this.send(new byte[0], LongPollConnection.PayloadType.CLOSE);

		if (this.lpThread != null && this.lpThread.isAlive()) {
			if (System.getProperty("longpoll.verbose", "false").equals("true"))
				System.out.println(" -- Interrupting LongPoll Thread");
			this.lpThread.interrupt();
		}
		if (this.pingThread != null && this.pingThread.isAlive()) {
			if (System.getProperty("longpoll.verbose", "false").equals("true"))
				System.out.println(" -- Interrupting LongPoll Ping Thread");
			this.pingThread.interrupt();
		}
		
		if (System.getProperty("longpoll.verbose", "false").equals("true"))
			System.out.println("bye-bye LongPollConnection");
	}
	
	/**
	 * -1 means never started; later values only feed the restart log line.
	 */
	private long previousLongPollStartTime = -1L;
	
	private void startLongPoll() {
		long now = System.currentTimeMillis();
		if (this.previousLongPollStartTime != -1L) {
			System.out.println("Restarting long poll after " + Long.toString(now - this.previousLongPollStartTime) + " ms.");		
		} 
		this.previousLongPollStartTime  = now;
		// Preparing headers
		Map<String, String> headers = new HashMap<String, String>(3);
		setRequiredHeaders(headers, this.clientID, this.preferredTransport);
	  // [END] Prepare headers
		headers.put(HTTPRequest.CLIENT_OPERATION, HTTPRequest.WAIT_FOR_INPUT);
		if (this.encodingRequired) {
			headers.put(HTTPRequest.REQUIRE_ENCODING, "yes");
		}
  
		// Holds bytes of an incomplete frame between onData calls, and hex the odd last character
		// of a chunk. Each poll start makes new ones, so a restart drops any partial frame.
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		final StringBuilder hex = new StringBuilder();
		HTTPContentListenerInterface hcli = new HTTPContentListenerInterface() {
			@Override
			public void onData(byte[] data, int len) {
				synchronized(buffer) { // Lock it, to prevent other onData invocation to enter
					// Append data read to buffer
          if (len > -1) {
					  if (encodingRequired) {
						  // base16decode takes whole pairs only, so an odd last character waits
						  // for the next chunk.
						  hex.append(new String(data, 0, len, StandardCharsets.US_ASCII));
						  int even = hex.length() - hex.length() % 2;
						  data = GnlUtils.base16decode(hex.substring(0, even));
						  hex.delete(0, even);
						  len = data.length;
					  }
					  buffer.write(data, 0, len);
          }
					// Parse buffer, for each complete frame, invoke listener
					byte[] framed = buffer.toByteArray();
					int fromIdx = 0;

					// Verify frame consistency, report only.
					boolean checkDataValidity = true;
					// Report only: an invalid or incomplete frame is still parsed below.
					if (checkDataValidity) {
						boolean b = true;
						try {
							b = FramingUtils.isFrameValid(framed);
							if (System.getProperty("long.poll.verbose", "false").equals("true"))
								System.out.println("Framed data are " + (b?"valid":"invalid"));
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					
					boolean keepParsing = true;
					// do-while runs once even on an empty buffer; the read then throws and the
					// catch ends parsing with nothing kept.
					do {
						try {
							int opCode = FramingUtils.getOpCode(framed, fromIdx);
							if (opCode == FramingUtils.UTF_8_DATA) {
								// A payload running past the buffer throws in getUnmaskedResponse
								// before fromIdx moves, so those bytes stay buffered for the next
								// chunk.
								instance.sli.onMessage(new String(FramingUtils.getUnmaskedResponse(framed, fromIdx), StandardCharsets.UTF_8));
							} else if (opCode == FramingUtils.BINARY_DATA) {
								instance.sli.onMessage(FramingUtils.getUnmaskedResponse(framed, fromIdx));
							} else if (opCode == FramingUtils.PING) {
								instance.sli.onPing("ping");
							} else if (opCode == FramingUtils.PONG) {
								instance.sli.onPong("pong");
							} else if (opCode == FramingUtils.TERMINATES_CONNECTION) {
								instance.sli.onClose();
							} else { // Case FramingUtils.PAYLOAD_CONTINUES_FROM_LAST, among others
								instance.sli.onError("Unexpected operation code:" + opCode);
							}
							fromIdx += FramingUtils.getFrameLength(framed, fromIdx); // Move to next fromIdx
						} catch (Exception ex) {
							System.out.println("------");
							keepParsing = false;
						}
					} while (keepParsing && fromIdx < framed.length);
					
					// Keeps only the unparsed tail, e.g. 10 buffered bytes with fromIdx 7 leaves
					// 3.
					buffer.reset();
					// content from fromIdx to framed.length goes into the buffer
					if (framed.length - fromIdx > 0) {
						buffer.write(framed, fromIdx, framed.length - fromIdx);
					}
				}
			}
		};

		// Starting the thread
		this.lpThread = new Thread() {
			public void run() {          
				try {
					while (keepPolling) {
						// Each request blocks until the server answers, then is posted again at
						// once while keepPolling holds.
						HTTPRequest.httpRequest(serverURL, HTTPRequest.HTTPMethod.POST, null, headers, hcli); // That's long, but good
					}
				} catch (ConnectException ce) {
					instance.sli.onError("LongPoll:" + ce.toString());
					keepPolling = false;
					return;
				} catch (SocketException se) {
					instance.sli.onError("LongPoll:" + se.toString());
					if (keepPolling) {
						if (System.getProperty("longpoll.verbose", "false").equals("true"))
							System.out.println(" ... Restarting LongPoll on SocketException");
						// Replaces lpThread with a new thread and a fresh buffer; this thread then
						// ends.
						startLongPoll();
					}
				} catch (InterruptedException ie) {
					if (System.getProperty("longpoll.verbose", "false").equals("true"))
						System.err.println(" ... LongPoll interrupted.");
					keepPolling = false;
					return;
				} catch (Exception ex) {
					ex.printStackTrace();
					instance.sli.onError("LongPoll:" + ex.toString());
					keepPolling = false;
					throw new RuntimeException(ex);
				} finally {
					if (System.getProperty("longpoll.verbose", "false").equals("true"))
						System.out.println(" === ... End of LongPoll Thread");
				}
			}
		};

		this.lpThread.start();
	}
	
	private void startPing() {
		Map<String, String> headers = new HashMap<String, String>(3);
		setRequiredHeaders(headers, this.clientID, this.preferredTransport);
	  // [END] Prepare headers
		headers.put(HTTPRequest.CLIENT_OPERATION, HTTPRequest.SEND_MESSAGE);

		// Posts an empty PING every ClientFacade.PING_INTERVAL ms while keepPolling holds. A reply
		// other than PONG is only logged.
		this.pingThread = new Thread("PingThread") {
			public void run() {
				try {      
					while (keepPolling) {
						byte[] framed = FramingUtils.frameMessage(new byte[0], FramingUtils.PING);
						if (encodingRequired) {
							framed = GnlUtils.base16encode(framed).getBytes();
							// This map belongs to the ping thread alone, so adding the header
							// inside the loop only affects ping requests.
							headers.put(HTTPRequest.REQUIRE_ENCODING, "yes");
						}
						HTTPRequest.HTTPResponse response = HTTPRequest.httpRequest(serverURL, HTTPRequest.HTTPMethod.POST, framed, headers);
						
						byte[] framedResponse = response.getContent();
						if (encodingRequired) {
							framedResponse = GnlUtils.base16decode(new String(framedResponse, StandardCharsets.US_ASCII));
						}
						// An empty reply body passes without any check.
						if (framedResponse.length > 0) {
							int opCode = FramingUtils.getOpCode(framedResponse);
							if (opCode != FramingUtils.PONG) {
								System.out.println("Unexpected PONG:" + opCode);
            		System.out.println("OpCode=" + FramingUtils.readableOpCode(opCode) + "\n" +
            		      "Payload Length:" + FramingUtils.getPayloadLength(framedResponse) + "\n" +
            		      "Frame Length:" + FramingUtils.getFrameLength(framedResponse) + "\n" +
            		      "FIN:" + FramingUtils.getFin(framedResponse) + "\n" +
            		      "MASK:" + FramingUtils.getMask(framedResponse));           		
            		String str = "";
            		for (int i=0; i<framedResponse.length; i++) {
            			str += "[" + FramingUtils.formatHexa(framedResponse[i], 2) + "] ";
            		}
								System.out.println(" -- Received instead: frame length:" + FramingUtils.getFrameLength(framedResponse) + ", Framed (" + framedResponse.length + 
								    ") : " + str);
							}
						}
						// Wait a while
						try {
							Thread.sleep(ClientFacade.PING_INTERVAL);
						} catch(InterruptedException ie) {
							System.err.println("Ping:" + ie.toString());
							// An interrupt during the wait also stops the long poll loop, since
							// the flag is shared.
							keepPolling = false;
						}
					}
				} catch (SocketException se) {
					// Clears the shared flag, so long polling stops after its current request too.
					keepPolling = false;
					instance.sli.onError("Ping:" + se.toString());
					System.out.println("Ping failed, there must be a problem with your server connection.");
					System.out.println("Try to exit and reconnect.");
				} catch (Exception ex) {
          ex.printStackTrace();
          instance.sli.onError("Ping:" + ex.toString());
        }
			}
		};

		this.pingThread.start();
	}
	
  // Utility
	private static void setRequiredHeaders(Map<String, String> map, String clientID, String transport) {
  	// HashMap keys are case-sensitive, so both spellings of Content-Type are kept.
  	map.put(HTTPRequest.CONNECTION_ID, clientID);
  	map.put(HTTPRequest.CLIENT_TRANSPORT, transport);
  	map.put("Content-Type", "application/octet-stream");
  	map.put("content-type", "application/octet-stream");
  }
}
