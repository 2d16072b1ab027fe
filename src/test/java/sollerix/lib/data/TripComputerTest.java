/*
 * Checks the trip computer and the GPS info screen by feeding simulated GPS fixes, GPS status
 * events, NMEA sentences and compass events. The Gps shadow keeps the app's GpsStatus listeners in
 * static lists, so a test can call them directly and answer getGpsStatus with satellites it has
 * set. setUp binds the tracking service through the app's tracking intent and enables the GPS
 * provider. Each fix call advances the fix time by 30 s and idles the main looper, so that
 * listeners have run before the screen text is read.
 */
package sollerix.lib.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowLooper;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityData;
import sollerix.lib.activities.ActivityGpsInfo;
import sollerix.lib.activities.ActivityTripComputer;
import sollerix.lib.maps.data.list.TripListFragment;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TrackingService;
import sollerix.lib.tracking.TripService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TripComputerTest.Gps.class)
public class TripComputerTest {

	/**
	 * Android 11 dropped the GpsStatus listeners the app (target SDK 28) registers; this host is
	 * SDK 35, so they are kept here and fed the way Android 9 feeds them.
	 */
	@Implements(LocationManager.class)
	public static class Gps extends ShadowLocationManager {
		/**
		 * These lists are static and outlive a test, so setUp clears them.
		 */
		static final List<GpsStatus.Listener> status = new ArrayList<>();
		static final List<GpsStatus.NmeaListener> nmea = new ArrayList<>();
		/**
		 * Set by a test before it fires a status event, so that getGpsStatus reports these
		 * satellites.
		 */
		static android.location.GnssStatus satellites;

		@Implementation
		protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
			return status.add(listener);
		}

		@Implementation
		protected void removeGpsStatusListener(GpsStatus.Listener listener) {
			status.remove(listener);
		}

		@Implementation
		protected boolean addNmeaListener(GpsStatus.NmeaListener listener) {
			return nmea.add(listener);
		}

