// AuthProvider that sends a "login" request to the account server and reads the token from its reply.
package sollerix.lib.authentication;

import sollerix.lib.Shared;
import sollerix.lib.db.lib.JsonRequest;
import sollerix.lib.net.WebClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Runs on the caller's thread: AccountManager calls the authenticator off the main thread.
 */
public class DefaultAuthProvider implements AuthProvider {

    @Override
    public String fetchAuthToken(String accountName, String password, String mail, String authTokenType) throws Exception {

        JsonRequest r = new JsonRequest(mail == null ? accountName : mail, "login");
        r.put("password", password);

        HttpURLConnection conn = WebClient.openConnection(new URL(Shared.AppConfig.getAccountConfig().getUrl()), 30, 30, WebClient.ActionType.Json);
        try {
            conn.setDoOutput(true);
            OutputStream out = conn.getOutputStream();
            try {
                out.write(r.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }

            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }

            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = conn.getInputStream();
            try {
                byte[] buffer = new byte[4096];
                for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                    body.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }

            // Only an "ok" reply carries the token, URL-encoded like the other values of the reply.
            JSONObject obj = new JSONObject(body.toString("UTF-8"));
            if (!obj.getString("response").equals("ok")) {
                return null;
            }
            return WebClient.urlDecode(obj.getJSONObject("data").optString("token", ""));
        } finally {
            conn.disconnect();
        }
    }
}
