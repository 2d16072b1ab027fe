/*
 * Holds a user's credentials and login session, logs in against a web endpoint and keeps the
 * result in Preferences. login sends the credentials; handleResponse parses the reply, stores
 * expiry and token through save, and reports to the LoginListener. load rebuilds an account from
 * the stored preference values. Every notify method does nothing while no listener is set.
 */
package sollerix.lib;

import sollerix.lib.db.lib.JsonWrapper;
import sollerix.lib.net.HeaderList;
import sollerix.lib.net.WebClient;
import sollerix.lib.net.WebResponse;
import sollerix.lib.settings.Preferences;
import sollerix.lib.utils.DateTime;

import org.json.JSONObject;

public class UserAccount {

	public interface LoginListener {
		void onResult(boolean success);
		void onError(int resId);
		void onMessage(String msg);
	}

	private String displayName = "";
	private String password = "";
	private String username = "";
	private boolean valid;
	private long expiry;
	private String token;
	private LoginListener listener;

	private UserAccount() {
		valid = false;
		expiry = 0;
		token = "";
		updateValidity();
	}

	public UserAccount(String user, String pass) {
		this(user, pass, user);
	}

	public UserAccount(String name, String pass, String user) {
		valid = false;
		expiry = 0;
		token = "";
		this.displayName = trimOrEmpty(name);
		this.password = trimOrEmpty(pass);
		this.username = trimOrEmpty(user);
		// A missing display name falls back to the username, and the account starts valid only
		// when a name is present; updateValidity may still mark it valid.
		if (displayName.length() == 0) displayName = username;
		valid = (displayName.length() > 0);
		updateValidity();
	}

	public static UserAccount empty() {
		return new UserAccount();
	}

	private String trimOrEmpty(String value) {
		if (value == null) return "";
		return value.trim();
	}

	private void notifyError(int resId) {
		if (listener == null) return;
		listener.onError(resId);
	}

	private void handleResponse(WebResponse response) {
		String body = response.getBody();
		// An empty reply reports an error and returns before onResult, so the listener then gets
		// only onError.
		if (body == null || body.length() == 0) {
			notifyError(R.string.msg_registration_error);
			return;
		}

		JsonWrapper json = new JsonWrapper(body);
		boolean logged = false;

		// A reply with an auth field never counts as logged in. Success needs no auth field and a
		// username equal to ours ignoring case; only then are expiry and token stored and saved.
		if (json.has("auth")) {
			boolean auth = json.getBoolean("auth");
			if (!auth) {
				String message = json.getString("message");
				if (message.length() > 0) {
					notifyMessage(message);
				} else {
					notifyError(R.string.msg_registration_error);
				}
			}
		} else {
			String respUser = json.getString("username");
			if (respUser.toLowerCase().equals(username.toLowerCase())) {
				logged = true;
				expiry = json.getLong("exp");
				token = json.getString("token");
				save();
			}
		}
		notifyResult(logged);
	}

	private void notifyResult(boolean success) {
		if (listener == null) return;
		listener.onResult(success);
	}

	public static UserAccount load() {
		Preferences prefs = Preferences.getInstance();
		String payload = prefs.getString("prefs_user_info", "");
		if (payload == null || payload.length() == 0) return empty();
		// split drops trailing empty fields, so "Ann~~" gives one part, and the length checks
		// leave password and username empty.
		String[] parts = payload.split("~");
		String displayName = parts.length > 0 ? parts[0] : "";
		String password = parts.length > 1 ? parts[1] : "";
		String username = parts.length > 2 ? parts[2] : "";
		UserAccount account = new UserAccount(displayName, password, username);
		account.expiry = prefs.getLong("prefs_user_info_exp", 0L);
		account.token = prefs.getString("prefs_user_info_token", "");
		return account;
	}

	private void notifyMessage(String msg) {
		if (listener == null) return;
		listener.onMessage(msg);
	}

	private void updateValidity() {
		// An invalid account stays invalid only for self-guided apps, or for adventure apps that
		// require login; in every other case it becomes valid.
		if (!valid) {
			if (Shared.AppConfig.getAppType() == Shared.AppType.SelfGuided) return;
			if (Shared.AppConfig.getAppType() == Shared.AppType.Adventures && Shared.AppConfig.getAccountConfig().isLoginRequired()) return;
		}
		valid = true;
	}

	public void login(LoginListener l) {
		listener = l;
		WebClient client = new WebClient();
		client.setCallback(new WebClient.ResponseCallback() {
			@Override
			public void onResponse(WebResponse response) {
				UserAccount.this.handleResponse(response);
			}
		});

		HeaderList headers = new HeaderList();
		String payload = "{\"u\":\"%s\",\"p\":\"%s\",\"a\":\"your-app-id\"";
		if (DebugFlags.isDebug()) payload += ",\"dev\":1";
		payload += "}";
		// Values are escaped before formatting, so quotes or backslashes in credentials do not
		// break the JSON body.
		String body = String.format(payload, escapeJson(username), escapeJson(password));
		String url = "http://203.0.113.10:15083/login";
		client.requestWithBody(url, headers, body);
	}

	// Escapes a value for use inside a quoted JSON string
	private static String escapeJson(String value) {
		// quote wraps its result in double quotes, which are cut off here; for the input a"b it
		// gives "a\"b", and this returns a\"b.
		String quoted = JSONObject.quote(value);
		return quoted.substring(1, quoted.length() - 1);
	}

	public String getDisplayName() {
		return displayName;
	}

	public boolean isValid() {
		return valid;
	}

	public boolean isNotExpired() {
		// An expiry of 0 means the session never expires; otherwise expiry is compared with the
		// current time in milliseconds.
		if (expiry == 0) return true;
		DateTime now = new DateTime();
		return (expiry - now.getTimeInMillis()) > 0;
	}

	public String getToken() {
		return token;
	}

	public void save() {
		Preferences prefs = Preferences.getInstance();
		// The middle field is written empty, so the password is not stored and load reads it back
		// as empty.
		prefs.putString("prefs_user_info", displayName + "~~" + username);
		prefs.putLong("prefs_user_info_exp", expiry);
		prefs.putString("prefs_user_info_token", token);
	}
}
