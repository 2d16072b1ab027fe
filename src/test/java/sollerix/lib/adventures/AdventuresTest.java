/*
 * Drives the adventure list screen with the downloaded data, reading the count the action bar
 * subtitle shows. It covers sorting by difficulty into an expandable grouped list, switching off a
 * type filter, opening details with the list's ids, a swim filter that must survive sorting, and a
 * tile download that starts AdventureTileDownloadService once confirmed. Each test starts from
 * AdvData.download(), which returns the list screen, and waits with AdvData.waitFor where the
 * screen updates later.
 */
package sollerix.lib.adventures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityAdventureDetails;
import sollerix.lib.activities.ActivityAdventures;
import sollerix.lib.download.AdventureTileDownloadService;

@RunWith(RobolectricTestRunner.class)
public class AdventuresTest {

	@Test
	public void downloadsListsSortsFiltersAndOpens() throws Exception {
		ActivityAdventures screen = AdvData.download();
		ListView list = screen.findViewById(R.id.list);
		// The downloaded data holds three adventures, and the subtitle leads with their count.
		assertEquals("3 Adventures", screen.getActionBar().getSubtitle().toString());
		// getView builds row 0 straight from the adapter, so no scrolling or layout is needed to
		// read its name.
		View row = list.getAdapter().getView(0, null, list);
		String first = ((TextView) row.findViewById(R.id.txtName)).getText().toString();
		assertTrue(first, first.length() > 0);

		// sort by difficulty: one group per difficulty, in the expandable list
		shadowOf(screen).clickMenuItem(R.id.action_sort_difficulty);
		ExpandableListView groups = screen.findViewById(R.id.list2);
		// Sorting shows its result in the second, expandable list, so the test waits for that list
		// to become visible.
		AdvData.waitFor(() -> groups.getVisibility() == View.VISIBLE);
		// Three adventures give three groups here, one per difficulty.
		assertEquals(3, groups.getExpandableListAdapter().getGroupCount());
		// Show-all comes back from the sorted view before filtering.
		shadowOf(screen).clickMenuItem(R.id.actions_adventures_showall);

		// a type button switched off leaves the adventures of the other type
		LinearLayout types = screen.findViewById(R.id.frameFilter);
		// One button per adventure type; clicking the second one's image button switches that type
		// off.
		assertEquals(2, types.getChildCount());
		types.getChildAt(1).findViewById(R.id.imgButton).performClick();
		// Only the leading count is compared while waiting, so the wait ends as soon as the
		// filtered count appears.
		AdvData.waitFor(() -> screen.getActionBar().getSubtitle().toString().startsWith("2 "));
		assertEquals("2 Adventures", screen.getActionBar().getSubtitle().toString());

		// open one: details with the ids of the list to step through
		groups.expandGroup(0);
		groups.performItemClick(null, 1, 0);
		Intent details = shadowOf(screen).getNextStartedActivity();
		assertEquals(ActivityAdventureDetails.class.getName(), details.getComponent().getClassName());
		assertTrue(details.getLongExtra("adventure_id", 0) > 0);
		// The navigation_ids string must contain the opened id, so stepping to the next adventure
		// starts from it.
		assertTrue(details.getStringExtra("navigation_ids").contains("" + details.getLongExtra("adventure_id", 0)));
	}

	@Test
	public void sortingKeepsTheSwimFilter() throws Exception {
		ActivityAdventures screen = AdvData.download();
		shadowOf(screen).clickMenuItem(R.id.actions_adventures_filter_swimm);
		AdvData.waitFor(() -> screen.getActionBar().getSubtitle().toString().startsWith("1 "));
		ListView list = screen.findViewById(R.id.list);
		ExpandableListView groups = screen.findViewById(R.id.list2);
		ListAdapter filtered = list.getAdapter();
		shadowOf(screen).clickMenuItem(R.id.action_sort_difficulty);
		// Whether the sort keeps the plain list with a new adapter or switches to the grouped
		// list, either change ends the wait.
		AdvData.waitFor(() -> list.getAdapter() != filtered || groups.getVisibility() == View.VISIBLE);
		assertTrue(screen.getActionBar().getSubtitle().toString(), screen.getActionBar().getSubtitle().toString().startsWith("1 "));
	}

	@Test
	public void downloadsAnAdventuresTilesAfterConfirming() throws Exception {
		ActivityAdventures screen = AdvData.download();
		ListView list = screen.findViewById(R.id.list);
		// Row 0 is built from the adapter and its download image is clicked directly.
		list.getAdapter().getView(0, null, list).findViewById(R.id.imgDownload).performClick();
		// Idling the main looper lets the confirmation dialog show before it is read.
		ShadowLooper.idleMainLooper();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(confirm).getMessage().toString().contains("Apollonia"));
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling again lets the confirmed download start its service before the started intent is
		// checked.
		ShadowLooper.idleMainLooper();
		Intent started = AdvData.startedService(AdventureTileDownloadService.class);
		// The service intent must carry a positive adv_command value.
		assertTrue(started.getLongExtra("adv_command", 0) > 0);
	}
}
