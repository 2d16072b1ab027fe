/*
 * Robolectric tests of adding points on the map. One adds a way point at the map centre through
 * its dialog, then reopens the map focused on that point or on a POI given by coordinates. Another
 * adds a track point as the navigation target and deletes it through the point's tap menu. start
 * is the shared setup that the other map test classes call before opening the map. open joins
 * start with MapAdventuresTest.openMap.
 */
package sollerix.lib.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.TestApp;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.maps.layers.TrackLayer2;
import sollerix.lib.tracking.WayPoint;
import sollerix.lib.tracking.WayPointList;

@RunWith(RobolectricTestRunner.class)
public class MapPointsTest {

	/** The app started, GPS on, the tracking service bound as Android binds it. */
	static void start() {
		// The app is initialised before the shadowed location manager is set up and before the
		// tracking service is created.
		AppBase.getInstance().init();
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Registers the tracking service's binder, so the map's bindService connects to the
		// instance created here.
		MapScreenTest.bindTracking();
	}

	static ActivityMap open(Intent intent) {
		start();
		return MapAdventuresTest.openMap(intent);
	}

	@Test
	@Config(qualifiers = "w480dp-h800dp")
	public void addsWayPointAtMapCentre() throws Exception {
		ActivityMap map = open(new Intent());
		map.getMap().setMapPosition(36.97, 24.73, 1 << 14);
		map.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_point));
		// The dialog is shown asynchronously after the menu action, so it is awaited before being
		// read.
		MapAdventuresTest.waitFor(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		TestApp.assertOnScreen(dialog.findViewById(R.id.txtName), dialog.findViewById(R.id.txtX), dialog.findViewById(R.id.txtY));
		// saved untouched, it keeps the offered date name
		String offered = ((TextView) dialog.findViewById(R.id.txtName)).getHint().toString();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		WayPointList points = new WayPointList();
		assertEquals(1, points.size());
		WayPoint point = points.get(0);
		assertEquals(offered, point.getName());
		// The point lands on the latitude the map was centred on, within 1e-4 degrees.
		assertEquals(36.97, point.getLat(), 1e-4);

		// The data screen's "show on map" focuses the stored point; a POI link moves to its place.
		ActivityMap focused = MapAdventuresTest.openMap(new Intent().putExtra("POINT_FOCUS", point.getId()));
		// One second of looper time lets the map start moving; target then reads where that move
		// ends.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(point.getLon(), MapAdventuresTest.target(focused).getLongitude(), 1e-4);
		ActivityMap poi = MapAdventuresTest.openMap(new Intent().putExtra("args_lat", 36.95).putExtra("args_lng", 24.75)
				.putExtra("args_img", R.drawable.wp_water).putExtra("args_name", "Spring"));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(36.95, MapAdventuresTest.target(poi).getLatitude(), 1e-4);
	}

	@Test
	public void trackPointBecomesTargetThatItsMenuDeletes() throws Exception {
		ActivityMap map = open(new Intent());
		map.getMap().setMapPosition(36.97, 24.73, 1 << 16);
		map.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_point));
		MapAdventuresTest.waitFor(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((Spinner) dialog.findViewById(R.id.spinnerColor)).setSelection(0);
		// The spinner's selection is handled through the looper, so it is idled before saving.
		ShadowLooper.idleMainLooper();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TrackLayer2<?> target = (TrackLayer2<?>) map.getMap().layers().stream().filter(l -> l instanceof TrackLayer2)
				.findFirst().get();
		// The saved point becomes the track layer's target at the map centre's latitude.
		assertEquals(36.97, target.getTrackPoint().getLatitude(), 1e-4);
		View mapView = map.findViewById(R.id.mapView);
		// The point sits at the view's centre, so a tap there opens its menu; the first item
		// deletes it and the target becomes null.
		MapMeasureTest.tap(mapView, mapView.getWidth() / 2f, mapView.getHeight() / 2f);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowLooper.idleMainLooper();
		assertNull(target.getTrackPoint());
	}
}
