/*
 * Robolectric tests of the map screen's adventure features: showing an adventure passed by id, the
 * playback, reverse and lock controls, related-adventure markers, and offering adventures near a
 * GPS fix, both at once and on the clock's minute tick. Each test first runs importAdventures,
 * which chains the app start, licence, stub server, list download and the adventure service's
 * detail downloads, and then opens the map through openMap with intent extras. The static helpers
 * waitFor, openMap and target are also called from the other map test classes, so changes to them
 * reach those tests too.
 */
package sollerix.lib.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;

import sollerix.adventures.sifnos.AdventureServiceSifnos;
import sollerix.lib.R;
import sollerix.lib.TestApp;
import sollerix.lib.activities.ActivityAdventures;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.maps.layers.AdventureMarkerLayer2;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackingDirections;

@RunWith(RobolectricTestRunner.class)
public class MapAdventuresTest {

	/** The app started behind the licence gate, the adventure list downloaded and imported from the adventures screen. */
	static AdventureList importAdventures() throws Exception {
		// start() initialises the app, enables the GPS provider and binds the tracking service, so
		// the screens built afterwards find them in place.
		MapPointsTest.start();
		TestApp.passLicence();
		TestApp.useStubServer();
		ActivityAdventures screen = Robolectric.buildActivity(ActivityAdventures.class,
				new Intent(RuntimeEnvironment.getApplication(), ActivityAdventures.class)).setup().get();
		// The download runs in the background, so the list is empty right after the click and is
		// polled below.
		shadowOf(screen).clickMenuItem(R.id.actions_adventures_download);
		ListView list = screen.findViewById(R.id.list);
		// The stub server's list holds three adventures; waitFor gives up quietly, so a shorter
		// list shows up only in the later size assertions.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		// The import started the adventure service, which downloads each adventure's details.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Robolectric only records started services. The recorded intent is replayed here by
		// building the service and calling onStartCommand with flags 0 and startId 1.
		AdventureServiceSifnos service = Robolectric.buildService(AdventureServiceSifnos.class, started).create()
				.startCommand(0, 1).get();
		// The service stops itself once its work is done, so this is the point where every
		// adventure's details are stored.
		waitFor(() -> shadowOf(service).isStoppedBySelf());
		// Built only after the service has stopped, so it reads the completed import
		// (showsAdventureFromList expects 3 entries).
		return new AdventureList();
	}

	/**
	 * Polls until the condition holds or 100 rounds pass. Each round advances the main looper's
	 * clock by 100 ms and sleeps 50 ms of real time so background threads can post results. This
	 * gives at most about 5 s of real time and 10 s of looper time. It never fails by itself, so
	 * callers assert after it.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(50);
		}
		// One more idle runs whatever the last round or a background thread posted just before the
		// condition became true.
		ShadowLooper.idleMainLooper();
	}

	static ActivityMap openMap(Intent intent) {
		// The tile cache goes under the map path: keep it in the test's own folder.
		Preferences.setMapPath(RuntimeEnvironment.getApplication().getFilesDir() + "/maps/");
		// setClass replaces any component in the intent, so callers can pass a bare Intent
		// carrying only extras.
		intent.setClass(RuntimeEnvironment.getApplication(), ActivityMap.class);
		return Robolectric.buildActivity(ActivityMap.class, intent).setup().get();
	}

	/** Where the map's running animation ends (VTM's getEndPosition holds the change from the start). */
	static GeoPoint target(ActivityMap map) {
		// The map's current position plus the animator's delta gives the end point. For example, x
		// 0.5 with delta x 0.01 ends at 0.51. This lets tests check where a move is headed without
		// waiting for the animation to finish.
		MapPosition end = map.getMap().getMapPosition(), delta = map.getMap().animator().getEndPosition();
		end.x += delta.x;
		end.y += delta.y;
		return end.getGeoPoint();
	}

	/** The layer of the markers of adventures related to the shown one. */
	static AdventureMarkerLayer2<?> related(ActivityMap map) {
		// Takes the first AdventureMarkerLayer2 in layer order; get() throws
		// NoSuchElementException if the map has none.
		return (AdventureMarkerLayer2<?>) map.getMap().layers().stream().filter(l -> l instanceof AdventureMarkerLayer2)
				.findFirst().get();
	}