		@Implementation
		protected GpsStatus getGpsStatus(GpsStatus old) {
			// Builds the status from the satellites set by the test, with a time to first fix of
			// 0.
			return GpsStatus.create(satellites, 0);
		}
	}

	/**
	 * Fix times start from this fixed instant and are advanced by 30 s per fix, so speeds come out
	 * of the distance per 30 s.
	 */
	private long time = 1_700_000_000_000L;

	@Before
	public void setUp() throws Exception {
		DataSetup.start();
		Gps.status.clear();
		Gps.nmea.clear();
		// TripService binds the tracking service the way Android does: through the app's intent
		TrackingService tracking = Robolectric.buildService(TrackingService.class).create().get();
		shadowOf(AppBase.getInstance()).setComponentNameAndServiceForBindServiceForIntent(
				AppBase.getInstance().newTrackingIntent(), new ComponentName(AppBase.getInstance(), TrackingService.class),
				tracking.onBind(null));
		// The GPS provider is turned on so that simulated locations are delivered.
		shadowOf((LocationManager) AppBase.getInstance().getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	void fix(double lat, double alt) {
		// Every fix made through this overload has the same longitude, so only latitude and
		// altitude vary.
		fix(lat, 24.72, alt);
	}

	void fix(double lat, double lon, double alt) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAltitude(alt);
		l.setAccuracy(5);
		l.setSpeed(1.5f);
		// Each fix is 30000 ms after the previous one.
		l.setTime(time += 30000);
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) AppBase.getInstance().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		// Idling lets the location listeners run before the caller reads the screen.
		ShadowLooper.idleMainLooper();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheLiveTripAndKeepsItAsAStoredTripWhenStopped() throws Exception {
		// The trip service is started before the screen opens, so the screen shows a live trip.
		Robolectric.buildService(TripService.class).create().startCommand(0, 1);
		ShadowLooper.idleMainLooper();
		ActivityTripComputer live = Robolectric.buildActivity(ActivityTripComputer.class,
				new Intent(AppBase.getContext(), ActivityTripComputer.class)).setup().get();
		for (int i = 0; i < 6; i++)
			fix(36.970 + i * 0.0005, 100 + i * 10);
		String dist2d = text(live, R.id.txtDist2d), dist3d = text(live, R.id.txtDist3d);
		assertNotEquals("0", dist2d);
		assertEquals("150", text(live, R.id.txtAlt));
		assertEquals("50", text(live, R.id.txtAltAsc));

		// This broadcast action stops the trip, and the trip service then starts the trip computer
		// with the results.
		AppBase.getContext().sendBroadcast(new Intent("stopTrip" + (Shared.AppConfig.getUniqueId() + Shared.requestCodeMap)));
		ShadowLooper.idleMainLooper();
		Intent results = shadowOf(AppBase.getInstance()).getNextStartedActivity();
		assertEquals(ActivityTripComputer.class.getName(), results.getComponent().getClassName());
		// stored trips are listed on the data screen of an app with the trip service (AppBase.init resets it)
		Field tripConfig = Shared.AppConfig.class.getDeclaredField("tripService");
		tripConfig.setAccessible(true);
		tripConfig.set(null, true);
		ActivityData data = Robolectric.buildActivity(ActivityData.class).setup().get();
		((ViewPager) data.findViewById(R.id.pager)).setCurrentItem(3);
		ShadowLooper.idleMainLooper();
		DataSetup.openRow(data, TripListFragment.class, 0);
		ActivityTripComputer stored = Robolectric.buildActivity(ActivityTripComputer.class,
				shadowOf(data).getNextStartedActivity()).setup().get();
		// The stored trip must show the same distances as the live trip did when it was stopped.
		assertEquals(dist2d, text(stored, R.id.txtDist2d));
		assertEquals(dist3d, text(stored, R.id.txtDist3d));
	}

	@Test
	public void showsTheLiveSpeedInMetersPerSecond() throws Exception {
		// Speed system 1 shows speed in metres per second.
		Preferences.getInstance().putString("speedSystem", "1");
		Robolectric.buildService(TripService.class).create().startCommand(0, 1);
		ShadowLooper.idleMainLooper();
		ActivityTripComputer live = Robolectric.buildActivity(ActivityTripComputer.class,
				new Intent(AppBase.getContext(), ActivityTripComputer.class)).setup().get();
		// 0.0009 degrees of latitude (about 100 m) every 30 s is 12 km/h, or 3.3 m/s
		for (int i = 0; i < 3; i++)
			fix(36.970 + i * 0.0009, 100);
		assertEquals("3.3", text(live, R.id.txtSpeed));
	}

	@Test
	public void gpsInfoShowsFixSatellitesDopAndCompass() throws Exception {
		ActivityTripComputer trip = Robolectric.buildActivity(ActivityTripComputer.class).setup().get();
		trip.findViewById(R.id.imgSignal).performClick();
		Intent gpsInfo = shadowOf(trip).getNextStartedActivity();
		SensorManager sensors = (SensorManager) AppBase.getInstance().getSystemService(Context.SENSOR_SERVICE);
		Sensor compass = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sensors).addSensor(compass);
		ActivityGpsInfo a = Robolectric.buildActivity(ActivityGpsInfo.class, gpsInfo).setup().get();
		ShadowLooper.idleMainLooper();

		fix(36.970, 120);
		assertEquals("36.970000", text(a, R.id.txtLatitude));
		assertEquals("120", text(a, R.id.txtAltitude));
		// Three GPS satellites; the third has usedInFix false, so two of three are used and the
		// screen shows 2/3.
		Gps.satellites = new GnssStatus.Builder().addSatellite(GnssStatus.CONSTELLATION_GPS, 4, 30, 40, 120, true, true, true, false, 0, false, 0)
				.addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 28, 20, 200, true, true, true, false, 0, false, 0)
				.addSatellite(GnssStatus.CONSTELLATION_GPS, 9, 12, 10, 300, true, true, false, false, 0, false, 0).build();
		for (GpsStatus.Listener l : Gps.status)
			l.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
		assertEquals("2/3", text(a, R.id.txtSatellites));
		for (GpsStatus.NmeaListener l : Gps.nmea)
			l.onNmeaReceived(time, "$GPGSA,A,3,04,05,,,,,,,,,,,2.5,1.3,2.1*39");
		assertEquals("3D", text(a, R.id.txtFixType));
		assertEquals("2.5/1.3/2.1", text(a, R.id.txtDop));
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(compass)
				.setValues(new float[] {90, 0, 0}).setTimestamp(1).build());
		// the text follows the dial, which turns by the heading the other way
		assertEquals("270\u00b0", text(a, R.id.txtHeading));
	}

	@Test
	public void gpsInfoShowsTheGreekGridOnlyInsideGreece() throws Exception {
		// Output mode 3 shows the Greek grid for positions inside Greece.
		Preferences.getInstance().putString("coordinatesOutput", "3");
		ActivityGpsInfo a = Robolectric.buildActivity(ActivityGpsInfo.class).setup().get();
		ShadowLooper.idleMainLooper();
		fix(37.98, 23.73, 100);
		// Only the first four characters of the grid value for the Athens fix are compared.
		assertEquals("4203", text(a, R.id.txtLatitude).substring(0, 4));
		fix(48.20, 16.37, 180);
		// Outside Greece the screen falls back to decimal degrees with six decimals.
		assertEquals("48.200000", text(a, R.id.txtLatitude));
		assertEquals("16.370000", text(a, R.id.txtLongitude));
	}
}
