/*
 * Gives every ServerListenerInterface callback an empty body, so a listener can extend it and
 * override only the events it needs.
 */
package oracle.generic.ws.client;

/**
 * Adapter implementation for ServerListenerInterface
 * Used to avoid the full implementation.
 */
public abstract class ServerListenerAdapter implements ServerListenerInterface {
  public void onMessage(String mess) {
  }

  public void onMessage(byte[] byteArray) {
  }

  public void onConnect() {
  }

  public void onClose() {
  }

  public void onPong(String data) {
  }

  public void onPing(String data) {
  }

  public void onHandShakeSentAsClient() {
  }

  public void onHandShakeReceivedAsServer() {
  }

  public void onHandShakeReceivedAsClient() {
  }

  /**
   * Errors are dropped unless overridden, including the hand-shake failures that init reports.
   */
  public void onError(String error) {
  }

  public void setStatus(String status) {
  }
}
