/*
 * Tests ActivityPois with its expandable list of POI groups: three groups after the download,
 * distances once a GPS fix arrives, and sorting by distance within each group. Searches are sent
 * as ACTION_SEARCH intents through the controller, and the query must be kept in the search
 * history. A POI is then made a favourite from its row's popup menu, and a row is opened. adapter
 * reads the list's adapter on every call because the screen sets a new one as its content changes.
 */
package sollerix.lib.adventures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPopupMenu;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.activities.ActivityPois;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.search.SearchHistory;

@RunWith(RobolectricTestRunner.class)
public class PoisTest {

	private static ExpandableListAdapter adapter(ActivityPois screen) {
		return ((ExpandableListView) screen.findViewById(R.id.list)).getExpandableListAdapter();
	}

	@Test
	public void groupsWithDistanceSearchFavouriteAndOpen() throws Exception {
		AdvData.download();
		ActivityController<ActivityPois> controller = Robolectric.buildActivity(ActivityPois.class,
				new Intent(RuntimeEnvironment.getApplication(), ActivityPois.class)).setup();
		ActivityPois screen = controller.get();
		AdvData.waitFor(() -> adapter(screen) != null);
		assertEquals(3, adapter(screen).getGroupCount());

		// a position fix near Kastro gives each POI its distance
		Location here = new Location(LocationManager.GPS_PROVIDER);
		// A fix near Kastro, stamped with the current time so it counts as recent.
		here.setLatitude(36.9770);
		here.setLongitude(24.7470);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		AdvData.waitFor(() -> false);
		ExpandableListView list = screen.findViewById(R.id.list);
		// getChildView builds the first child row of group 0 directly, so its distance field can
		// be checked without scrolling.
		View row = adapter(screen).getChildView(0, 0, false, null, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.txtDistance).getVisibility());

		// sort by distance: the nearest POI of each group first
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_sort_distance));
		// Comparing each child with the one before it shows the distances never decrease within a
		// group; starting at 1 skips groups of one.
		for (int g = 0; g < adapter(screen).getGroupCount(); g++)
			for (int c = 1; c < adapter(screen).getChildrenCount(g); c++)
				assertTrue(((Poi) adapter(screen).getChild(g, c - 1)).getDistance()
						<= ((Poi) adapter(screen).getChild(g, c)).getDistance());

		// search, kept in the history; a search with no hit shows no POI
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Kastro"));
		AdvData.waitFor(() -> adapter(screen).getGroupCount() == 1);
		assertEquals(1, adapter(screen).getGroupCount());
		assertEquals("Kastro", ((Poi) adapter(screen).getChild(0, 0)).getName());
		assertEquals(View.VISIBLE, adapter(screen).getChildView(0, 0, false, null, list).findViewById(R.id.txtDistance).getVisibility());
		// The query is stored lower-case, so "Kastro" is found as "kastro".
		assertTrue(new SearchHistory("pois").loadSearches().contains("kastro"));
		// A query with no hit must leave no group at all.
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "zzz"));
		AdvData.waitFor(() -> adapter(screen).getGroupCount() == 0);
		assertEquals(0, adapter(screen).getGroupCount());
		// Searching again brings back the Kastro row that the next steps use.
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Kastro"));
		AdvData.waitFor(() -> adapter(screen).getGroupCount() == 1);

		// favourite from the row's menu, stored
		Poi kastro = (Poi) adapter(screen).getChild(0, 0);
		adapter(screen).getChildView(0, 0, false, null, list).findViewById(R.id.imgMenu).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		// The popup's listener is called with the add-to-favourites item, as a tap on it would.
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_favorites_add));
		// A fresh Poi read by id shows the flag was stored.
		assertTrue(new Poi(kastro.getId()).isFavorite());

		// open: its page, or the map centred on it
		list.performItemClick(null, 1, 0);
		Intent opened = shadowOf(screen).getNextStartedActivity();
		// Opening leads either to the POI's page, with poi_id, or to the map, with ADVENTURES_POI.
		assertTrue(opened.getComponent().getClassName(), opened.hasExtra("poi_id") || opened.hasExtra("ADVENTURES_POI"));
	}
}
