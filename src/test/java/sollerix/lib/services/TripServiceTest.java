/*
 * Runs the trip computer service against a real tracking service bound through Robolectric. It
 * checks the distance and ascent the service totals from simulated walks, how it stores trips, and
 * the buttons of its foreground notification. setUp creates the tracking service first and routes
 * bindService for its component to that service's binder, so TripService's bind reaches it. fix
 * derives latitude and altitude from the shared time counter before advancing it one minute, so
 * the position keeps moving north with every fix, dropped ones included. tap lays out the
 * notification at a fixed size and clicks one of its buttons, and storedTrip reads the totals from
 * the trips table.
 */
package sollerix.lib.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.activities.ActivityTripComputer;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.tracking.TrackingService;
import sollerix.lib.tracking.TripService;

@RunWith(RobolectricTestRunner.class)
public class TripServiceTest {

	private Application app;
	private ServiceController<TripService> trip;
	private ShadowLocationManager gps;
	private long time = 1_700_000_000_000L;

	@Before
	public void setUp() {
		AppBase.getInstance().init();
		app = RuntimeEnvironment.getApplication();
		TrackingService tracking = Robolectric.buildService(TrackingService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TrackingService.class),
				tracking.onBind(null));
		gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		trip = Robolectric.buildService(TripService.class).create().startCommand(0, 1);
		// Lets the bind and the start command finish before any fix is simulated.
		ShadowLooper.idleMainLooper();
	}

	/** Walks north 0.001 degree (111 m) a minute, 10 m higher each time. */
	private void walk(int points) {
		for (int i = 0; i < points; i++)
			fix(true, 1.8f);
	}

	private void fix(boolean altitude, float speed) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		// The elapsed time is divided to whole minutes as a long before the multiply: the first
		// fix, at offset 0, lies at 36.97 and the second at 36.971.
		l.setLatitude(36.97 + (time - 1_700_000_000_000L) / 60_000 * 0.001);
		l.setLongitude(24.72);
		if (altitude)
			l.setAltitude(100 + (time - 1_700_000_000_000L) / 6_000);
		l.setAccuracy(5);
		l.setSpeed(speed);
		l.setTime(time += 60_000);
		gps.simulateLocation(l);
		ShadowLooper.idleMainLooper();
	}

	/** Taps a button of the trip notification's collapsed or expanded view (at most 64 or 256 dp high, 480 wide). */
	private void tap(boolean expanded, int id) {
		Notification notification = shadowOf(trip.get()).getLastForegroundNotification();
		RemoteViews views = expanded ? notification.bigContentView : notification.contentView;
		// Applies the RemoteViews into a throwaway parent, which inflates them as the notification
		// would show them.
		View panel = views.apply(app, new FrameLayout(app));
		panel.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(expanded ? 256 : 64, View.MeasureSpec.AT_MOST));
		panel.layout(0, 0, panel.getMeasuredWidth(), panel.getMeasuredHeight());
		View button = panel.findViewById(id);
		// Fails when the layout squeezes the button to nothing or pushes it past the 480 width,
		// not only when the button is absent.
		assertTrue(button.getWidth() > 0 && button.getHeight() > 0 && button.getRight() <= 480);
		button.performClick();
		ShadowLooper.idleMainLooper();
	}

	private long[] storedTrip() {
		RetryingDatabase db = DatabaseManager.getAppPrimary();
		Cursor c = db.rawQuery("select count(*), max(dist_2d), max(alt_asc) from trips", null);
		c.moveToFirst();
		// getLong cuts the stored distance and ascent to whole numbers.
		long[] row = { c.getLong(0), c.getLong(1), c.getLong(2) };
		c.close();
		db.close();
		return row;
	}

	@Test
	public void totalsTheTripAndResetsAndStopsFromTheNotification() {
		assertNotNull(shadowOf(trip.get()).getLastForegroundNotification());
		walk(5);
		// The distance counts from the second accepted point on: 3 steps of 111 m, each cut to whole metres; 4 climbs of 10 m.
		assertEquals(330, TripService.getInstance().getTrackingData().getDistance(), 3);
		assertEquals(40, TripService.getInstance().getTrackingData().getAscent(), 0.5);
		tap(false, R.id.imgReset);
		// The reset stores the trip totalled so far as one row before zeroing the live data.
		assertEquals(1, storedTrip()[0]);
		assertEquals(330, storedTrip()[1], 3);
		assertEquals(0, TripService.getInstance().getTrackingData().getDistance());
		// the trip after the reset is stored beside the first
		walk(3);
		tap(true, R.id.imgStop);
		// Stop stores the three-point trip as a second row; its shorter distance leaves the
		// maximum at the first trip's value.
		assertEquals(2, storedTrip()[0]);
		assertEquals(330, storedTrip()[1], 3);
		// Stop also opens the trip computer screen and ends the service.
		assertEquals(ActivityTripComputer.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(shadowOf(trip.get()).isStoppedBySelf());
	}

	@Test
	public void leavesOutPointsWithoutAltitudeAndEarlySpeedJumps() {
		fix(false, 1.8f);
		fix(true, 25); // a jump among the first three points
		// Neither dropped fix became the trip's first point.
		assertEquals(null, TripService.getInstance().getTrackingData().getFirstPoint());
		// These fixes continue from the two-minute offset, because the dropped fixes still
		// advanced the time.
		walk(3);
		// three counted points, the distance from the second on: one step
		assertEquals(110, TripService.getInstance().getTrackingData().getDistance(), 1);
	}
}
