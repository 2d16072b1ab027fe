/*
 * Drives the tracking service under Robolectric with simulated GPS fixes, and checks which points
 * reach a listener and which end up in the trackpoints table. setUp starts and binds the service,
 * enables the shadow GPS provider and registers a listener that collects each reported point into
 * heard. fix feeds one location and idles the main looper, so the point is delivered before the
 * next assertion runs. Each test calls startTracking and then startTrip before sending fixes, and
 * reads storedPoints only after stopRecording.
 */
package sollerix.lib.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import sollerix.lib.AppBase;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.gps.GpsTracker;
import sollerix.lib.gps.SatelliteList;
import sollerix.lib.tracking.ActivityProfile;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackingActivity;
import sollerix.lib.tracking.TrackingService;

@RunWith(RobolectricTestRunner.class)
public class TrackingServiceTest {

	private TrackingService service;
	private ShadowLocationManager gps;
	/**
	 * Every point the service reports through onPoint, in arrival order; points sent while saving
	 * is paused are still added here.
	 */
	private final List<TrackPoint> heard = new ArrayList<>();
	/**
	 * Fix time in milliseconds; each fix adds five seconds before stamping, so the first fix is
	 * stamped 1_700_000_005_000.
	 */
	private long time = 1_700_000_000_000L;

	@Before
	public void setUp() {
		AppBase.getInstance().init();
		ServiceController<TrackingService> controller = Robolectric.buildService(TrackingService.class).create();
		controller.startCommand(0, 1);
		// The binder is cast to ServiceBinder to reach the running service object directly, with
		// no ServiceConnection round trip.
		service = ((TrackingService.ServiceBinder) controller.get().onBind(null)).getService();
		LocationManager lm = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
		gps = shadowOf(lm);
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		service.addListener(new TrackingService.TrackingListener() {
			public void onGpsStatus(GpsTracker.GpsFix fix) { }
			public void onSatellitesUpdated(SatelliteList satellites) { }
			public void onPoint(TrackPoint point) { heard.add(point); }
			public void onGpsDisabled() { }
		});
	}

	private void fix(double lat, double lon, float accuracy) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		// A zero accuracy leaves the location with no accuracy set at all, which the service
		// treats as no fix.
		if (accuracy > 0)
			l.setAccuracy(accuracy);
		l.setSpeed(1.5f);
		l.setTime(time += 5000);
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		gps.simulateLocation(l);
		// The simulated location is delivered through the main looper, so without this the
		// listener would not have heard the point yet.
		ShadowLooper.idleMainLooper();
	}

	private int storedPoints() {
		// Opens its own handle and closes it, so each call counts whatever rows are stored at that
		// moment.
		RetryingDatabase db = DatabaseManager.getSecondaryPrimary();
		Cursor c = db.rawQuery("select count(*) from trackpoints", null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		db.close();
		return n;
	}

	@Test
	public void recordsGpsPointsIntoTempDatabaseWithNotification() throws Exception {
		service.startTracking();
		service.startTrip(new ActivityProfile(TrackingActivity.ActivityType.Hike));
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		for (int i = 0; i < 30; i++)
			fix(36.97 + i * 0.0005, 24.72, 5);
		assertEquals(30, heard.size());
		service.stopRecording();
		// Polls at most 50 times at 100 ms, five seconds in all, until all 30 rows appear.
		for (int i = 0; i < 50 && storedPoints() < 30; i++)
			Thread.sleep(100); // the first 25 are saved on their own thread
		assertEquals(30, storedPoints());
		assertFalse(service.isRecording());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void dropsFixlessRepeatedAndCloseWorsePointsAndSavesNoneWhilePaused() throws Exception {
		service.startTracking();
		service.startTrip(new ActivityProfile(TrackingActivity.ActivityType.Hike));
		fix(36.970, 24.72, 5);
		fix(36.970, 24.72, 5); // same place
		// 0.00001 degree of latitude is about 1.1 m, so this fix is close to the kept point but
		// ten times less accurate.
		fix(36.97001, 24.72, 50); // 1 m on, less accurate
		fix(36.971, 24.72, 0); // no accuracy: no fix
		assertEquals(1, heard.size());
		service.pauseSaving();
		fix(36.972, 24.72, 5);
		service.resumeSaving();
		fix(36.973, 24.72, 5);
		// Three points are heard: the first kept fix, the fix sent while paused (which is still
		// reported) and the fix sent after resuming.
		assertEquals(3, heard.size());
		service.stopRecording();
		// Only the first and the last kept fixes are stored; the paused one was reported but not
		// saved.
		assertEquals(2, storedPoints());
	}
}
