/*
 * Callbacks through which ClientFacade and its connections report messages, pings, pongs,
 * hand-shake steps, connection changes, errors and status text to the application.
 */
package oracle.generic.ws.client;

/**
 * To talk to the Client stuff.
 */
public interface ServerListenerInterface {
  public void onMessage(String mess); // -- Text Message

  public void onMessage(byte[] byteArray);

  public void onConnect();

  public void onClose();

  public void onPong(String data);

  public void onPing(String data);

  public void onHandShakeSentAsClient();

  public void onHandShakeReceivedAsServer();

  public void onHandShakeReceivedAsClient();

  public void onError(String error);

  public void setStatus(String status);
}
