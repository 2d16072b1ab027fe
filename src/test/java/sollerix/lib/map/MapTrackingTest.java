/*
 * Exercises the GPS-driven behaviour of the map screen. It covers recording a track through start,
 * pause, resume, stop and save, following the location, showing coordinates in different formats,
 * switching the statistics panel and running the trip service. fix pushes a location through
 * Robolectric's location manager shadow, and openWithGps enables the GPS provider before the map
 * opens. The static time and altitude fields are used by every call to fix, including calls from
 * other test classes. popupChoice and popupShows work on the left popup menu, and floatingMenu
 * finds the floating menu anywhere in the view tree.
 */
package sollerix.lib.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.oscim.core.MapPosition;
import org.oscim.core.MercatorProjection;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.TestApp;
import sollerix.lib.gps.MgrsFormatter;
import sollerix.lib.maps.data.adventures.TrackStats;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TripService;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.activities.TrackEditDialog;
import sollerix.lib.controls.floatingmenu.FloatingMenu;
import sollerix.lib.tracking.TrackList;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.TrackingService;

@RunWith(RobolectricTestRunner.class)
public class MapTrackingTest {

	/**
	 * GPS time of the last fix; each fix adds 5000 ms, so successive fixes are five seconds apart
	 * however fast the test runs.
	 */
	private static long time = System.currentTimeMillis();
	/**
	 * Altitude given to each fix; a test raises it to simulate a climb and sets it back to 200
	 * afterwards.
	 */
	static double altitude = 200;

