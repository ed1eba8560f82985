package oracle.utilities.client.utils.muliplexing;

import java.util.ArrayList;
import java.util.List;

import oracle.generic.ws.client.ClientFacade;

import org.json.JSONObject;

/**
 * Named channels over one ClientFacade connection, for a mux-board server.
 * <br>Each request is a JSON text sent over the facade:
 * <ul>
 * <li>register a channel: <code>{"muxregister":{"id":"&lt;channel name&gt;"}}</code>
 * <li>unregister it: <code>{"muxunregister":{"id":"&lt;channel name&gt;"}}</code>
 * <li>a message on it: <code>{"muxmessage":{"id":"&lt;channel name&gt;","message":"&lt;message&gt;"}}</code>
 * </ul>
 * The server relays each message on a channel to every connection registered on it, as the text
 * <code>{"appdata":{"text":"&lt;the muxmessage as sent&gt;"}}</code>; a "type":"encoded" in the
 * muxmessage marks a Base64 payload.
 */
public class ClientMultiplexer {
	public final static String MUX_MESSAGE    = "muxmessage";
	public final static String MUX_REGISTER   = "muxregister";
	public final static String MUX_UNREGISTER = "muxunregister";

	private ClientFacade facade;

	public ClientMultiplexer(ClientFacade facade) {
		this.facade = facade;
	}

	public Channel createChannel(String name) {
		return new Channel(name);
	}

	/**
	 * @param text any text
	 * @return true when the text is a JSON object holding a muxmessage object
	 */
	public static boolean isMultiplexerMessage(String text) {
		try {
			return new JSONObject(text).optJSONObject(MUX_MESSAGE) != null;
		} catch (Exception notJson) {
			return false;
		}
	}

	public interface ChannelListener {
		public void onConnect(String request);
		public void onDisconnect(String request);
		public void onMessage(String message);
		public void onError(Exception error);
		public void onSend(String message);
	}

	public class Channel {
		private String name;
		private List<ChannelListener> listeners = new ArrayList<ChannelListener>();

		private Channel(String name) {
			this.name = name;
		}

		public void addChannelListener(ChannelListener listener) {
			listeners.add(listener);
		}

		public void register() {
			String request = request(MUX_REGISTER, new JSONObject().put("id", name));
			for (ChannelListener listener : listeners) {
				listener.onConnect(request);
			}
		}

		public void unregister() {
			String request = request(MUX_UNREGISTER, new JSONObject().put("id", name));
			for (ChannelListener listener : listeners) {
				listener.onDisconnect(request);
			}
		}

		public void send(String message) {
			for (ChannelListener listener : listeners) {
				listener.onSend(message);
			}
			request(MUX_MESSAGE, new JSONObject().put("id", name).put("message", message));
		}

		/**
		 * Sends {"key":content} over the facade. When the facade's send throws, each listener is
		 * told, and the exception goes on to the caller.
		 */
		private String request(String key, JSONObject content) {
			String request = new JSONObject().put(key, content).toString();
			try {
				facade.send(request);
			} catch (RuntimeException ex) {
				for (ChannelListener listener : listeners) {
					listener.onError(ex);
				}
				throw ex;
			}
			return request;
		}
	}
}
