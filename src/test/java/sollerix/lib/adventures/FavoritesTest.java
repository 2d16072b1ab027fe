/*
 * Tests ActivityFavorites in its plain favourite mode and in its near-me mode. open builds the
 * screen with the given extras. items flattens the list into the objects its entries wrap,
 * skipping entries that wrap none. favour sets favorite to 1 in a table of the secondary database,
 * so items can be marked without going through the screen. The near-me tests pass a position as
 * extras or as a simulated GPS fix, vary the radius, and check that with no position at all no
 * list is set.
 */
package sollerix.lib.adventures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import sollerix.lib.R;
import sollerix.lib.TestApp;
import sollerix.lib.activities.ActivityAdventureDetails;
import sollerix.lib.activities.ActivityFavorites;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.maps.data.adapters.ListEntry;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.maps.data.adventures.Poi;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

	private static ActivityFavorites open(Intent extras) {
		// putExtras copies every extra of the given intent onto the launch intent.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityFavorites.class).putExtras(extras);
		return Robolectric.buildActivity(ActivityFavorites.class, intent).setup().get();
	}

	/** The items the list shows, headings and "none" labels left out. */
	private static List<Object> items(ActivityFavorites screen) {
		// The adapter is read afresh, so each call sees the list the screen shows now.
		ListAdapter adapter = ((ListView) screen.findViewById(R.id.list)).getAdapter();
		List<Object> items = new ArrayList<>();
		// Checking for a null adapter in the loop condition returns an empty list before the
		// screen has set one, which lets waitFor poll on items.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			if (((ListEntry) adapter.getItem(i)).getItem() != null)
				items.add(((ListEntry) adapter.getItem(i)).getItem());
		return items;
	}

	private static void favour(String table, long id) {
		RetryingDatabase db = DatabaseManager.getAppSecondary();
		ContentValues values = new ContentValues();
		values.put("favorite", 1);
		// Only the row whose _id matches is updated, and the connection is closed afterwards.
		db.update(table, values, "_id = ?", new String[] { Long.toString(id) });
		db.close();
	}

	@Test
	public void listsFavouritesAndOpensThem() throws Exception {
		AdvData.download();
		Adventure adventure = new AdventureList().get(0);
		Poi kastro = new Poi("tn_1004");
		// The adventure row is addressed by getDbId, while the list items below are compared by
		// getId.
		favour("adventures", adventure.getDbId());
		favour("pois", kastro.getId());
		ActivityFavorites screen = open(new Intent());
		AdvData.waitFor(() -> items(screen).size() == 2);
		List<Object> items = items(screen);
		assertEquals(2, items.size());
		// The POI is listed before the adventure.
		assertEquals(kastro.getId(), ((Poi) items.get(0)).getId());
		assertEquals(adventure.getId(), ((Adventure) items.get(1)).getId());
		// plain favourites: no near-me radius label or slider
		assertFalse(screen.findViewById(R.id.txtNearMeInfo).isShown() || screen.findViewById(R.id.seekBarNear).isShown());

		ListView list = screen.findViewById(R.id.list);
		// Only the adventure's row is clicked, since it is the only Adventure item in the list.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((ListEntry) list.getAdapter().getItem(i)).getItem() instanceof Adventure)
				list.performItemClick(null, i, 0);
		Intent details = shadowOf(screen).getNextStartedActivity();
		assertEquals(ActivityAdventureDetails.class.getName(), details.getComponent().getClassName());
		assertEquals(adventure.getId(), details.getLongExtra("adventure_id", 0));
	}

	@Test
	@Config(qualifiers = "w480dp-h800dp")
	public void nearMeListsWhatIsWithinTheChosenRadius() throws Exception {
		AdvData.download();
		Poi kastro = new Poi("tn_1004");
		// 0.001 degrees of latitude puts the position about 111 m north of Kastro.
		ActivityFavorites screen = open(new Intent().putExtra("is_near", true)
				.putExtra("latitude", kastro.getLatitude() + 0.001).putExtra("longitude", kastro.getLongitude()));
		AdvData.waitFor(() -> !items(screen).isEmpty());
		// 2 km around Kastro: Kastro and Agios Nikolaos, none of the far beaches
		List<Object> near = items(screen);
		assertTrue(near.stream().anyMatch(o -> o instanceof Poi && ((Poi) o).getId() == kastro.getId()));
		// Vathi lies outside the starting radius.
		assertFalse(near.stream().anyMatch(o -> o instanceof Poi && "Vathi".equals(((Poi) o).getName())));

		SeekBar radius = screen.findViewById(R.id.seekBarNear);
		TestApp.assertOnScreen(screen.findViewById(R.id.txtNearMeInfo), radius);
		// setProgress alone is not a finished drag; the test then calls the listener's
		// onStopTrackingTouch itself, as releasing the slider would.
		radius.setProgress(radius.getMax());
		shadowOf(radius).getOnSeekBarChangeListener().onStopTrackingTouch(radius);
		// A wider radius must bring in more items than the first search found.
		AdvData.waitFor(() -> items(screen).size() > near.size());
		assertTrue(items(screen).stream().anyMatch(o -> o instanceof Poi && "Vathi".equals(((Poi) o).getName())));
	}

	@Test
	public void nearMeStillTakesGpsFixesAfterPauseAndResume() throws Exception {
		AdvData.download();
		Poi kastro = new Poi("tn_1004");
		ActivityFavorites screen = Robolectric.buildActivity(ActivityFavorites.class, new Intent(RuntimeEnvironment.getApplication(),
				ActivityFavorites.class).putExtra("is_near", true)).setup().pause().resume().get();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(kastro.getLatitude() + 0.001);
		fix.setLongitude(kastro.getLongitude());
		fix.setTime(System.currentTimeMillis());
		// The shadow location manager hands the fix to the listeners registered for GPS.
		shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		AdvData.waitFor(() -> !items(screen).isEmpty());
		assertTrue(items(screen).stream().anyMatch(o -> o instanceof Poi && ((Poi) o).getId() == kastro.getId()));
	}

	@Test
	public void nearMeWithoutAPositionShowsNothing() throws Exception {
		AdvData.start();
		ActivityFavorites screen = open(new Intent().putExtra("is_near", true));
		// The condition never holds, so this only lets pending work run before the checks.
		AdvData.waitFor(() -> false);
		// With no position there is no search, so no adapter is ever set and the waiting frame is
		// hidden.
		assertNull(((ListView) screen.findViewById(R.id.list)).getAdapter());
		assertEquals(View.GONE, screen.findViewById(R.id.frameWait).getVisibility());
	}
}
