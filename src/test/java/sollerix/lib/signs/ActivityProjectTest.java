/*
 * Opens the pages of one signs project and checks that each page shows its list and that row taps
 * open the sign, work item or map screen with the right ids. setUp builds a project named North
 * with one sign and two work items, of types 2 and 3. It then saves a track while that project is
 * the current work, clears the current work, and launches the screen with the project's id and
 * name. page switches the pager and settles background loading before returning the page's list.
 */
package sollerix.lib.signs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.maps.data.list.BasePageFragment;
import sollerix.lib.signs.data.SignsPagerAdapter;
import sollerix.lib.signs.work.ActivityWorkItem;
import sollerix.lib.tracking.Track;

@RunWith(RobolectricTestRunner.class)
public class ActivityProjectTest {

	private ActivityProject activity;
	private ViewPager pager;
	private long project;
	private long track;

	@Before
	public void setUp() throws Exception {
		SignsSetup.start();
		project = SignsSetup.work("North", false);
		SignsSetup.exec("insert into signs (project_id, name_nat, parent, visible) values (" + project + ", 'Kastro', 0, 1)");
		// Type 2 shows on the signs page beside the sign, and type 3 on the works page, as the
		// tests below expect.
		SignsSetup.exec("insert into workitems (project_id, name, item_type, parent_id, visible) values (" + project + ", 'Label', 2, 0, 1)");
		SignsSetup.exec("insert into workitems (project_id, name, item_type, parent_id, visible) values (" + project + ", 'Wall', 3, 0, 1)");
		Track t = new Track();
		t.setName("Walk");
		// The track is saved while this project is current; the current work is cleared afterwards
		// so it does not carry into the screen.
		Work.setCurrent(new Work(project));
		RetryingDatabase app = DatabaseManager.getAppSecondary();
		// Other tracks are deleted so the one saved here is the only track listed.
		app.execSql("delete from tracks");
		track = t.save(app);
		app.close();
		Work.setCurrent(null);
		Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ActivityProject.class)
				.putExtra("project_id", project).putExtra("project_name", "North");
		activity = Robolectric.buildActivity(ActivityProject.class, intent).setup().get();
		pager = activity.findViewById(R.id.pager);
		SignsSetup.settle();
	}

	private ListView page(int index) throws Exception {
		// Switches without smooth scrolling, so the page becomes current at once.
		pager.setCurrentItem(index, false);
		SignsSetup.settle();
		// Reads the fragment back from the adapter after settling, so its list has loaded.
		BasePageFragment f = (BasePageFragment) ((SignsPagerAdapter) pager.getAdapter()).getItem(index);
		return f.getView().findViewById(R.id.list);
	}

	@Test
	public void signsPageOpensSignAndWorkItem() throws Exception {
		assertEquals(7, pager.getAdapter().getCount());
		// Walks the pages from last to first so each is reached by its own switch; the page title
		// in the assertion names any failing page.
		for (int i = 6; i >= 0; i--)
			assertEquals(pager.getAdapter().getPageTitle(i).toString(), View.VISIBLE, page(i).getVisibility());
		ListView signs = page(3);
		// The two rows are the sign and the type 2 work item.
		assertEquals(2, signs.getAdapter().getCount());
		signs.performItemClick(null, 0, 0);
		Intent sign = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivitySign.class.getName(), sign.getComponent().getClassName());
		signs.performItemClick(null, 1, 1);
		Intent work = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityWorkItem.class.getName(), work.getComponent().getClassName());
		// The extra must equal the _id of the type 2 work item that the query selects.
		assertEquals(SignsSetup.count("select _id from workitems where item_type = 2"), work.getLongExtra("id", 0));
	}

	@Test
	public void worksPageOpensWorkItemAndWaypointsPageFocusesMap() throws Exception {
		page(4).performItemClick(null, 0, 0);
		Intent work = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityWorkItem.class.getName(), work.getComponent().getClassName());
		assertEquals(SignsSetup.count("select _id from workitems where item_type = 3"), work.getLongExtra("id", 0));
		ExpandableListView tracks = (ExpandableListView) page(1);
		tracks.expandGroup(0);
		// Position 1 is the first child under the expanded group 0, which is the saved track.
		tracks.performItemClick(null, 1, 0);
		ShadowLooper.idleMainLooper();
		// The select button of the track dialog opens the map focused on that track.
		ShadowDialog.getLatestDialog().findViewById(R.id.imgSelectTrack).performClick();
		Intent map = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityMap.class.getName(), map.getComponent().getClassName());
		assertEquals(track, map.getLongExtra("TRACK_FOCUS", 0));
	}
}
