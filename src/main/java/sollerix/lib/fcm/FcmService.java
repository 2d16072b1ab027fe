/*
 * Receives Firebase pushes and token changes for the app. A data push is ignored unless it carries
 * an "app" key; otherwise AppBase is initialised and its messaging listener gets the lowercased
 * app id with the data map. A new non-empty token goes to the server through AppBase's
 * registration object.
 */
package sollerix.lib.fcm;

import sollerix.lib.AppBase;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FcmService extends FirebaseMessagingService
{
    private void sendTokenToServer(final String token)
    {
        if (token == null || token.length() == 0)
            return;

        AppBase.getInstance().createRegistration().sendRegistration(token);
    }

    @Override
    public void onDeletedMessages()
    {
        super.onDeletedMessages();
    }

    @Override
    public void onMessageReceived(RemoteMessage message)
    {
        Map<String, String> map = message.getData();
        String app = map.get("app");
        if (app == null) return;
        AppBase.getInstance().init();
        AppBase.getInstance().createMessaging(this).onMessage(app.toLowerCase(), new MessageData(map));
    }

    @Override
    public void onNewToken(String s)
    {
        super.onNewToken(s);
        sendTokenToServer(s);
    }

    @Override
    public void onSendError(String s, Exception e)
    {
        super.onSendError(s, e);
    }

    @Override
    public void onMessageSent(String s)
    {
        super.onMessageSent(s);
    }
}