	/** A GPS fix as Android's location manager delivers it. */
	public static void fix(double lat, double lon) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAltitude(altitude);
		// Accuracy and speed are in metres and metres per second, as Location stores them.
		l.setAccuracy(5);
		l.setSpeed(1.5f);
		time += 5000;
		l.setTime(time);
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// simulateLocation hands the fix to the registered listeners, and the idle then runs their
		// main-thread work.
		shadowOf(lm).simulateLocation(l);
		ShadowLooper.idleMainLooper();
	}

	public static ActivityMap openWithGps() throws Exception {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Enabled before the map opens, so the map starts with the GPS provider available.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		return MapScreenTest.openFromStart(true);
	}

	/**
	 * Each round drains the main looper and then sleeps 50 ms to give background threads time, so
	 * idle(20) is about one second.
	 */
	static void idle(int times) throws InterruptedException {
		for (int i = 0; i < times; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
	}

	@Test
	@Config(qualifiers = "w480dp-h800dp")
	public void trackStartPauseResumeStopAndSave() throws Exception {
		ActivityMap map = openWithGps();
		// Without a GPS fix tracking does not start, and the user is told to wait.
		shadowOf(map).clickMenuItem(R.id.action_tracking_start);
		AlertDialog wait = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("\n" + map.getString(R.string.msg_wait_for_gps_fix) + "\n", shadowOf(wait).getMessage().toString());
		// The wait dialog is dismissed so later lookups of the latest dialog do not find it.
		wait.dismiss();
		assertFalse(Tracker.isTrackingActive());

		fix(36.970, 24.720);
		shadowOf(map).clickMenuItem(R.id.action_tracking_start);
		// Two seconds of looper time let tracking start before its state is checked.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Tracker tracker = Tracker.getInstance();
		// isSuspended is true while recording; after stop and save it is false, as the last
		// assertion checks.
		assertTrue(tracker.isSuspended());
		for (int i = 1; i <= 5; i++) {
			// Altitude goes 210, 220, 230, 240, 250 over the five fixes, while latitude and
			// longitude each step by 0.001.
			altitude = 200 + 10 * i; // a climb
			fix(36.970 + i * 0.001, 24.720 + i * 0.001);
		}
		// Reset so later fixes, in this test and in others, use the base altitude again.
		altitude = 200;
		// the track's distance and speed show while it is recorded
		TestApp.assertOnScreen(map.findViewById(R.id.txtDistanceLeftTrack), map.findViewById(R.id.txtSpeed));

		// The menu is found once, and its items are then checked as pause and resume change them.
		FloatingMenu menu = floatingMenu(map.getWindow().getDecorView());
		assertTrue(menu.hasItem(R.id.action_tracking_stop));
		shadowOf(map).clickMenuItem(R.id.action_tracking_pause);
		assertTrue(tracker.isPaused());
		assertTrue(menu.hasItem(R.id.action_tracking_resume));
		assertFalse(menu.hasItem(R.id.action_tracking_pause));
		shadowOf(map).clickMenuItem(R.id.action_tracking_resume);
		assertFalse(tracker.isPaused());
		assertTrue(menu.hasItem(R.id.action_tracking_pause));

		// the position shared with the track box left empty goes without the track
		map.onOptionsItemSelected(new RoboMenuItem(R.id.action_share_location));
		ShadowLooper.idleMainLooper();
		String kml = MapShareTest.shareWithoutMapOrPhoto();
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(map).getNextStartedActivity().getAction());
		assertFalse(kml, kml.contains("LineString"));

		shadowOf(map).clickMenuItem(R.id.action_tracking_stop);
		// About a second of idling gives the stop time to show the track edit dialog.
		idle(20);
		TrackEditDialog edit = (TrackEditDialog) map.getSupportFragmentManager().findFragmentByTag("Track");
		AlertDialog dialog = (AlertDialog) edit.getDialog();
		// The name field starts empty with a proposed name as its hint; saving with the field
		// still empty keeps the hint as the name, as the assertion below shows.
		String offered = ((TextView) dialog.findViewById(R.id.txtName)).getHint().toString();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TrackList tracks = new TrackList();
		// The track list is rebuilt each round until the saved track appears, for up to 60 rounds
		// of about 50 ms.
		for (int i = 0; i < 60 && tracks.isEmpty(); i++) {
			idle(1);
			tracks = new TrackList();
		}
		assertEquals(offered, tracks.get(0).getName());
		assertTrue(tracks.get(0).getPointsCount() > 0);
		// Ascent is above 0 from the climb, and descent is exactly 0 because the altitude never
		// fell while recording.
		assertTrue(tracks.get(0).getAscent() > 0);
		assertEquals(0, tracks.get(0).getDescent(), 0);
		assertFalse(tracker.isSuspended());
	}

	/**
	 * Depth-first search of the view tree; returns the first FloatingMenu met, or null when there
	 * is none.
	 */
	static FloatingMenu floatingMenu(View view) {
		if (view instanceof FloatingMenu)
			return (FloatingMenu) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				FloatingMenu found = floatingMenu(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	/** Clicks the popup menu row with this title, then the item at this position of the menu it opens. */
	static void popupChoice(ActivityMap map, int title, int position) {
		// Opens the left popup; its rows are matched by their visible text against the title
		// string.
		map.findViewById(R.id.btnLeftMenu).performClick();
		ViewGroup popup = (ViewGroup) map.findViewById(R.id.popupLeft);
		// Every row whose text matches is clicked.
		for (int i = 0; i < popup.getChildCount(); i++)
			if (((TextView) popup.getChildAt(i)).getText().toString().equals(map.getString(title)))
				popup.getChildAt(i).performClick();
		ShadowLooper.idleMainLooper();
		// Both the coordinates and the statistics choices are made in the list of the dialog
		// fragment tagged Statistics.
		ListView list = ((AlertDialog) ((DialogFragment) map.getFragmentManager().findFragmentByTag("Statistics")).getDialog()).getListView();
		// The row view comes from the adapter itself, so the click carries the view, position and
		// id that a real tap would.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Reports whether the popup row with this title is visible; it also returns false when no row
	 * has that text.
	 */
	static boolean popupShows(ActivityMap map, int title) {
		ViewGroup popup = (ViewGroup) map.findViewById(R.id.popupLeft);
		for (int i = 0; i < popup.getChildCount(); i++)
			if (((TextView) popup.getChildAt(i)).getText().toString().equals(map.getString(title)))
				return popup.getChildAt(i).getVisibility() == View.VISIBLE;
		return false;
	}

	@Test
	public void followLockCoordinatesAndStatistics() throws Exception {
		ActivityMap map = openWithGps();
		fix(36.975, 24.725);
		shadowOf(map).clickMenuItem(R.id.action_location_center);
		MapPosition end = map.getMap().getMapPosition();
		// The animator's end position is added to the current one, so the check is on where the
		// centring animation ends, not where the map is now.
		end.x += map.getMap().animator().getEndPosition().x;
		end.y += map.getMap().animator().getEndPosition().y;
		assertEquals(36.975, MercatorProjection.toLatitude(end.y), 1e-6);

		assertTrue(popupShows(map, R.string.action_location_lock_on));
		shadowOf(map).clickMenuItem(R.id.action_location_lock_on);
		// The lock is stored in Preferences, and the popup swaps the lock-on row for lock-off.
		assertTrue(Preferences.getInstance().isCenterLocation());
		assertFalse(popupShows(map, R.string.action_location_lock_on));
		assertTrue(popupShows(map, R.string.action_location_lock_off));
		// Locked, the map follows each new fix (moves closer in time than their duration are dropped).
		Thread.sleep(1100);
		fix(36.985, 24.735);
		end = map.getMap().getMapPosition();
		end.y += map.getMap().animator().getEndPosition().y;
		assertEquals(36.985, MercatorProjection.toLatitude(end.y), 1e-6);
		// Unlocked, a new fix leaves the map where it is.
		shadowOf(map).clickMenuItem(R.id.action_location_lock_off);
		Thread.sleep(1100);
		fix(36.990, 24.740);
		end = map.getMap().getMapPosition();
		end.y += map.getMap().animator().getEndPosition().y;
		// Still 36.985, the position of the last fix before unlocking.
		assertEquals(36.985, MercatorProjection.toLatitude(end.y), 1e-6);

		// Coordinates menu: DMS labels the latitude N and the longitude E.
		popupChoice(map, R.string.label_settings_position, 2);
		map.getMap().setMapPosition(36.9612, 24.718, 1 << 15);
		fix(36.9612, 24.718);
		// 36.9612 gives 0.9612 × 60 = 57.672 minutes, and 0.672 × 60 = 40.32 seconds, shown as 57'
		// 40''.
		assertEquals("36\u00b0 57' 40'' N", ((TextView) map.findViewById(R.id.txtStatus1)).getText().toString());
		// 24.718 gives 0.718 × 60 = 43.08 minutes, and 0.08 × 60 = 4.8 seconds, shown as 4, so the
		// seconds are cut rather than rounded.
		assertEquals("24\u00b0 43' 4'' E", ((TextView) map.findViewById(R.id.txtStatus2)).getText().toString());
		// UTM (its last item) shows the MGRS grid text in place of latitude/longitude.
		popupChoice(map, R.string.label_settings_position, 4);
		// The preference holds the type's code as a string.
		assertEquals(Integer.toString(Shared.CoordinatesType.UTM.getCode()), Preferences.getInstance().getCoordinatesOutput());
		// The status shows the map centre's coordinates (the cross); the user moves the map there.
		map.getMap().setMapPosition(36.976, 24.726, 1 << 15);
		fix(36.976, 24.726);
		// In UTM mode the latitude view is hidden and the grid text goes to txtStatus3.
		assertEquals(View.INVISIBLE, map.findViewById(R.id.txtStatus1).getVisibility());
		assertEquals(MgrsFormatter.format(36.976, 24.726), ((TextView) map.findViewById(R.id.txtStatus3)).getText().toString());
		// the northernmost band, X, reaches 84 degrees
		assertTrue(MgrsFormatter.format(82, 24.726).startsWith("35X "));

		// Statistics menu: the second type shows the GPS panel alone.
		popupChoice(map, R.string.action_statistics_type, 1);
		assertEquals(Shared.StatisticsType.TypeB, Preferences.getInstance().getStatisticsType());
		assertEquals(View.VISIBLE, map.findViewById(R.id.frameStatus2).getVisibility());
		assertEquals(View.INVISIBLE, map.findViewById(R.id.frameStatus1).getVisibility());
	}

	@Test
	public void tripServiceCountsFixes() throws Exception {
		ActivityMap map = openWithGps();
		shadowOf(map).clickMenuItem(R.id.action_trip_service);
		// Choosing the item only requests the service; the shadow records the intent, and the test
		// starts the service from it by hand.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(TripService.class.getName(), started.getComponent().getClassName());
		// startCommand(0, 1) passes no flags and start id 1.
		Robolectric.buildService(TripService.class, started).create().startCommand(0, 1);
		ShadowLooper.idleMainLooper();
		for (int i = 0; i < 6; i++)
			fix(36.970 + i * 0.0001, 24.720);
		TrackStats trip = TripService.getInstance().getTripData();
		// The trip's distance (metres) grows with the fixes, and its position is the last fix.
		assertTrue(trip.getDistance3d() > 0);
		// 36.970 + 5 × 0.0001 = 36.9705, the latitude of the last fix.
		assertEquals(36.9705, trip.getTrackPoint().getLatitude(), 1e-6);
	}
}
