package sollerix.lib.start;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import sollerix.adventures.sifnos.AdventureServiceSifnos;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.UserAccount;
import sollerix.lib.TestApp;
import sollerix.lib.activities.ActivityData;
import sollerix.lib.activities.ActivityFavorites;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.activities.ActivityPois;
import sollerix.lib.activities.ActivityAdventures;
import sollerix.lib.activities.ActivityStart;
import sollerix.lib.activities.RegisterDialog;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.download.UpdateDialog;
import sollerix.lib.download.VersionChecker;
import sollerix.lib.help.ActivityAppInfo;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.maps.data.adventures.AppTagInfo;
import sollerix.lib.maps.data.adventures.NamedItemList;
import sollerix.lib.settings.ActivityPreference;
import sollerix.lib.settings.Preferences;

/** The start screen, its updates, registration and adventure chooser. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreenTest {

	private ActivityStart start;
	private String server;

	@Before
	public void open() throws Exception {
		// The code keeps its databases in statics: start each test from a fresh install's.
		for (String db : new String[] { "appDb", "currentDb" }) {
			Field field = DatabaseManager.class.getDeclaredField(db);
			field.setAccessible(true);
			field.set(null, null);
		}
		AppBase.getInstance().reloadPreferences();
		server = TestApp.useStubServer();
		AppBase.getInstance().init();
		AppBase.setResumed(true);
		start = Robolectric.buildActivity(ActivityStart.class).setup().get();
		ShadowLooper.idleMainLooper();
	}

	/** The four sectors of the start menu and the buttons each open their screen. */
	@Test
	public void menuAndButtonsOpenTheirScreens() {
		assertEquals("Sifnos Adventures", ((TextView) start.findViewById(R.id.lblAppName)).getText().toString());
		View menu = start.findViewById(R.id.startMenu);
		Class<?>[] sectors = { ActivityAdventures.class, ActivityPois.class, ActivityMap.class, ActivityAppInfo.class };
		for (int i = 0; i < sectors.length; i++) {
			tapSector(menu, i);
			assertEquals(sectors[i].getName(), next().getComponent().getClassName());
		}

		start.findViewById(R.id.imgFavorites).performClick();
		Intent favourites = next();
		assertEquals(ActivityFavorites.class.getName(), favourites.getComponent().getClassName());
		assertTrue(favourites.getBooleanExtra("start_from_start", false));
		assertFalse(favourites.getBooleanExtra("is_near", false));
		start.findViewById(R.id.imgNearMe).performClick();
		assertTrue(next().getBooleanExtra("is_near", false));
		start.findViewById(R.id.imgData).performClick();
		assertEquals(ActivityData.class.getName(), next().getComponent().getClassName());
		start.findViewById(R.id.imgSettings).performClick();
		assertEquals(ActivityPreference.class.getName(), next().getComponent().getClassName());
		start.findViewById(R.id.imgAppInfo).performClick();
		assertEquals(ActivityAppInfo.class.getName(), next().getComponent().getClassName());
		start.findViewById(R.id.imgSponsor).performClick();
		Intent sponsor = next();
		assertEquals(Intent.ACTION_VIEW, sponsor.getAction());
		assertEquals(start.getString(R.string.http_sponsor), sponsor.getDataString());
	}

	/**
	 * Versions read from the stub, the update dialog lists what is newer, and confirming
	 * downloads the adventure list, imports it and starts the adventure service. (The updates
	 * button itself stays empty with this app's provider, so the test does its part.)
	 */
	@Test
	@Config(qualifiers = "w480dp-h800dp")
	public void updatesDownloadImportAndStartService() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		confirmUpdates();
		for (int i = 0; i < 10; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		// behind the licence gate nothing is downloaded
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(new AdventureList().isEmpty());

		TestApp.passLicence();
		// Preferences caches the mask it read: reload it, as the next launch does
		AppBase.getInstance().reloadPreferences();
		confirmUpdates();
		waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(AdventureServiceSifnos.class.getName(), service.getComponent().getClassName());
		assertFalse(service.getBooleanExtra("SKIP_MAP", true));
		assertFalse(new AdventureList().isEmpty());
	}

	/** Reads the versions, shows the update dialog with all four updates and confirms it to the start screen, as its updates button does. */
	private void confirmUpdates() throws Exception {
		final VersionChecker[] checked = new VersionChecker[1];
		VersionChecker.getInstance(new VersionChecker.VersionListener() {
			@Override
			public void onVersionChecked(VersionChecker checker) {
				checked[0] = checker;
			}
		});
		waitFor(() -> checked[0] != null);
		assertTrue(checked[0].mapNeedsUpdate() && checked[0].dataNeedsUpdate() && checked[0].bookNeedsUpdate());
		UpdateDialog dialog = new UpdateDialog();
		dialog.configure(checked[0], new UpdateDialog.UpdateListener() {
			@Override
			public void onConfirm(VersionChecker updates) {
				start.onUpdate(updates);
			}

			@Override
			public void onCancel() {
			}
		});
		dialog.show(start.getSupportFragmentManager(), "SelectUpdates");
		ShadowLooper.idleMainLooper();
		AlertDialog updates = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = (ListView) updates.findViewById(R.id.list);
		assertEquals(4, list.getAdapter().getCount());
		// each row is drawn with its box to tick
		assertEquals(4, list.getChildCount());
		for (int i = 0; i < 4; i++)
			TestApp.assertOnScreen(list.getChildAt(i).findViewById(R.id.chk));
		updates.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The update dialog that the system restores after a rotation closes instead of failing. */
	@Test
	public void restoredUpdateDialogCloses() {
		ActivityController<ActivityStart> screen = Robolectric.buildActivity(ActivityStart.class).setup();
		UpdateDialog dialog = new UpdateDialog();
		dialog.configure(VersionChecker.getInstance(), null);
		dialog.show(screen.get().getSupportFragmentManager(), "SelectUpdates");
		ShadowLooper.idleMainLooper();
		screen.recreate();
		ShadowLooper.idleMainLooper();
		assertNull(screen.get().getSupportFragmentManager().findFragmentByTag("SelectUpdates"));
	}

	/**
	 * The registration dialog shows its text, then the form; an empty mail or password is
	 * refused, a wrong password is reported, and a known account is stored and closes the dialog.
	 */
	@Test
	public void registrationRefusesEmptyFieldsAndStoresAccount() throws Exception {
		final boolean[] registered = new boolean[1];
		RegisterDialog register = new RegisterDialog();
		register.setInfoResId(R.string.label_register_desc);
		register.setListener(() -> registered[0] = true);
		register.show(start.getFragmentManager(), "Register");
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = (AlertDialog) register.getDialog();
		View form = dialog.findViewById(R.id.frameLogin);
		assertEquals(View.GONE, form.getVisibility());
		Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		ok.performClick();
		assertEquals(View.VISIBLE, form.getVisibility());
		ok.performClick();
		assertEquals("\n" + start.getString(R.string.msg_email) + "\n", message());
		((EditText) dialog.findViewById(R.id.txtMail)).setText("walker@example.org");
		ok.performClick();
		assertEquals("\n" + start.getString(R.string.msg_no_password1) + "\n", message());
		((EditText) dialog.findViewById(R.id.txtPassword)).setText("secret");
		ok.performClick();
		waitFor(() -> message().contains("Wrong"));
		assertTrue(dialog.isShowing());
		assertFalse(UserAccount.load().getDisplayName().length() > 0);

		stubAccount("walker@example.org", "secret");
		ok.performClick();
		waitFor(() -> registered[0]);
		assertFalse(dialog.isShowing());
		assertEquals("walker@example.org", UserAccount.load().getDisplayName());
		// the password is not kept
		assertFalse(Preferences.getInstance().getString("prefs_user_info", "").contains("secret"));
	}

	/**
	 * The drawer's adventure chooser (item 1005) lists the tags and switches the app to the
	 * one chosen. This app's drawer is locked and nothing fills the tag list, so the test sets the
	 * list and clicks item 1005 by reflection.
	 */
	@Test
	public void adventureChooserSwitchesAppTag() throws Exception {
		NamedItemList tags = new NamedItemList();
		tags.add(new AppTagInfo("milos", 31, "Adventures on Milos", "Milos", null));
		tags.add(new AppTagInfo("serifos", 32, "Adventures on Serifos", "Serifos", null));
		Field filter = ActivityStart.class.getDeclaredField("adventureFilter");
		filter.setAccessible(true);
		filter.set(start, tags);
		Method click = ActivityStart.class.getDeclaredMethod("handleClick", int.class);
		click.setAccessible(true);
		click.invoke(start, 1005);
		ShadowLooper.idleMainLooper();
		ListView list = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		shadowOf(list).performItemClick(1);
		ShadowLooper.idleMainLooper();
		assertEquals("serifos", Shared.AppConfig.getApplicationTag());
		assertEquals(32, Shared.AppConfig.getUniqueId());
		assertEquals("Serifos", ((TextView) start.findViewById(R.id.lblAppName)).getText().toString());
		Shared.initAppConfig();
		assertEquals("serifos", Shared.AppConfig.getApplicationTag());
		Shared.AppConfig.applyAppTagInfo(new AppTagInfo("sifnos", 2700, "", "", null));
	}

	/** Creates an account on the stub's account server, as the app's sign-up screen does. */
	private void stubAccount(String mail, String password) throws Exception {
		HttpURLConnection post = (HttpURLConnection) new URL(server + "/mapsvendor.example/api/user.php").openConnection();
		post.setDoOutput(true);
		post.getOutputStream().write(("{\"command\":\"register\",\"id\":\"" + mail + "\",\"data\":{\"password\":\""
				+ password + "\"}}").getBytes("UTF-8"));
		assertEquals(200, post.getResponseCode());
	}

	private static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Taps the middle of sector i of the ring menu (sectors span 45 degrees from 90 degrees, around the right edge). */
	private static void tapSector(View menu, int i) {
		float x0 = menu.getWidth() - 2, y0 = menu.getHeight() / 2 - 2;
		float r = (x0 + x0 / 2.5f) / 2;
		double a = Math.toRadians(112.5 + 45 * i);
		float x = (float) (x0 + r * Math.cos(a)), y = (float) (y0 + r * Math.sin(a));
		long t = SystemClock.uptimeMillis();
		menu.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		menu.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}

	private static Intent next() {
		ShadowLooper.idleMainLooper();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
