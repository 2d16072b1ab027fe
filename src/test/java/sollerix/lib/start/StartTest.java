package sollerix.lib.start;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import sollerix.adventures.sifnos.ActivityMain;
import sollerix.adventures.sifnos.AdventureServiceSifnos;
import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.SplashScreen;
import sollerix.lib.StartupScreen;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.activities.ActivityStart;
import sollerix.lib.map.MapTrackingTest;
import sollerix.lib.settings.Preferences;

/** The launcher, its permissions, the map folder, the next screen, and boot. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** Preferences is a static of the code: bind it to this test's application, as ActivityMainBase does. */
	@Before
	public void bindPreferences() {
		AppBase.getInstance().reloadPreferences();
	}

	/** Permissions asked and granted, init runs, the path picker sets the map folder, ActivityStart opens. */
	@Test
	public void launchAsksPermissionsThenPicksMapFolder() {
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
		assertEquals(2, asked.length);
		main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode, asked,
				new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
		assertEquals("geoworks.adventures.sifnos", Shared.AppConfig.getApplicationId());
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowLooper.idleMainLooper();
		assertTrue(Preferences.getMapPath().endsWith("maps/"));
		assertEquals(ActivityStart.class.getName(), next().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	/** A refused permission, a cancelled permission dialog or a cancelled path picker ends the app. */
	@Test
	public void refusalsEndTheApp() {
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(main.isFinishing());
		assertNull(next());

		main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
		main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode, asked,
				new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED });
		assertTrue(main.isFinishing());
		assertNull(next());

		grant();
		main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(main.isFinishing());
		assertNull(next());
		assertEquals("", Preferences.getMapPath());
	}

	/** A permission dialog closed with nothing left to ask, on a first run, keeps the launcher open for the path picker. */
	@Test
	public void permissionDialogClosedOnFirstRunShowsPathPicker() {
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		grant();
		main.onPermissionDialogClosed(false);
		assertFalse(main.isFinishing());
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowLooper.idleMainLooper();
		assertTrue(Preferences.getMapPath().endsWith("maps/"));
		assertNotNull(next());
		assertTrue(main.isFinishing());
	}

	/** A file:// VIEW intent opens the map with FILE_OPEN. */
	@Test
	public void viewIntentOpensFileOnMap() {
		grantWithMapFolder();
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/walk.gpx"));
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class, view).setup().get();
		Intent next = next();
		assertEquals(ActivityMap.class.getName(), next.getComponent().getClassName());
		assertEquals("/sdcard/walk.gpx", next.getStringExtra("FILE_OPEN"));
		assertTrue(main.isFinishing());
	}

	/** With a map folder the start screen opens; with the go-to-map setting the map does. */
	@Test
	public void normalRunOpensStartOrMap() throws Exception {
		grantWithMapFolder();
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		assertEquals(ActivityStart.class.getName(), next().getComponent().getClassName());
		assertTrue(AppBase.isResumed());
		assertTrue(main.isFinishing());
		assertEquals(SplashScreen.class.getName(), nextOverlay());
		assertNull(nextOverlay());

		// straight to the map: the startup overlay too, until its checkbox is cleared
		Preferences.getInstance().putBoolean("gotoMap", true);
		main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		assertEquals(ActivityMap.class.getName(), next().getComponent().getClassName());
		assertFalse(AppBase.isResumed());
		assertEquals(StartupScreen.class.getName(), nextOverlay());
		assertEquals(SplashScreen.class.getName(), nextOverlay());
		Preferences.getInstance().setShowStartUp(false);
		Robolectric.buildActivity(ActivityMain.class).setup();
		assertEquals(SplashScreen.class.getName(), nextOverlay());

		// While a recording runs (started on the map) the map opens without the setting.
		ActivityMap map = MapTrackingTest.openWithGps();
		MapTrackingTest.fix(36.97, 24.72);
		shadowOf(map).clickMenuItem(R.id.action_tracking_start);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Preferences.getInstance().putBoolean("gotoMap", false);
		Robolectric.buildActivity(ActivityMain.class).setup();
		assertEquals(ActivityMap.class.getName(), next().getComponent().getClassName());
	}

	/** Boot re-arms the daily alarm that starts the adventure service; other broadcasts arm nothing. */
	@Test
	public void bootArmsDailyAdventureService() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
		ShadowLooper.idleMainLooper();
		assertNull(alarms.getNextScheduledAlarm());
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, alarm.getType());
		assertEquals(24 * 3600 * 1000L, alarm.getIntervalMs());
		alarm.operation.send();
		assertEquals(AdventureServiceSifnos.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	/** The next screen started, past the system's permission request. */
	/** The next overlay service started (other services skipped), or null. */
	private static String nextOverlay() {
		Intent next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			if (next.getComponent().getClassName().endsWith("Screen"))
				return next.getComponent().getClassName();
		return null;
	}

	private static Intent next() {
		Intent next;
		do {
			next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		} while (next != null && next.getComponent() == null);
		return next;
	}

	private static void grant() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
				android.Manifest.permission.ACCESS_FINE_LOCATION);
	}

	private static void grantWithMapFolder() {
		grant();
		Preferences.getInstance().putString("map_path", RuntimeEnvironment.getApplication().getFilesDir() + "/maps/");
	}
}