	@Test
	public void showsAdventureFromList() throws Exception {
		AdventureList adventures = importAdventures();
		assertEquals(3, adventures.size());
		Adventure adventure = adventures.get(0);
		ActivityMap map = openMap(new Intent().putExtra("ADVENTURES_SOURCE", adventure.getId()));
		// Profitis Ilias meets this one: its marker is shown as related.
		AdventureMarkerLayer2<?> related = related(map);
		// Related markers are added asynchronously after the map opens, so they are awaited before
		// their count is checked.
		waitFor(() -> related.size() > 0);
		assertEquals(adventure.getName(), ((TextView) map.findViewById(R.id.txtAdventureNameBig)).getText().toString());
		// The map is still animating towards the adventure, so its end point is checked rather
		// than the current centre.
		assertTrue(adventure.getBoundingBox().contains(target(map)));
		assertEquals(1, related.size());
		// the map is sent to the adventure's box widened around its centre
		Method expand = ActivityMap.class.getDeclaredMethod("expandBounds", BoundingBox.class);
		expand.setAccessible(true);
		BoundingBox box = adventure.getBoundingBox(), shown = (BoundingBox) expand.invoke(map, box);
		// Strict inequalities on both sides: the widened box must grow past every edge of the
		// adventure's box, not just match it.
		assertTrue(shown.getMinLatitude() < box.getMinLatitude() && shown.getMaxLatitude() > box.getMaxLatitude());
		assertTrue(shown.getMinLongitude() < box.getMinLongitude() && shown.getMaxLongitude() > box.getMaxLongitude());
	}

	@Test
	public void playsReversesAndStopsAdventure() throws Exception {
		Adventure adventure = importAdventures().get(0);
		ActivityMap map = openMap(new Intent().putExtra("ADVENTURES_SOURCE", adventure.getId()));
		// The animation starting shows the adventure has been loaded and shown, before its
		// controls are used.
		waitFor(() -> map.getMap().animator().isActive());
		TextView start = map.findViewById(R.id.txtEmulationStart);
		String end = ((TextView) map.findViewById(R.id.txtEmulationStop)).getText().toString();
		map.findViewById(R.id.imgAdventureReverse).performClick();
		// After reversing, the start label shows what the stop label showed before.
		assertEquals(end, start.getText().toString());
		map.findViewById(R.id.imgAdventureRunBig).performClick();
		TextView walked = map.findViewById(R.id.txtDistanceLeftBig);
		// The pattern needs a first digit from 1 to 9 followed by " m", so "0 m" keeps waiting
		// until playback has moved.
		waitFor(() -> walked.getText().toString().matches("[1-9].* m"));
		assertTrue(walked.getText().toString().matches("[1-9].* m"));
		// a direction along the adventure shows the time walked with its label and unit
		map.onDirections(new TrackingDirections(TrackingDirections.TrackingTypeEnum.Tracking, 0, false, new TrackPoint(36.97, 24.72, 120),
				new TrackPoint(36.971, 24.721, 125), 120, 0f, null, 50, 0f, 100, 50, 150, null, null, null, null));
		assertEquals("at 120 m", ((TextView) map.findViewById(R.id.txtMeters)).getText().toString());
		// A second click on the run button ends playback and hides the emulation frame.
		map.findViewById(R.id.imgAdventureRunBig).performClick();
		assertEquals(View.INVISIBLE, map.findViewById(R.id.frameAdventureEmulationBig).getVisibility());
		map.findViewById(R.id.imgAdventureDetailsBig).performClick();
		Intent details = shadowOf(map).getNextStartedActivity();
		// getLongExtra's default of 0 makes a missing id fail the comparison.
		assertEquals(adventure.getId(), details.getLongExtra("adventure_id", 0));
		map.findViewById(R.id.imgAdventureLock).performClick();
		assertEquals(View.GONE, map.findViewById(R.id.frameGraphAdventureSimulation).getVisibility());
	}

	@Test
	public void reversedAdventureRunsItsArcsFromTheNewStart() throws Exception {
		// A fresh Adventure is built from the id alone, so reversing works on a loaded copy rather
		// than the list's item.
		Adventure adventure = new Adventure(importAdventures().get(0).getId());
		Adventure reversed = adventure.reverse();
		int points = adventure.getPoints().size();
		// The last arc, ending at the last point, comes first and starts at point 1.
		assertEquals(1, reversed.getArcs().get(0).getLowerBound());
		// The upper bound is mirrored from the last arc's lower bound. For example, with 10 points
		// and a last arc starting at 7, the first reversed arc ends at 10 + 1 − 7 = 4, with point
		// numbers starting at 1 as the lower-bound check above expects.
		assertEquals(points + 1 - adventure.getArcs().get(adventure.getArcs().size() - 1).getLowerBound(),
				reversed.getArcs().get(0).getUpperBound());
		// Reversal must also reattach each point to its arc, starting with the new first point.
		assertTrue(reversed.getPoints().get(0).getArc() != null);
	}

