/*
 * Checks the edit dialogs of the data pages against the database: the track, point and route
 * dialogs, which are opened from a list row or a row menu, edited field by field and confirmed.
 * Each test saves its rows, builds ActivityData, drives the dialog, and then reads the tables back
 * through DataSetup.query. Query results are compared as comma-joined columns with a semicolon
 * ending each row. A refused confirm is shown by an alert message, by the dialog staying up and by
 * the stored row being unchanged.
 */
package sollerix.lib.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sollerix.lib.data.DataSetup.list;
import static sollerix.lib.data.DataSetup.message;
import static sollerix.lib.data.DataSetup.openRow;
import static sollerix.lib.data.DataSetup.press;
import static sollerix.lib.data.DataSetup.query;
import static sollerix.lib.data.DataSetup.saveTrack;
import static sollerix.lib.data.DataSetup.waitFor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityData;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.maps.data.list.RouteListFragment;
import sollerix.lib.maps.data.list.TrackListFragment;
import sollerix.lib.maps.data.list.WaypointsFragment;
import sollerix.lib.routing.Route;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.WayPoint;

@RunWith(RobolectricTestRunner.class)
public class EditDialogsTest {

	@Before
	public void setUp() throws Exception {
		DataSetup.start();
	}

	@Test
	public void trackEditDialogStoresNameAndPickedColourAndRefusesAnEmptyName() throws Exception {
		// The saved track is the only row, so row 0 of the track page is this track.
		saveTrack("Red walk", Color.RED, 11);
		ActivityData a = Robolectric.buildActivity(ActivityData.class).setup().get();
		AlertDialog edit = openRow(a, TrackListFragment.class, 0);
		EditText name = edit.findViewById(R.id.txtName);
		// An empty name must be refused before anything is written: the alert is shown, the dialog
		// stays open and the stored name is still the old one.
		name.setText("");
		press(edit, Dialog.BUTTON_POSITIVE);
		assertEquals("Alert name", message());
		assertTrue(edit.isShowing());
		assertEquals("Red walk;", query("select name from tracks"));

		name.setText("Morning walk");
		// The colour swatch opens a second dialog; idling the main looper lets it show, so the
		// latest dialog is the picker and not the edit dialog.
		edit.findViewById(R.id.rangeColors).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		((SeekBar) picker.findViewById(R.id.seekBarSaturation)).setProgress(50);
		// The picker is confirmed first so that its colour is back in the edit dialog before the
		// edit dialog saves.
		press(picker, Dialog.BUTTON_POSITIVE);
		press(edit, Dialog.BUTTON_POSITIVE);
		assertFalse(edit.isShowing());
		// The expected colour keeps the hue 0 and value 1 of the stored red and takes saturation
		// 0.5 from the slider, which turns red into a pink.
		int pink = Color.HSVToColor(255, new float[] {0f, 0.5f, 1f});
		assertEquals("Morning walk," + pink + ";", query("select name, color from tracks"));
	}

	/** Saves the point Spring and opens its edit dialog from the point page. */
	static AlertDialog springDialog() throws Exception {
		RetryingDatabase db = DatabaseManager.getAppSecondary();
		WayPoint spring = new WayPoint(37.02, 24.72, 80);
		spring.setName("Spring");
		spring.save(db);
		// The database is closed before the activity is built, so the page loads a row that is
		// already committed.
		db.close();
		ActivityData a = Robolectric.buildActivity(ActivityData.class).setup().get();
		return openRow(a, WaypointsFragment.class, 0);
	}

