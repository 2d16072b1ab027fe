/*
 * Runs the map screen with the signs features switched on and checks projects, signs and work
 * items. The tests cover choosing a project, adding a sign at the GPS fix, creating and saving a
 * work item, showing a visible point of another project, and opening a work item from its marker.
 * openSignsMap comes first in each test because it writes the signs values into Shared.AppConfig
 * and opens the databases before the map activity is built. Choice dialogs are answered through
 * choose. Marker layers are polled until they hold items before anything is asserted on them.
 */
package sollerix.lib.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.layers.Layer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.maps.layers.SignMarkerLayer;
import sollerix.lib.signs.ActivityProjects;
import sollerix.lib.signs.ActivitySign;
import sollerix.lib.signs.Work;
import sollerix.lib.signs.work.ActivityWorkItem;
import sollerix.lib.signs.work.WorkItem;
import sollerix.lib.tracking.TrackPoint;

@RunWith(RobolectricTestRunner.class)
public class MapSignsTest {

	/** This app's config hides signs: the values a signs app carries are set, the databases opened as init does. */
	static ActivityMap openSignsMap() throws Exception {
		MapPointsTest.start();
		// Each pair is a field name of Shared.AppConfig and the value to store; the fields are
		// static, so set(null, ...) writes them for the whole process and they stay set
		// afterwards.
		for (Object[] c : new Object[][] { { "supportsDatabase", true }, { "databaseSecond", "signs.db" }, { "supportsSigns", true } }) {
			Field f = Shared.AppConfig.class.getDeclaredField((String) c[0]);
			// setAccessible lets the test write fields that are not public.
			f.setAccessible(true);
			f.set(null, c[1]);
		}
		// Init runs after the fields are written and before the map opens, so both see the signs
		// settings.
		DatabaseManager.init(AppBase.getInstance());
		return MapAdventuresTest.openMap(new Intent());
	}

	/**
	 * Answers a list dialog by index: the first idle shows the dialog, and the second runs what
	 * the click queued.
	 */
	static void choose(int item) {
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(item);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void selectsProjectThenAddsSignAndWorkItemAtPoint() throws Exception {
		ActivityMap map = openSignsMap();
		// Clears a project left current by an earlier test, so the first add below finds no
		// project.
		Work.setCurrent(null);
		Work trails = new Work("Trails", "Kastro paths");
		trails.setSelected(true);
		// Saved and marked selected, the project is what choose(0) picks below, as the name
		// assertion confirms.
		trails.saveAndGetId();
		// Without a project nothing is added.
		map.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_workitem_sign));
		// No activity was started because no project is current yet.
		assertNull(shadowOf(map).getNextStartedActivity());

		map.onOptionsItemSelected(new RoboMenuItem(R.id.action_select_project));
		choose(0);
		assertEquals("Trails", Work.getCurrent().getName());

