/*
 * Registers this device's Firebase messaging token with the account server. register() checks the
 * app config and asks Firebase for the instance id; the token arrives later in a callback and goes
 * to sendRegistration(), which builds an "addDevice" JSON request and posts it to the account
 * config URL. The reply lands in onRegistrationResponse(), which may set the token-validated
 * preference.
 */
package sollerix.lib.fcm;

import sollerix.lib.Shared;
import sollerix.lib.authentication.UserAccount;
import sollerix.lib.db.lib.JsonRequest;
import sollerix.lib.deviceid.DeviceIdentifier;
import sollerix.lib.net.WebClient;
import sollerix.lib.net.WebResponse;
import sollerix.lib.settings.Preferences;

import android.os.Build;
import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import org.json.JSONObject;

public class DeviceRegistrar
{
    private boolean isRegistrationAllowed()
    {
        // Registration is refused when the unique id exceeds 1000 or FCM connection is off; for
        // example, id 1001 returns false even with FCM enabled.
        if (Shared.AppConfig.getUniqueId() > 1000)
            return false;

        if (!Shared.AppConfig.isFcmConnect())
            return false;

        return true;
    }

    private void requestToken()
    {
        FirebaseInstanceId instance = FirebaseInstanceId.getInstance();

        if (instance == null)
            return;

        // The token arrives on a later callback, so register() returns before anything is sent; a
        // null or empty token ends the flow silently.
        instance.getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>()
        {
            @Override
            public void onSuccess(InstanceIdResult result)
            {
                String token = result.getToken();

                if (token == null || token.length() == 0)
                    return;

                sendRegistration(token);
            }
        });
    }

    public void register()
    {
        if (!isRegistrationAllowed())
            return;

        requestToken();
    }

    public void sendRegistration(final String token)
    {
        // Checked again here because this public method can be reached without going through
        // register().
        if (!Shared.AppConfig.isFcmConnect())
            return;

        JsonRequest request = buildRegistrationRequest(token);
        // A null request means there is no FCM app id, or a mail address is required and there is
        // no account; nothing is sent.
        if (request == null) return;
        WebClient wc = new WebClient();
        wc.setCallback(new WebClient.ResponseCallback()
        {
            @Override
            public void onResponse(WebResponse response)
            {
                onRegistrationResponse(token, response);
            }
        });
        wc.requestWithParams(Shared.AppConfig.getAccountConfig().getUrl(),  request);
    }

    protected void onRegistrationResponse(String token, WebResponse response)
    {
        // A non-OK status, or an "error" reply whose message can be read, returns before the token
        // is marked validated; an "ok" reply, any other reply value and a body that fails to parse
        // all reach the last line.
        if (response.getStatus() != WebResponse.StatusCodeType.OK)
            return;

        try
        {
            JSONObject obj = new JSONObject(response.getBody());
            String responseStr = obj.getString("response");

            if (responseStr.equals("ok"))
            {
                // ok
            }
            else if (responseStr.equals("error"))
            {
                String errorStr = obj.getString("message");

                if (errorStr.length() > 0)
                    Log.e("SampleApp", errorStr);

                return;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        Preferences.setFirebaseTokenValidated(true);
    }

    protected JsonRequest buildRegistrationRequest(String token)
    {
        String appId = Shared.AppConfig.getFcmAppId();

        if (appId == null)
            return null;

        // The literal "empty" is sent as the user when there is no account and the config does not
        // require a mail address.
        String user = "empty";

        UserAccount account = UserAccount.getInstance();

        if (account == null)
        {
            if (Shared.AppConfig.isFcmMailRequired())
                return null;
        }
        else
        {
            user = account.getMail();
        }

        JsonRequest request = new JsonRequest(user, "addDevice");
        request.put("deviceId", DeviceIdentifier.getAndroidId());
        request.put("deviceName", Build.MANUFACTURER + " " + Build.MODEL);
        request.put("deviceVersion", Build.VERSION.RELEASE);
        request.put("deviceType", "Android");
        request.put("cloudMessagingID", token);
        request.put("receiveMessages", true);
        request.put("vendor", appId);
        request.put("application", Shared.AppConfig.getApplicationId());

        return request;
    }
}
