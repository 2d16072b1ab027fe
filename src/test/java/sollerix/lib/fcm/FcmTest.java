/*
 * Checks the push message service, device registration and position upload. Each test builds a
 * data message whose app field must match the app's id in upper case, passes it to FcmService, and
 * then inspects the stored rows, the posted notifications, the intents behind them and the message
 * screen. Registration and upload go to the stub server on background threads, so the tests poll
 * with waitFor, or sleep and idle when the expected outcome is that nothing changes. The position
 * test changes a static config flag through reflection and restores it in finally.
 */
package sollerix.lib.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.TestApp;
import sollerix.lib.activities.ActivityMessage;
import sollerix.lib.authentication.AccountConstants;
import sollerix.lib.authentication.ActivityAuthentication;
import sollerix.lib.authentication.UserAccount;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.PositionUploader;
import sollerix.lib.tracking.TrackPoint;
import sollerix.stubs.StubServer;

/** Push messages, device registration and position upload. */
@RunWith(RobolectricTestRunner.class)
public class FcmTest {

	private Application app;
	private FcmService service;

	@Before
	public void init() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// a device has an Android id; Robolectric's has none
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c2a9e81d0b7c4");
		AppBase.getInstance().init();
		TestApp.useStubServer();
		UserAccount.clearInstance(); // the account of an earlier test, cached in the shared sandbox
		service = Robolectric.buildService(FcmService.class).create().get();
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 100 times, about 5 s, idling the main looper between checks, then asserts
		// the condition so that a timeout fails the test.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** A data message for this app; pairs of key and value follow the type. */
	private void receive(String type, String... pairs) {
		// The app field is set to the application id in upper case; a message for any other app is
		// dropped.
		RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com")
				.addData("app", Shared.AppConfig.getApplicationId().toUpperCase()).addData("type", type);
		for (int i = 0; i < pairs.length; i += 2)
			message.addData(pairs[i], pairs[i + 1]);
		service.onMessageReceived(message.build());
		ShadowLooper.idleMainLooper();
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void messageIsStoredNotifiedAndShown() throws Exception {
		// The message is URL-encoded: + becomes a space and %0A a line break.
		receive("1", "title", "Ferry", "message", "Boat+leaves%0Aat+10", "time", "1700000000000");
		RetryingDatabase db = DatabaseManager.getAppPrimary();
		Cursor c = db.rawQuery("select title, message from app_messages order by _id desc", null);
		c.moveToFirst();
		assertEquals("Ferry", c.getString(0));
		// The line break is stored as <br/>.
		assertEquals("Boat leaves<br/>at 10", c.getString(1));
		c.close();
		db.close();

		Notification n = notifications().get(0);
		assertEquals("Ferry", n.extras.getString(Notification.EXTRA_TEXT));
		// The notification's content intent opens the message screen that shows the stored
		// message.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		ActivityController<ActivityMessage> screen = Robolectric.buildActivity(ActivityMessage.class, open).setup();
		String page = shadowOf((WebView) screen.get().findViewById(R.id.webViewHelp)).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("<h1>Ferry</h1>") && page.contains("<p>Boat leaves<br/>at 10</p>"));
		// a link that no installed app opens leaves the message up
		shadowOf(app).checkActivities(true);
		WebView web = screen.get().findViewById(R.id.webViewHelp);
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "ferry://timetable"));
		screen.pause().stop().destroy();
	}

	@Test
	public void otherAppsAndBadLocationsAreDroppedLinksAndLocationsNotifyAnOpenScreenTakesMessages() throws Exception {
		// A message for another app and a location at latitude 0 both post no notification.
		service.onMessageReceived(new RemoteMessage.Builder("s").addData("app", "other.app").addData("type", "1").build());
		receive("4", "fromUser", "Bob", "latitude", "0", "longitude", "24.7");
		assertEquals(0, notifications().size());

		receive("2", "message", "example.org/ferry");
		Intent link = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://example.org/ferry", link.getDataString());

		receive("4", "fromUser", "Bob", "latitude", "36.97", "longitude", "24.72", "altitude", "120");
		Notification located = notifications().get(0);
		assertEquals(app.getString(R.string.msg_user_location, "Bob"), located.extras.getString(Notification.EXTRA_TEXT));
		// The location notification carries the sender's position as the USER_LOCATION extra.
		FcmMessage at = shadowOf(located.contentIntent).getSavedIntent().getParcelableExtra("USER_LOCATION");
		assertEquals(36.97, at.getLocation().getLatitude(), 1e-9);

		receive("1", "title", "First", "message", "one");
		ActivityController<ActivityMessage> screen = Robolectric.buildActivity(ActivityMessage.class,
				shadowOf(notifications().get(0).contentIntent).getSavedIntent()).setup();
		// While a message screen is open, a new message goes to that screen with a toast: the
		// notification at index 0 still reads First, and the page now holds two.
		receive("1", "message", "two");
		assertEquals("First", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
		assertEquals(app.getString(R.string.msg_new_message), ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf((WebView) screen.get().findViewById(R.id.webViewHelp)).getLastLoadDataWithBaseURL().data.contains("<p>two</p>"));
		screen.pause().stop().destroy();
	}

	@Test
	public void newTokenRegistersTheDeviceUnlessTheServerRefuses() throws Exception {
		Preferences prefs = Preferences.getInstance();
		service.onNewToken("token-1");
		// The token is validated once the stub server accepts the registration.
		waitFor(() -> prefs.getBoolean("firebaseTokenValidated", false));

		// an account the server does not know: the server refuses and the token stays unvalidated
		prefs.putBoolean("firebaseTokenValidated", false);
		UserAccount stranger = new UserAccount();
		stranger.setMail("stranger@example.org");
		AccountManager.get(app).addAccountExplicitly(new Account(stranger.getMail(), AccountConstants.getAccountType()),
				"pw", UserAccount.toBundle(stranger));
		service.onNewToken("token-2");
		// A refusal leaves the flag unchanged, so there is nothing to poll for; the test sleeps
		// and idles instead.
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		assertFalse(prefs.getBoolean("firebaseTokenValidated", false));
	}

	/** The position the account server holds for the account, or null. */
	@SuppressWarnings("unchecked")
	private static Map<String, String> serverPosition(String mail) throws Exception {
		Field accounts = StubServer.class.getDeclaredField("accounts");
		accounts.setAccessible(true);
		// Reads the stub server's static accounts map and takes the position entry of the given
		// account; this throws if the account is absent.
		return (Map<String, String>) ((Map<String, Map<String, Object>>) accounts.get(null)).get(mail).get("position");
	}

	@Test
	public void positionUploadsOnlyWithSharingOnForASignedInAccount() throws Exception {
		Intent intent = new Intent(app, ActivityAuthentication.class).putExtra("args_from_settings", true);
		ActivityAuthentication signIn = Robolectric.buildActivity(ActivityAuthentication.class, intent).setup().get();
		signIn.findViewById(R.id.linkRegister).performClick();
		// The register form fields are filled in the same order as the values below.
		int[] fields = { R.id.txtNameFirst, R.id.txtNameLast, R.id.txtMail, R.id.txtPassword, R.id.txtPasswordVerify };
		String[] values = { "Jane", "Doe", "june@example.org", "pw", "pw" };
		for (int i = 0; i < fields.length; i++)
			((EditText) signIn.findViewById(fields[i])).setText(values[i]);
		signIn.findViewById(R.id.btnRegister).performClick();
		// The sign-in screen finishes once the registration has gone through.
		waitFor(signIn::isFinishing);

		Preferences prefs = Preferences.getInstance();
		prefs.putBoolean("shareLocation", true);
		prefs.putString("shareLocationCondition", "1");
		PositionUploader.loadSettings();
		// With the app config's location sharing off, this point is not uploaded.
		PositionUploader.onNewPoint(new TrackPoint(36.9, 24.7, 10));
		// this app's config has location sharing off; the upload is reached with the config flag on
		Field sharing = Shared.AppConfig.class.getDeclaredField("locationSharing");
		sharing.setAccessible(true);
		sharing.set(null, true);
		try {
			PositionUploader.loadSettings();
			// Condition 1 sends points only while tracking, and nothing is tracking here.
			PositionUploader.onNewPoint(new TrackPoint(36.8, 24.7, 10)); // only while tracking: not sent
			Thread.sleep(500);
			ShadowLooper.idleMainLooper();
			assertNull(serverPosition("june@example.org"));

			prefs.putString("shareLocationCondition", "0");
			PositionUploader.loadSettings();
			PositionUploader.onNewPoint(new TrackPoint(36.97, 24.72, 120.6));
			// Any exception while reading the server's map counts as not uploaded yet.
			waitFor(() -> {
				try {
					return serverPosition("june@example.org") != null;
				} catch (Exception e) {
					return false;
				}
			});
			assertEquals("36.97", serverPosition("june@example.org").get("latitude"));
			// The altitude 120.6 is sent as 120.
			assertEquals("120", serverPosition("june@example.org").get("altitude"));
		} finally {
			// The static flag is reset so that later tests see sharing off again.
			sharing.set(null, false);
		}
	}
}