		MapTrackingTest.fix(36.97, 24.74);
		map.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_point));
		// Item 1 of the add dialog opens a sign at the fix sent just above.
		choose(1);
		Intent sign = shadowOf(map).getNextStartedActivity();
		assertEquals(ActivitySign.class.getName(), sign.getComponent().getClassName());
		// The sign receives the fix as a TrackPoint extra, so its longitude is the 24.74 given to
		// fix.
		assertEquals(24.74, ((TrackPoint) sign.getParcelableExtra("args_sign_point_gps")).getLongitude(), 1e-6);

		map.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_workitem_sign));
		ShadowLooper.idleMainLooper();
		// The work item kinds are shown in a grid that is the dialog's view.
		GridView kinds = (GridView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		// Clicking position 0 picks the first kind, whose type id the next assertion compares.
		kinds.performItemClick(null, 0, 0);
		Intent work = shadowOf(map).getNextStartedActivity();
		assertEquals(ActivityWorkItem.class.getName(), work.getComponent().getClassName());
		// a new work item of the picked kind, which saves
		assertEquals(((WorkItem) kinds.getAdapter().getItem(0)).getTypeId(), work.getIntExtra("type", 0));
		// The work item activity is built from the very intent the map started, so it opens as a
		// new item of the picked kind.
		ActivityWorkItem item = Robolectric.buildActivity(ActivityWorkItem.class, work).setup().get();
		((EditText) item.findViewById(R.id.txtName)).setText("Wall");
		item.onOptionsItemSelected(new RoboMenuItem(R.id.actions_work_save));
		// RESULT_OK after the save action marks the save as done.
		assertEquals(Activity.RESULT_OK, shadowOf(item).getResultCode());

		// the Projects item opens the project list
		map.onOptionsItemSelected(new RoboMenuItem(R.id.action_projects));
		assertEquals(ActivityProjects.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
	}

	/** With a project chosen, the visible points of another project stay on the map. */
	@Test
	public void visiblePointOfAnotherProjectIsShown() throws Exception {
		ActivityMap map = openSignsMap();
		Work trails = new Work("Trails", "Kastro paths");
		trails.saveAndGetId();
		Work.setCurrent(trails);
		RetryingDatabase db = DatabaseManager.getCurrentPrimary();
		// The row goes straight into lqt_points with project_id one above the current project's
		// id, so it belongs to another project, and visible is 1.
		db.execSql("insert into lqt_points (name, project_id, created, item_type, visible, photo, lat, lon, alt) values ('Wall', "
				+ (trails.getId() + 1) + ", 0, 1, 1, '', 36.90, 24.60, 0)");
		db.close();
		// Two classes named SignMarkerLayer exist, so the signs.work one is written out in full;
		// the layer is found by type among the map's layers.
		sollerix.lib.signs.work.SignMarkerLayer<?> points = (sollerix.lib.signs.work.SignMarkerLayer<?>) map.getMap().layers().stream()
				.filter(l -> l instanceof sollerix.lib.signs.work.SignMarkerLayer).findFirst().get();
		// reloadItems reads the points again so the inserted row is seen, and size is polled
		// because the load does not end at once.
		points.reloadItems();
		MapAdventuresTest.waitFor(() -> points.size() > 0);
		// Exactly one point shows: the row inserted for the other project.
		assertEquals(1, points.size());
		// Resets the current project so later tests do not start with one.
		Work.setCurrent(null);
	}

	@Test
	public void tapOnWorkItemMarkerOpensIt() throws Exception {
		ActivityMap map = openSignsMap();
		// Type 1, placed where the map is centred below, so its marker lies at the middle of the
		// view.
		WorkItem item = WorkItem.create(1, new TrackPoint(36.97, 24.73));
		// Work items are saved to the secondary database, while the test above writes project
		// points to the primary one.
		RetryingDatabase db = DatabaseManager.getCurrentSecondary();
		item.save(db);
		db.close();
		// Scale 1 << 16 (65536) zooms in on the item so that a tap at the view's centre falls on
		// its marker.
		map.getMap().setMapPosition(36.97, 24.73, 1 << 16);
		// 250 ms after it opens the map empties and reloads the work item markers: tap after that.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// This is the SignMarkerLayer from maps.layers, not the one in signs.work.
		Layer layer = map.getMap().layers().stream().filter(l -> l instanceof SignMarkerLayer).findFirst().get();
		MapAdventuresTest.waitFor(() -> ((SignMarkerLayer<?>) layer).size() > 0);
		View mapView = map.findViewById(R.id.mapView);
		MapMeasureTest.tap(mapView, mapView.getWidth() / 2f, mapView.getHeight() / 2f);
		Intent work = shadowOf(map).getNextStartedActivity();
		assertEquals(ActivityWorkItem.class.getName(), work.getComponent().getClassName());
		// The activity opened by the tap gets the saved item's id as its "id" extra.
		assertEquals(item.getId(), work.getLongExtra("id", 0));
	}
}
