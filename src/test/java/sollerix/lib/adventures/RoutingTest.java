/*
 * Tests routing from a POI to the stored route. A GPS fix is given, the route action is chosen
 * from Vathi's row menu, the first of the six route types is taken, the alert that follows is
 * answered with its negative button, and the map intent's ROUTE_COMMAND id then loads the stored
 * route. The data screen's route page next shows that route's details, refuses an empty name,
 * renames it, shows its duration and deletes it. A second test parses an OpenLS answer for an
 * OpenRouteService route, and openDetails finds the route page fragment and opens the first
 * route's details through its row menu.
 */
package sollerix.lib.adventures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityData;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.maps.data.list.RouteListFragment;
import sollerix.lib.routing.RouteList;
import sollerix.lib.activities.ActivityPois;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.routing.Route;
import sollerix.lib.routing.parser.RouteParser;

@RunWith(RobolectricTestRunner.class)
public class RoutingTest {

	@Test
	public void requestsARouteToAPoiAndOpensItOnTheMap() throws Exception {
		AdvData.download();
		ActivityPois screen = Robolectric.buildActivity(ActivityPois.class,
				new Intent(RuntimeEnvironment.getApplication(), ActivityPois.class)).setup().get();
		ExpandableListView list = screen.findViewById(R.id.list);
		AdvData.waitFor(() -> list.getExpandableListAdapter() != null);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		// The start of the route; set to the current time so the fix counts as recent.
		here.setLatitude(36.9760);
		here.setLongitude(24.7230);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		AdvData.waitFor(() -> false);

		// Vathi's row menu: route to it
		ExpandableListAdapter pois = list.getExpandableListAdapter();
		// Every group and child is searched for Vathi, and its row menu is opened; the latest
		// popup is then the one used.
		for (int g = 0; g < pois.getGroupCount(); g++)
			for (int c = 0; c < pois.getChildrenCount(g); c++)
				if ("Vathi".equals(((Poi) pois.getChild(g, c)).getName()))
					pois.getChildView(g, c, false, null, list).findViewById(R.id.imgMenu).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.actions_poi_navigate));

		// the route dialog lists the server's route types with their lengths; the first is taken
		AdvData.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.txtStatus) != null);
		Dialog routes = ShadowDialog.getLatestDialog();
		ListView types = routes.findViewById(R.id.list);
		AdvData.waitFor(() -> types.getAdapter() != null);
		// The server's answer gives six route types.
		assertEquals(6, types.getAdapter().getCount());
		types.performItemClick(null, 0, 0);
		// Choosing a type opens a further alert, told apart from the route dialog by identity.
		AdvData.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != routes);
		AlertDialog tiles = ShadowAlertDialog.getLatestAlertDialog();
		assertNotEquals(routes, tiles);
		tiles.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AdvData.waitFor(() -> false);

		Intent map = shadowOf(screen).getNextStartedActivity();
		assertEquals(ActivityMap.class.getName(), map.getComponent().getClassName());
		// The route is loaded by the id the map intent carries; its points must be loaded before
		// they can be read.
		Route route = new Route(map.getLongExtra("ROUTE_COMMAND", 0));
		route.loadPoints();
		// More than two points means a real path, not only a start and an end.
		assertTrue(route.getPoints().size() > 2);
		assertTrue(route.getName().endsWith("Vathi"));
		assertTrue(route.getLength() > 0);

		// the stored route in the data screen: its details, renamed (an empty name is refused), deleted
		ActivityData data = Robolectric.buildActivity(ActivityData.class).setup().get();
		AlertDialog details = openDetails(data);
		EditText name = details.findViewById(R.id.txtName);
		name.setText("");
		details.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Adding text turns both sides into Strings, since the message is a CharSequence, and the
		// added newlines only frame the text in a failure report.
		assertEquals("\n" + data.getString(R.string.alert_name) + "\n",
				"\n" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage() + "\n");
		name.setText("To Vathi");
		details.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AdvData.waitFor(() -> false);
		// A fresh Route read by id shows the new name was stored.
		assertEquals("To Vathi", new Route(route.getId()).getName());
		// its duration in seconds reads as minutes and two-digit seconds
		RetryingDatabase db = DatabaseManager.getAppSecondary();
		// 306 seconds is 5 minutes and 6 seconds, shown as "5:06" with the seconds padded to two
		// digits.
		db.execSql("update routes set duration = ?", new Object[] { 306 });
		db.close();
		// A new data screen reloads the route with the changed duration.
		ActivityData reopened = Robolectric.buildActivity(ActivityData.class).setup().get();
		assertEquals("5:06", ((TextView) openDetails(reopened).findViewById(R.id.txtTimeDur)).getText().toString());

		// The neutral button deletes, and the alert that follows is confirmed with its positive
		// button.
		openDetails(reopened).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AdvData.waitFor(() -> false);
		assertEquals(0, RouteList.loadAll().size());
	}

	/** An OpenLS answer's ISO 8601 total time is stored in seconds, like the other sources' durations. */
	@Test
	public void openLsDurationIsStoredInSeconds() {
		Route route = new Route();
		route.setSource(Route.RouteSource.OpenRouteService);
		// PT4M4S is 4 minutes and 4 seconds, 4 × 60 + 4 = 244 seconds.
		RouteParser.forRoute(route).parse("<xls:XLS><xls:TotalTime>PT4M4S</xls:TotalTime></xls:XLS>");
		assertEquals(244, route.getDuration());
	}

	/** Opens the details of the first route on the data screen's route page. */
	private static AlertDialog openDetails(ActivityData data) throws Exception {
		RouteListFragment page = null;
		// The route page is found among the data screen's fragments by its type.
		for (Fragment f : data.getSupportFragmentManager().getFragments())
			if (f instanceof RouteListFragment)
				page = (RouteListFragment) f;
		ListView rows = page.getView().findViewById(R.id.list);
		// Routes load after the page is shown, so the test waits for a first row.
		AdvData.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.imgMenu).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		// The location-centre item of the row menu is what opens the details dialog here.
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_location_center));
		AdvData.waitFor(() -> false);
		// The details dialog is the latest dialog once pending work has run.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}
}
