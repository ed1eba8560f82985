/*
 * Tests ClientMultiplexer against a Jetty server path that relays mux messages. It covers the
 * static muxmessage check, relaying between two connections on one channel, and how a failed send
 * is reported. Each facade gets its own multiplexer and a Channel with the same name. relayed
 * unwraps what a listener received and returns the message that was sent.
 */
package oracle.utilities.client.utils.muliplexing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import oracle.generic.ws.client.ClientFacade;
import oracle.generic.ws.client.RecordingListener;
import oracle.websocket.exceptions.WebSocketNotConnectedException;

import org.eclipse.jetty.server.Server;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

class ClientMultiplexerTest {
  @Test
  void recognisesMultiplexerMessages() {
    // Only a muxmessage key whose value is a JSON object counts. A string value, a different key,
    // or text that fails to parse all give false.
    assertTrue(ClientMultiplexer.isMultiplexerMessage("{\"muxmessage\":{\"id\":\"C\",\"message\":\"m\"}}"));
    assertFalse(ClientMultiplexer.isMultiplexerMessage("{\"muxmessage\":\"m\"}"));
    assertFalse(ClientMultiplexer.isMultiplexerMessage("{\"appdata\":{\"text\":\"m\"}}"));
    assertFalse(ClientMultiplexer.isMultiplexerMessage("not JSON"));
  }

  static String relayed(RecordingListener rec) throws Exception {
    // substring(5) drops the listener's text: prefix. The relay puts the sent muxmessage as a
    // string inside appdata.text, so the text is parsed twice.
    String text = new JSONObject(rec.next("text:").substring(5)).getJSONObject("appdata").getString("text");
    assertTrue(ClientMultiplexer.isMultiplexerMessage(text));
    return new JSONObject(text).getJSONObject("muxmessage").getString("message");
  }

  @Test
  void channelMessagesReachRegisteredConnectionsOnly() throws Exception {
    Server server = StandInServer.start(new int[] { 0 }, new int[0], false);
    String url = "ws://localhost:" + RecordingListener.port(server, 0) + "/mux-board/muxed-chat";
    RecordingListener recA = new RecordingListener();
    RecordingListener recB = new RecordingListener();
    ClientFacade facadeA = new ClientFacade(url, new String[] { "WebSocket" }, recA);
    // Putting the two sides on different transports checks that the relay also reaches a
    // long-polling client.
    ClientFacade facadeB = new ClientFacade(url, new String[] { "XMLHttpRequest" }, recB);
    try {
      assertTrue(facadeA.init());
      assertTrue(facadeB.init());
      ClientMultiplexer.Channel channelA = new ClientMultiplexer(facadeA).createChannel("CHANNEL");
      ClientMultiplexer.Channel channelB = new ClientMultiplexer(facadeB).createChannel("CHANNEL");
      // B is not registered yet. If it had received "before B", relayed(recB) below would return
      // that message and fail.
      channelA.register();
      channelA.send("before B");
      assertEquals("before B", relayed(recA));

      channelB.register();
      Thread.sleep(300); // the long polling send and the WebSocket send race to the server
      channelA.send("to both");
      assertEquals("to both", relayed(recA));
      assertEquals("to both", relayed(recB));

      // After B unregisters, the 500 ms poll below must find no event of any kind on B's queue,
      // not just no text.
      channelB.unregister();
      Thread.sleep(300);
      channelA.send("after B left");
      assertEquals("after B left", relayed(recA));
      assertNull(recB.events.poll(500, TimeUnit.MILLISECONDS));
    } finally {
      // These calls sit in finally so both connections end even when an assertion fails.
      facadeA.bye();
      facadeB.bye();
      server.stop();
    }
  }

  @Test
  void sendFailureReachesListenersAndCaller() throws Exception {
    Server server = StandInServer.start(new int[] { 0 }, new int[0], false);
    try {
      ClientFacade facade = new ClientFacade("ws://localhost:" + RecordingListener.port(server, 0) + "/mux-board/muxed-chat", new String[] { "WebSocket" }, new RecordingListener());
      assertTrue(facade.init());
      // Calling bye before the channel is used leaves the WebSocket closed, so the send below
      // fails inside the facade.
      facade.bye();
      ClientMultiplexer.Channel channel = new ClientMultiplexer(facade).createChannel("CHANNEL");
      List<Exception> errors = new ArrayList<Exception>();
      // Only onError records anything. The other callbacks do nothing.
      channel.addChannelListener(new ClientMultiplexer.ChannelListener() {
        public void onConnect(String request) {
        }

        public void onDisconnect(String request) {
        }

        public void onMessage(String message) {
        }

        public void onError(Exception error) {
          errors.add(error);
        }

        public void onSend(String message) {
        }
      });
      // Channel.send first calls onSend. Its request then catches the RuntimeException, hands it
      // to onError and rethrows it, so the same instance must show up in both places.
      WebSocketNotConnectedException thrown = assertThrows(WebSocketNotConnectedException.class, () -> channel.send("too late"));
      assertEquals(List.of(thrown), errors);
    } finally {
      server.stop();
    }
  }
}
