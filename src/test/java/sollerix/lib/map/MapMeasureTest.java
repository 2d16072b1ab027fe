/*
 * Robolectric tests of measure mode on the map. Taps add vertices and the distance shows. The
 * measured line converts to a named track, and back asks before the mode closes. A long press on a
 * midpoint marker turns it into a vertex. tap and press build real touch sequences on the map view
 * and are reused by the adventure and points tests. Each test starts from MapPointsTest.start and
 * MapAdventuresTest.openMap, and checks TrackRecorder's static editing flag to see whether measure
 * mode is on.
 */
package sollerix.lib.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.layers.Layer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import sollerix.lib.R;
import sollerix.lib.TestApp;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.maps.layers.RouteEditLayer;
import sollerix.lib.maps.track.TrackRecorder;
import sollerix.lib.tracking.TrackList;

@RunWith(RobolectricTestRunner.class)
public class MapMeasureTest {

	/** A finger tap on the map view at x, y. */
	static void tap(View view, float x, float y) {
		press(view, x, y, 50);
	}

	/** A finger held on the view at x, y for the given time (a long press past half a second). */
	static void press(View view, float x, float y, long millis) {
		// Both events share the down time t, and the up event is stamped t + millis, so the
		// gesture code sees the whole hold.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Advancing the looper by the hold time lets delayed callbacks posted on the down event,
		// such as the long-press timer, fire before release.
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + millis, MotionEvent.ACTION_UP, x, y, 0));
		// The 400 ms after release lets callbacks delayed after the up event run before the caller
		// checks results.
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
	}

	@Test
	public void measuresLineAndClosesOnBack() throws Exception {
		MapPointsTest.start();
		TestApp.passLicence();
		TestApp.useStubServer();
		ActivityMap map = MapAdventuresTest.openMap(new Intent());
		// A fixed centre and scale make the pixel taps below land on the same map points on every
		// run.
		map.getMap().setMapPosition(36.97, 24.73, 1 << 15);
		map.onOptionsItemSelected(new RoboMenuItem(R.id.action_measure_start));
		assertTrue(TrackRecorder.isEditing());
		View mapView = map.findViewById(R.id.mapView);
		// Two taps make two vertices, so the distance can only be positive if both were added.
		tap(mapView, 100, 100);
		tap(mapView, 200, 300);
		View control = map.findViewById(R.id.editControl);
		assertTrue(((TextView) control.findViewById(R.id.txtDistance)).getText().toString().matches("[1-9].* m"));

		// The measured line becomes a track through TrackEditDialog.
		control.findViewById(R.id.btnConvert).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
		((TextView) edit.findViewById(R.id.txtName)).setText("Kastro walk");
		edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The track is saved in the background, so a fresh TrackList is polled until it holds it.
		MapAdventuresTest.waitFor(() -> new TrackList().size() > 0);
		TrackList tracks = new TrackList(true);
		assertEquals("Kastro walk", tracks.get(0).getName());
		// The converted track holds exactly the two tapped vertices.
		assertEquals(2, tracks.get(0).getPoints().size());

		// Back asks before the measurement closes.
		map.onBackPressed();
		ShadowLooper.idleMainLooper();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(TrackRecorder.isEditing());
	}

	@Test
	public void longPressOnAMidpointMakesItAVertex() throws Exception {
		MapPointsTest.start();
		TestApp.passLicence();
		ActivityMap map = MapAdventuresTest.openMap(new Intent());
		map.getMap().setMapPosition(36.97, 24.73, 1 << 15);
		map.onOptionsItemSelected(new RoboMenuItem(R.id.action_measure_start));
		View mapView = map.findViewById(R.id.mapView);
		tap(mapView, 100, 100);
		tap(mapView, 200, 300);
		// (150, 200) is the midpoint of the taps at (100, 100) and (200, 300): (100 + 200) / 2 =
		// 150 and (100 + 300) / 2 = 200. The press therefore hits the midpoint marker between the
		// two vertices.
		press(mapView, 150, 200, 1000);
		RouteEditLayer<?> edit = null;
		// The loop keeps the last RouteEditLayer found; it stays null if there is none, and
		// edit.size() then throws.
		for (Layer layer : map.getMap().layers())
			if (layer instanceof RouteEditLayer)
				edit = (RouteEditLayer<?>) layer;
		// 3 vertices and the 2 midpoints between them, each marker listed once
		Set<Object> markers = new HashSet<>();
		for (int i = 0; i < edit.size(); i++)
			markers.add(edit.createItem(i));
		assertEquals(5, edit.size());
		// Equal counts show createItem returns a distinct item for each index, so no marker is
		// listed twice.
		assertEquals(5, markers.size());
		map.findViewById(R.id.btnStop).performClick();
		assertFalse(TrackRecorder.isEditing());
	}
}