	@Test
	public void pointDialogStoresEditsAndRefusesABadCoordinateOrEmptyName() throws Exception {
		AlertDialog edit = springDialog();
		EditText name = edit.findViewById(R.id.txtName);
		EditText lat = edit.findViewById(R.id.txtY);
		EditText lon = edit.findViewById(R.id.txtX);
		// The stored latitude 37.02 is shown with six decimals.
		assertEquals("37.020000", lat.getText().toString());

		// A latitude that is not a number is refused with the latitude alert before the name is
		// checked.
		lat.setText("north");
		press(edit, Dialog.BUTTON_POSITIVE);
		assertEquals("Alert latitude", message());
		name.setText("");
		lat.setText("37.05");
		press(edit, Dialog.BUTTON_POSITIVE);
		assertEquals("Alert name", message());
		assertTrue(edit.isShowing());
		// Neither refused confirm changed the stored point.
		assertEquals("Spring,37.02,24.72;", query("select name, lat, lon from wpoints"));

		name.setText("Well");
		lon.setText("24.75");
		((EditText) edit.findViewById(R.id.txtComment)).setText("fresh water");
		press(edit, Dialog.BUTTON_POSITIVE);
		assertFalse(edit.isShowing());
		assertEquals("Well,fresh water,37.05,24.75;", query("select name, comment, lat, lon from wpoints"));
	}

	@Test
	public void pointDialogReadsADecimalComma() throws Exception {
		AlertDialog edit = springDialog();
		((EditText) edit.findViewById(R.id.txtY)).setText("37,05");
		press(edit, Dialog.BUTTON_POSITIVE);
		assertEquals("Spring,37.05;", query("select name, lat from wpoints"));
		assertFalse(edit.isShowing());
	}

	@Test
	public void routeDetailsDialogRenamesTheRouteAndRefusesAnEmptyName() throws Exception {
		AlertDialog details = routeDetails("Harbour");
		EditText name = details.findViewById(R.id.txtName);
		assertEquals("Harbour", name.getText().toString());

		name.setText("");
		press(details, Dialog.BUTTON_POSITIVE);
		assertEquals("Alert name", message());
		assertTrue(details.isShowing());
		name.setText("Harbour loop");
		press(details, Dialog.BUTTON_POSITIVE);
		assertFalse(details.isShowing());
		// The subquery counts the route points, so 2 shows that renaming the route kept both of
		// its points.
		assertEquals("Harbour loop,2;", query("select name, (select count(*) from routepoints) from routes"));
	}

	/** Saves a two-point route and opens the route page; returns its list once the route shows. */
	static ListView routeList(String name) throws InterruptedException {
		TrackPoint from = new TrackPoint(37.00, 24.70, 10);
		TrackPoint to = new TrackPoint(37.01, 24.71, 60);
		Route route = new Route(Route.RouteType.Hiking, from, to);
		route.setName(name);
		route.addPoint(from);
		route.addPoint(to);
		route.saveToDatabase(true);
		ActivityData a = Robolectric.buildActivity(ActivityData.class).setup().get();
		ListView routes = list(a, RouteListFragment.class);
		// The route page fills its list after a delay, so the test waits until the adapter holds
		// the one saved route.
		waitFor(() -> routes.getAdapter() != null && routes.getAdapter().getCount() == 1);
		return routes;
	}

	/** Saves a two-point route and opens its details dialog from the row menu of the route page. */
	static AlertDialog routeDetails(String name) throws InterruptedException {
		ListView routes = routeList(name);
		// The row view is built straight from the adapter and its menu icon is clicked, which
		// shows a popup menu.
		routes.getAdapter().getView(0, null, routes).findViewById(R.id.imgMenu).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		// The popup's click listener is called directly with the action_location_center item, and
		// the dialog this opens is returned.
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_location_center));
		ShadowLooper.idleMainLooper();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void routeDetailsDeleteAsksForARouteNamedWithAPercentSign() throws Exception {
		// The neutral button of the details dialog asks for deletion; the route name, with its
		// percent sign, must appear unchanged in the question.
		press(routeDetails("100% loop"), Dialog.BUTTON_NEUTRAL);
		assertEquals("Delete 100% loop?", message());
	}

	@Test
	public void tickingARouteSavesItsCheckAndLeavesItsVisibility() throws Exception {
		ListView routes = routeList("Harbour");
		// Clicking the check icon of the row stores checked as 1, while visible stays 0.
		routes.getAdapter().getView(0, null, routes).findViewById(R.id.imgChecked).performClick();
		assertEquals("1,0;", query("select checked, visible from routes"));
	}
}
