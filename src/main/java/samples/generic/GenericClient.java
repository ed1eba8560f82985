/*
 * Connects to a WebSocket server through a client facade, sends three text messages and prints
 * each reply with the time it took to arrive. For each message, main creates a fresh waiter thread
 * and hands it to the listener before sending. The listener's onMessage stores the reply and
 * notifies that thread's monitor, and main joins the waiter before moving to the next message.
 * Sends that fail because the socket is not connected yet are retried. The connection is then
 * closed and the JVM exited, whether the loop finished or threw.
 */
package samples.generic;

import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import oracle.generic.ws.client.ClientFacade;
import oracle.generic.ws.client.ServerListenerAdapter;
import oracle.websocket.exceptions.WebSocketNotConnectedException;

/**
 * A sample of an application that connects to a WebSocket server, as a client.
 *
 * It will send a series of messages (see nbloop) to the server, and display
 * the response.
 */
public class GenericClient
{
  /**
   * Formats elapsed seconds with three decimals; for example, 1234 ms gives 1234/1000f = 1.234,
   * printed as "1.234".
   */
  private final static NumberFormat FMT_X_000  = new DecimalFormat("#0.000");
  /**
   * Shared between main and each waiter thread; the waiter reads the latest reply from it after
   * waking.
   */
  private static ServerListener appLogicOne = null;
  private static ClientFacade clientOne = null;

  /**
   * Endpoint can be overridden with -Dserver.uri; the default applies only when the property is
   * unset.
   */
  private static String serverURI = System.getProperty("server.uri", "ws://192.168.1.1:9876/");

  public static void main(String[] args)
  {   
    appLogicOne = new ServerListener(System.getProperty("verbose", "false").equals("true"));

    try
    {    
      clientOne = new ClientFacade(serverURI, new String[] { "WebSocket", "XMLHttpRequest" }, appLogicOne);  
      // init must run before any send; a send issued while the connection is not up throws
      // WebSocketNotConnectedException, which the retry loop below handles.
      clientOne.init();
      
      int nbloop = 3;
      for (int i=0; i<nbloop; i++)
      {
        final String stuff = "Some stuff ";
        // Waits on its own monitor for up to 5 s. onMessage notifies this same Thread object, so
        // the wait ends early when a reply arrives; otherwise it ends at the timeout and prints
        // whatever getData then holds, which may be null or an earlier reply.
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
        // notify for this message's reply.
        appLogicOne.setClientListener(expectServerResponseOne);
        expectServerResponseOne.start();

        int nbtry = 0;
        boolean sent = false;
        // Allows up to 5 attempts with a 100 ms pause after each failure, about half a second of
        // sleeping in total before giving up.
        while (!sent && (nbtry < 5))
        {
          try 
          {
            clientOne.send(stuff + "(mess #" + (i + 1) + ", try #" + (nbtry + 1) +")");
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
        
        // After five failed attempts this exception skips the remaining messages and goes straight
        // to the catch and finally blocks.
        if ((nbtry == 5) && !sent)
          throw new RuntimeException("Giving up after 5 attempts to send the message.");
          
        /*
         * Wait for the response from the server.
         */
        expectServerResponseOne.join();
        // Reached only after join returns, that is, once the reply was printed or the 5 s wait ran
        // out.
        System.out.println("GenericClient message #" + (i + 1) + " sent.");
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    finally
    {  
      if (clientOne != null)
        clientOne.bye();
      // Runs after bye and ends the JVM, whether the loop completed or threw.
      System.exit(0);
    }
  }

  /**
   * Receives callbacks from the facade; keeps the latest text reply in data and wakes the waiter
   * thread registered for the current message.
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
        System.out.println("    . Text message for you:[" + mess + "]");
      // Each text message replaces the previous one, so getData returns only the latest.
      data = mess;

//    TODO Handle multiple messages.
      if (clientListener != null)
        synchronized(clientListener)
        {
          // notify requires holding the waiter's monitor, which is the Thread object itself, the
          // same one its run method waits on.
          clientListener.notify();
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
        System.out.println("    . Message for you (ByteBuffer) ...");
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
