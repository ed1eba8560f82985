/*
 * Callback given response content piece by piece, as the first len bytes of data.
 */
package oracle.utilities.client.utils;

public interface HTTPContentListenerInterface {
	public void onData(byte[] data, int len);

}
