/*
 * Callback that receives a push's application id and data.
 */
package sollerix.lib.fcm;

public interface MessageListener
{
	void onMessage(String applicationId, MessageData data);
}
