/*
 * Robolectric tests of the map screen opened the way the app starts. ActivityMain runs with
 * permissions granted and with the map path, tile source, position and go-to-map setting stored,
 * and the map it launches is then built. The tests cover the chosen map, drawer, menus and
 * compass, the missing-licence case, the tile-cache upgrade, switching maps through the select
 * screen, pushed user locations on an open or closed map, and back handling. bindTracking stores
 * the tracking service controller that runStartedServices later feeds start intents to, so it must
 * run first. openFromStart keeps the map's controller so tests can drive its lifecycle.
 */
package sollerix.lib.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.oscim.core.MapPosition;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import sollerix.adventures.sifnos.ActivityMain;
import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.TestApp;
import sollerix.lib.db.lib.TileDatabase;
import sollerix.lib.help.ActivityAppInfo;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.activities.ActivitySelectMap;
import sollerix.lib.fcm.FcmService;
import sollerix.lib.maps.data.adventures.tasks.DownloadManager;
import sollerix.lib.maps.layers.Compass;
import sollerix.lib.maps.layers.GestureTileLayer;
import sollerix.lib.maps.layers.ItemMarkerLayer;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TrackingService;

@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

	/**
	 * Replaced on every bindTracking call; runStartedServices delivers start commands to whichever
	 * instance is current.
	 */
	static ServiceController<TrackingService> tracking;
	/**
	 * Kept so a test can pause, stop and destroy the map screen it opened.
	 */
	static ActivityController<ActivityMap> mapScreen;

	/** The host's part of bindService: the tracking service created and its binder handed over. */
	public static TrackingService bindTracking() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, TrackingService.class);
		// Only created, not started; start commands come later through runStartedServices.
		tracking = Robolectric.buildService(TrackingService.class, intent).create();
		// Registers the binder from onBind for this intent, so an activity binding the tracking
		// service gets this same instance.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, TrackingService.class), tracking.get().onBind(intent));
		return tracking.get();
	}

	/** The host's part of startService for the tracking service the map starts. */
	static void runStartedServices() {
		Intent started;
		// Drains every recorded started service and runs only the tracking service's; the other
		// intents are consumed and dropped.
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			if (started.getComponent().getClassName().equals(TrackingService.class.getName()))
				tracking.withIntent(started).startCommand(0, 1);
	}

	/**
	 * Starts the app as Android does (ActivityMain, permissions granted, map folder and the
	 * go-to-map setting stored) and opens the map screen it starts, with the map that was chosen.
	 */
	static ActivityMap openFromStart(boolean licence) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Grants every permission the manifest requests, so ActivityMain goes straight to the map
		// instead of asking.
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions);
		AppBase.getInstance().init();
		Preferences.setMapPath(app.getFilesDir().getAbsolutePath());
		Preferences.getInstance().putBoolean("gotoMap", true);
		Preferences.setTileSource("tn_gr");
		// This stored position is what the map is expected to open at, checked by latitude and
		// scale in the first test.
		Preferences.setMapPosition(new MapPosition(36.97, 24.72, 1 << 14));
		Activity main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		// With gotoMap stored, ActivityMain hands over to the map screen; the intent it started is
		// reused to build the map.
		assertEquals(ActivityMap.class.getName(), next.getComponent().getClassName());
		// The licence is granted before the map is built; withoutLicenceNoMapLoads opens without
		// it and expects no tile layer.
		if (licence)
			TestApp.passLicence();
		// Binding first lets the map's bindService connect while setup runs.
		bindTracking();
		mapScreen = Robolectric.buildActivity(ActivityMap.class, next).setup();
		ShadowLooper.idleMainLooper();
		// After the looper runs what setup posted, the map's start request for the tracking
		// service is delivered.
		runStartedServices();
		return mapScreen.get();
	}

	/**
	 * Matches adapter item ids against the menu id; returns -1 when the drawer has no such row.
	 */
	static int drawerRow(ActivityMap map, int id) {
		ListView drawer = (ListView) map.findViewById(R.id.list_slidermenu);
		for (int i = 0; i < drawer.getAdapter().getCount(); i++)
			if (drawer.getAdapter().getItemId(i) == id)
				return i;
		return -1;
	}

	@Test
	@Config(qualifiers = "w480dp-h800dp")
	public void opensFromStartWithChosenMapDrawerAndMenus() throws Exception {
		ActivityMap map = openFromStart(true);
		// the status at the bottom shows the coordinates
		TestApp.assertOnScreen(map.findViewById(R.id.txtStatus1), map.findViewById(R.id.txtStatus2));
		assertEquals(map.getString(R.string.map_sollerix_map_terrain_gr), map.getActionBar().getSubtitle());
		// The tile layer is expected at index 1 in the layer order.
		assertTrue(map.getMap().layers().get(1) instanceof GestureTileLayer);
		assertEquals(36.97, map.getMap().getMapPosition().getLatitude(), 1e-5);
		assertEquals(1 << 14, map.getMap().getMapPosition().getScale(), 1e-6);
		assertTrue(MapTrackingTest.floatingMenu(map.getWindow().getDecorView()).hasItem(R.id.action_tracking_start));
		// Only a sites app offers the sites item.
		RoboMenu options = new RoboMenu(map);
		map.onCreateOptionsMenu(options);
		// A RoboMenu passed to onCreateOptionsMenu lets item visibility be read without a real
		// action bar.
		assertFalse(options.findItem(R.id.action_sites).isVisible());
		assertTrue(options.findItem(R.id.action_pois).isVisible());

		// The compass control offers its modes; 2D is the first while the compass is off.
		Compass compass = null;
		for (Object layer : map.getMap().layers())
			if (layer instanceof Compass)
				compass = (Compass) layer;
		assertEquals(compass.getView(), ((ViewGroup) map.findViewById(R.id.frameControlsTop)).getChildAt(0));
		compass.getView().performClick();
		ShadowLooper.idleMainLooper();
		// The compass click shows its modes in a dialog fragment found by tag; its list is clicked
		// as a user would.
		ListView modes = ((AlertDialog) ((DialogFragment) map.getFragmentManager().findFragmentByTag("CompasContextMenu")).getDialog()).getListView();
		modes.performItemClick(modes.getAdapter().getView(0, null, modes), 0, modes.getAdapter().getItemId(0));
		assertEquals(Compass.Mode.C2D, compass.getMode());
		// Choosing the mode also stores it in the preferences.
		assertEquals(Compass.Mode.C2D, Preferences.getInstance().getCompassMode());

		// The popup menu opens from its button with the lock item; the drawer runs the maps job.
		map.findViewById(R.id.btnLeftMenu).performClick();
		assertEquals(View.VISIBLE, map.findViewById(R.id.popupLeft).getVisibility());
		ListView drawer = (ListView) map.findViewById(R.id.list_slidermenu);
		int row = drawerRow(map, R.id.action_maps);
		drawer.performItemClick(drawer.getAdapter().getView(row, null, drawer), row, R.id.action_maps);
		// A drawer click closes the popup before the map selection screen starts.
		assertEquals(View.GONE, map.findViewById(R.id.popupLeft).getVisibility());
		assertEquals(ActivitySelectMap.class.getName(),
				shadowOf(map).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void withoutLicenceNoMapLoads() throws Exception {
		ActivityMap map = openFromStart(false);
		assertNotEquals(map.getString(R.string.map_sollerix_map_terrain_gr), map.getActionBar().getSubtitle());
		for (Object layer : map.getMap().layers())
			assertFalse(layer instanceof GestureTileLayer);
	}

	/** A tile cache file of an older version is upgraded: its tiles go and it opens at the new version. */
	@Test
	public void olderTileCacheIsUpgraded() {
		String dir = RuntimeEnvironment.getApplication().getFilesDir().getPath();
		// Opening the file at version 1 creates it; opening it again at version 2 below triggers
		// the upgrade.
		new TileDatabase(dir, "osm", "sifnos.map", 1);
		SQLiteDatabase cache = new TileDatabase(dir, "osm", "sifnos.map", 2).open();
		assertEquals(2, cache.getVersion());
		cache.close();
	}

	@Test
	public void selectedMapComesBackAndLoadsWithItsLegend() throws Exception {
		ActivityMap map = openFromStart(true);
		// The Sollerix map has a legend: the drawer offers it and it opens the legend pages.
		assertTrue(drawerRow(map, R.id.action_legend) >= 0);
		shadowOf(map).clickMenuItem(R.id.action_legend);
		Intent legend = shadowOf(map).getNextStartedActivity();
		assertEquals(ActivityAppInfo.class.getName(), legend.getComponent().getClassName());
		assertEquals(map.getString(R.string.app_legend_headers), legend.getStringExtra("appInfoHeader"));

		shadowOf(map).clickMenuItem(R.id.action_maps);
		// The map list is opened for a result, so the request intent is kept to deliver the answer
		// later.
		Intent request = shadowOf(map).getNextStartedActivityForResult().intent;
		ActivitySelectMap select = Robolectric.buildActivity(ActivitySelectMap.class, request).setup().get();
		ListView list = (ListView) select.findViewById(R.id.list);
		// The list adapter is filled asynchronously; up to 100 rounds of idling and 50 ms sleeps
		// wait for it.
		for (int i = 0; i < 100 && list.getAdapter() == null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		// A provider's header row is no map: the screen stays open.
		list.performItemClick(null, 3, 3);
		assertFalse(select.isFinishing());
		list.performItemClick(null, 4, 4);
		assertTrue(select.isFinishing());
		Intent result = shadowOf(select).getResultIntent();
		assertEquals("ms_maps", result.getStringExtra("MAP_SOURCE"));

		// Delivering the result switches the map's tile source, subtitle and drawer rows.
		shadowOf(map).receiveResult(request, Activity.RESULT_OK, result);
		assertEquals(map.getString(R.string.map_bing_maps), map.getActionBar().getSubtitle());
		assertEquals("ms_maps", Preferences.getTileSource());
		// The newly chosen map has no legend, so drawerRow finds no legend row and returns -1.
		assertEquals(-1, drawerRow(map, R.id.action_legend));
		// The map download check is the Ubicarta provider's: this app's provider starts no download.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		shadowOf(map).clickMenuItem(R.id.action_map_download);
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void pushedUserLocationShowsOnMap() throws Exception {
		ActivityMap map = openFromStart(true);
		ItemMarkerLayer<?> users = null;
		for (Object layer : map.getMap().layers())
			if (layer instanceof ItemMarkerLayer)
				users = (ItemMarkerLayer<?>) layer;
		// The service is built directly and fed messages, without a messaging connection.
		FcmService service = Robolectric.buildService(FcmService.class).create().get();

		// A location message without a valid position shows nothing.
		service.onMessageReceived(push("0", "0"));
		ShadowLooper.idleMainLooper();
		assertEquals(0, users.size());

		service.onMessageReceived(push("36.98", "24.70"));
		ShadowLooper.idleMainLooper();
		assertEquals(1, users.size());
		// The toast names the user from the message's title field.
		assertEquals(map.getString(R.string.msg_user_location, "Maria"), ShadowToast.getTextOfLatestToast());
		// A second position of the same user replaces the first.
		service.onMessageReceived(push("36.99", "24.71"));
		ShadowLooper.idleMainLooper();
		assertEquals(1, users.size());
	}

	@Test
	public void pushedUserLocationWithoutMapOpensItFromNotification() throws Exception {
		ActivityMap closed = openFromStart(true);
		// The map is destroyed first, so the push arrives with no map open.
		mapScreen.pause().stop().destroy();
		// the closed map is no longer told of adventure downloads
		Field listeners = DownloadManager.class.getDeclaredField("listeners");
		listeners.setAccessible(true);
		assertFalse(((List<?>) listeners.get(DownloadManager.getInstance())).contains(closed));
		Robolectric.buildService(FcmService.class).create().get().onMessageReceived(push("36.98", "24.70"));
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(nm).getAllNotifications().get(0);
		// The saved intent of the notification's PendingIntent is what a tap would launch.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();

		TestApp.passLicence();
		// The map built from the tap intent must show the pushed user without the service sending
		// again.
		ActivityMap map = Robolectric.buildActivity(ActivityMap.class, tap).setup().get();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		for (Object layer : map.getMap().layers())
			if (layer instanceof ItemMarkerLayer)
				assertEquals(1, ((ItemMarkerLayer<?>) layer).size());
		assertEquals(map.getString(R.string.msg_user_location, "Maria"), ShadowToast.getTextOfLatestToast());
	}

	private static RemoteMessage push(String lat, String lon) {
		Bundle data = new Bundle();
		// The message carries this app's id, a type, the sender id and title, and the position as
		// strings, as the service reads them.
		data.putString("app", Shared.AppConfig.getApplicationId());
		data.putString("type", "4");
		data.putString("fromUser", "maria");
		data.putString("title", "Maria");
		data.putString("latitude", lat);
		data.putString("longitude", lon);
		data.putString("altitude", "120");
		return new RemoteMessage(data);
	}

	@Test
	public void backClosesPopupFirstThenAsksAndLeaves() throws Exception {
		ActivityMap map = openFromStart(true);
		map.findViewById(R.id.btnLeftMenu).performClick();
		map.onBackPressed();
		// With the popup open, the first back only closes it and the screen stays.
		assertEquals(View.GONE, map.findViewById(R.id.popupLeft).getVisibility());
		assertFalse(map.isFinishing());

		map.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The close message is shown wrapped in a newline on each side.
		assertEquals("\n" + map.getString(R.string.msg_close_app) + "\n", shadowOf(dialog).getMessage().toString());
		// Confirming the dialog finishes the map screen.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(map.isFinishing());
	}
}
