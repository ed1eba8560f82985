/*
 * Connects to a WebSocket server through a client facade, opens a named multiplex channel on that
 * connection and sends three text messages over the channel, printing each reply and its delay.
 * Replies arrive as JSON text at ServerListener, which acts only on those whose appdata text is a
 * multiplexer message. For those, it extracts the inner message, hex-dumps it when its type is
 * "encoded", stores it and wakes the waiter thread registered for the current message. The channel
 * is created and registered after init and before any send. On exit it is unregistered before the
 * connection is closed and the JVM stopped.
 */
package samples.generic;

import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import oracle.generic.ws.client.ClientFacade;
import oracle.generic.ws.client.ServerListenerAdapter;
import oracle.utilities.client.utils.encoding.BASE64Decoder;
import oracle.utilities.client.utils.muliplexing.ClientMultiplexer;
import oracle.websocket.exceptions.WebSocketNotConnectedException;

import org.json.JSONObject;

/**
 * A sample of an application that connects to a WebSocket server, as a client.
 *
 * This is intended to be run with the mux-board web service.
 * It will send a series of messages (see nbloop) over a multiplex channel, and display
 * the response.
 */
public class MultiplexClient
{
  /**
   * Channel name passed to createChannel and echoed in every channel log line.
   */
  private final static String CHANNEL_NAME  = "CHANNEL_JAVA";
  /**
   * Formats elapsed seconds with three decimals; for example, 250 ms gives 0.25, printed as
   * "0.250".
   */
  private final static NumberFormat FMT_X_000  = new DecimalFormat("#0.000");
  private static ServerListener appLogicOne = null;
  private static ClientFacade clientOne = null;

  /**
   * Endpoint can be overridden with -Dserver.uri; the default applies only when the property is
   * unset.
   */
  private static String serverURI = System.getProperty("server.uri", "ws://dev-host.example:8080/mux-board/muxed-chat");