	@Test
	public void selectsRelatedAdventureAndGuidesItsPlayback() throws Exception {
		Adventure adventure = importAdventures().get(0);
		ActivityMap map = openMap(new Intent().putExtra("ADVENTURES_SOURCE", adventure.getId()));
		AdventureMarkerLayer2<?> related = related(map);
		waitFor(() -> related.size() > 0);
		// A long press on the related adventure's marker selects it.
		GeoPoint marker = related.createItem(0).getPoint();
		// Centring the map on the marker puts it under the view's middle, where the press below
		// lands.
		map.getMap().setMapPosition(marker.getLatitude(), marker.getLongitude(), 1 << 15);
		View mapView = map.findViewById(R.id.mapView);
		// 1000 ms is well past the long-press delay, so this counts as a long press rather than a
		// tap.
		MapMeasureTest.press(mapView, mapView.getWidth() / 2f, mapView.getHeight() / 2f, 1000);
		TextView name = map.findViewById(R.id.txtAdventureNameBig);
		assertEquals("Profitis Ilias", name.getText().toString());
		map.findViewById(R.id.imgAdventureRunBig).performClick();
		TextView direction = map.findViewById(R.id.txtAdventureDirection);
		// Guidance: the first arc's direction is shown as the playback starts.
		waitFor(() -> direction.getText().toString().startsWith("Climb"));
		assertEquals("Climb west to the summit.", direction.getText().toString());
	}

	@Test
	public void offersAdventuresNearPositionAndTracksTheChosenOne() throws Exception {
		importAdventures();
		// An empty intent opens the map without a shown adventure, so the near-position search
		// drives what is offered.
		ActivityMap map = openMap(new Intent());
		// Apollonia – Kastro and Profitis Ilias both start here.
		MapTrackingTest.fix(36.976, 24.723);
		map.onOptionsItemSelected(new RoboMenuItem(R.id.action_tracking_start_adventure));
		// The count is text on the button, compared as a string.
		assertOffers(map, "2");
		map.findViewById(R.id.imgAvailableAdventures).performClick();
		ShadowLooper.idleMainLooper();
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		// The item is read before the click, so the tracker's adventure can be compared with the
		// row that was picked.
		Adventure chosen = (Adventure) list.getAdapter().getItem(1);
		// A null view and an id of 0 are enough here; the position 1 selects the second adventure.
		list.performItemClick(null, 1, 0);
		ShadowLooper.idleMainLooper();
		// Tracking along the chosen adventure starts, with its guidance.
		assertTrue(map.getTracker().isSuspended());
		assertEquals(chosen.getId(), map.getTracker().getCurrentAdventure().getId());
	}

	@Test
	public void minuteTickSearchesAdventuresNearTheNewPosition() throws Exception {
		importAdventures();
		ActivityMap map = openMap(new Intent());
		// Nothing starts near Athens: the search waits for the clock's minute tick.
		MapTrackingTest.fix(37.98, 23.73);
		map.onOptionsItemSelected(new RoboMenuItem(R.id.action_tracking_start_adventure));
		Intent tick = new Intent(Intent.ACTION_TIME_TICK);
		// The tick receiver is registered asynchronously after tracking starts; broadcasting
		// earlier would reach no receiver.
		waitFor(() -> !shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(tick).isEmpty());
		// The fix moves before the tick, so the search run by the tick sees the new position.
		MapTrackingTest.fix(36.976, 24.723);
		RuntimeEnvironment.getApplication().sendBroadcast(tick);
		assertOffers(map, "2");
	}

	/** The count on the map's button of adventures near the position, once it shows. */
	private static void assertOffers(ActivityMap map, String count) throws InterruptedException {
		TextView shown = map.findViewById(R.id.imgAvailableAdventures).findViewById(R.id.txt);
		// contentEquals compares directly with the CharSequence the view holds, without calling
		// toString on it.
		waitFor(() -> count.contentEquals(shown.getText()));
		assertEquals(count, shown.getText().toString());
	}
}