  public static void main(String[] args)
  {   
    appLogicOne = new ServerListener(System.getProperty("verbose", "false").equals("true"));
    // Declared outside the try so the finally block can unregister it; it stays null if a failure
    // comes before createChannel, and then unregister is skipped.
    ClientMultiplexer.Channel channel = null;

    try
    {    
      clientOne = new ClientFacade(serverURI, new String[] { "WebSocket", "XMLHttpRequest" }, appLogicOne);  
      // The connection must be initialised before a multiplexer and channel are built on top of
      // it.
      clientOne.init();

      /*
       * Now, register a multiplex channel on top of this.
       */

      ClientMultiplexer mux = new ClientMultiplexer(clientOne);
      channel = mux.createChannel(CHANNEL_NAME);
      // Only logs channel events, reading the verbose property on each call. The reply the waiter
      // prints comes from ServerListener.onMessage, not from this listener.
      ClientMultiplexer.ChannelListener channelListener =
        new ClientMultiplexer.ChannelListener()
        {
          @Override
          public void onConnect(String request)
          {
            if (System.getProperty("verbose", "false").equals("true"))
              System.out.println("Connectecting on [" + CHANNEL_NAME + "]");            
          }

          @Override
          public void onDisconnect(String request)
          {
            if (System.getProperty("verbose", "false").equals("true"))            
            System.out.println("Disonnectecting from [" + CHANNEL_NAME + "]");
          }

          @Override
          public void onMessage(String message)
          {
            if (System.getProperty("verbose", "false").equals("true"))            
            System.out.println("Message for [" + CHANNEL_NAME + "] :" + message);
          }

          @Override
          public void onError(Exception error)
          {
            System.err.println("Error for [" + CHANNEL_NAME + "] :");
            error.printStackTrace();
          }

          @Override
          public void onSend(String message)
          {
            if (System.getProperty("verbose", "false").equals("true"))            
            System.out.println("Sending message for [" + CHANNEL_NAME + "] :" + message);
          }
        };
      channel.addChannelListener(channelListener);
      // The listener is attached before register so it is already in place for any callback the
      // registration triggers.
      channel.register();

      int nbloop = 3;
      for (int i=0; i<nbloop; i++)
      {
        final String stuff = "Some stuff ";
        // Waits on its own monitor for up to 5 s. ServerListener notifies this same Thread object,
        // so the wait ends early when a multiplexer reply arrives; otherwise it ends at the
        // timeout and prints whatever getData then holds.
        Thread expectServerResponseOne = 
          new Thread() 
          {
            public void run()
            {
              synchronized (this)
              {    
                try
                {
                  long timeout = 5000L; // five sec.
                  long now = System.currentTimeMillis();
                  this.wait(timeout);
                  String received = appLogicOne.getData();
                  System.out.println("Received from server after " + FMT_X_000.format((System.currentTimeMillis() - now) / 1000f) + " s :" + received);
                }
                catch (InterruptedException ie)
                {
                  ie.printStackTrace();
                }
              }          
            }
          };

        // Registered before start and before the send so the listener knows which monitor to
        // notify for this message.
        appLogicOne.setClientListener(expectServerResponseOne);
        expectServerResponseOne.start();

        int nbtry = 0;
        boolean sent = false;
        // Allows up to 5 attempts with a 100 ms pause after each WebSocketNotConnectedException;
        // any other exception leaves the loop through the outer catch.
        while (!sent && (nbtry < 5))
        {
          try 
          {
            String mess = stuff + "(mess #" + (i + 1) + ", try #" + (nbtry + 1) +")";
            // Sent through the channel rather than on clientOne directly.
            channel.send(mess);
            sent = true;
          }
          catch (WebSocketNotConnectedException wsnce)
          {
            if (System.getProperty("verbose", "false").equals("true"))            
            System.out.println("Re-trying to send the message (" + (nbtry + 1) + ")");
            try { Thread.sleep(100L); } // TODO Make this param'able
            catch (Exception ignore) {}
            nbtry++;
          }
        }
        
        // After five failed attempts this exception skips the remaining messages and goes to the
        // catch and finally blocks.
        if ((nbtry == 5) && !sent)
          throw new RuntimeException("Giving up after 5 attempts to send the message.");
          
        /*
         * Wait for the response from the server.
         */
        expectServerResponseOne.join();
        // Reached only after join returns, once the reply was printed or the 5 s wait ran out.
        System.out.println("GenericClient message #" + (i + 1) + " sent.");
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    finally
    {
      if (channel != null)
      {
        // Errors while unregistering are caught here so bye and exit still run.
        try { channel.unregister(); } catch (Exception ex) { ex.printStackTrace(); }
      }
      if (clientOne != null)
        clientOne.bye();
      System.exit(0);
    }
  }

  /**
   * Receives callbacks from the facade. Only text that decodes to a multiplexer message updates
   * data and wakes the registered waiter thread.
   */
  private static class ServerListener extends ServerListenerAdapter
  {
    private boolean verbose = false;
    private Thread clientListener = null;
    private String data = null;

    public ServerListener(boolean verbose)
    {
      super();
      this.verbose = verbose;
    }

    public void setClientListener(Thread t)
    {
      clientListener = t;
    }

    public String getData()
    {
      return data;
    }

    @Override
    public void onMessage(String mess)
    {
      if (verbose)
        System.out.println("    onMessage. Text message for you:[" + mess + "]");
      /*
       * Check if this message is a Multiplex one (muxmessage key is set).
       * If yes, keep only the message part of the muxmessage.
       * Otherwise, do nothing.
       */ 
      try
      {
        // Non-JSON text, or JSON without appdata.text, throws and is only printed by the outer
        // catch; the waiter is then not notified and runs out its 5 s wait.
        JSONObject json = new JSONObject(mess);
        if (json != null)
        {
          String text = json.getJSONObject("appdata").getString("text");
          // Texts that are not multiplexer messages are ignored: data keeps its previous value and
          // no thread is woken.
          if (ClientMultiplexer.isMultiplexerMessage(text))
          {
            if (verbose)
              System.out.println(text + " IS a multiplex message");
            // Get the message part ([muxmessage][message] => [text] ({"muxmessage":{"id":"CHANNEL_JAVA","message":"9 Blah bl"}})
            JSONObject mux = new JSONObject(text);
            // This local data hides the field of the same name; the field is set only after any
            // decoding below.
            String data = mux.getJSONObject("muxmessage").getString("message");
            try
            {
              // A missing type key throws inside this inner try, which prints "no type" and keeps
              // the message text as it arrived.
              if ("encoded".equals(mux.getJSONObject("muxmessage").getString("type")))
              {
                // Got a byte[], decode it and display it in hexadecimal
                final BASE64Decoder decoder = new BASE64Decoder();
                // Base64 text is turned back into the raw bytes that were sent.
                byte[] ba = decoder.decodeBuffer(data);
                String hexdata = "";
                for (int i=0; i<ba.length; i++)
                {
                  // Masking with 0xFF maps each signed byte to 0..255 before hex conversion; for
                  // example, byte -1 gives 255, "ff", and byte 10 gives "a", padded to "0a", so
                  // bytes {10, -1} produce "0a ff ".
                  String b = Integer.toString(ba[i] & 0x000000FF, 16);
                  while (b.length() < 2)
                    b = "0" + b;                  
                  hexdata += (b + " ");
                }
                data = "Binary Data: " + hexdata;
              }
            }
            catch (Exception ex)
            {
              System.out.println("   ... no type");
            }
            // Stores either the plain text or the hex dump so getData returns it to the waiter.
            this.data = data;

//          TODO Handle multiple messages.
            if (clientListener != null)
              synchronized(clientListener)
              {
                // notify requires holding the waiter's monitor, which is the Thread object its run
                // method waits on.
                clientListener.notify();
              }
          }
        }
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    }

    @Override
    public void onMessage(byte[] bb)
    {
      /*
       * Easy, no multiple messages + no fragmentation.
       */
      if (verbose)
      {
        System.out.println("    onMessage. Message for you (ByteBuffer) ...");
        System.out.println("Length:" + bb.length);
      }
      // Write data to a file
      try
      {
        // Each binary message overwrites binary.xxx in the working directory, writing it one byte
        // at a time.
        FileOutputStream fos = new FileOutputStream("binary.xxx");
        for (int i=0; i<bb.length; i++)
          fos.write(bb[i]);
        fos.close();
        if (verbose)
          System.out.println("... was written in binary.xxx");
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
      
    }

    @Override
    public void onConnect()
    {
      if (verbose)
        System.out.println("    .You're in!");
    }

    @Override
    public void onClose()
    {
      if (verbose)
        System.out.println("    .Connection has been closed...");
    }

    @Override
    public void onError(String error)
    {
      System.out.println("    .Oops! error [" + error + "]");
    }

    @Override
    public void setStatus(String status)
    {
      System.out.println("    .Your status is now [" + status + "]");
    }

    @Override
    public void onPong(String s)
    {
      if (verbose)
        System.out.println("    ." + s);
    }

    @Override
    public void onPing(String s)
    {
      if (verbose)
        System.out.println("    ." + s);
    }

    @Override
    public void onHandShakeSentAsClient()
    {
      if (verbose)
        System.out.println("HS sent as client");
    }

    @Override
    public void onHandShakeReceivedAsServer()
    {
      if (verbose)
        System.out.println("HS received as server");
    }

    @Override
    public void onHandShakeReceivedAsClient()
    {
      if (verbose)
        System.out.println("HS received as client");
    }
  }
}
