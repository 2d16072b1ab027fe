/*
 * Path works, which are values and flags set while tracking, are copied into each track point and
 * saved with the track under the current project. The same project's works page then lists them
 * summed over the distance between points. The test builds three points by hand, saves and reloads
 * them to check what one point keeps, and then opens ActivityProject on its works page to compare
 * the listed rows with sums built from the points' distances.
 */
package sollerix.lib.signs;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sollerix.lib.R;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.maps.data.list.BasePageFragment;
import sollerix.lib.signs.data.SignsPagerAdapter;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackList;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackingData;

/** Path works set while tracking are stored in the track points and summed on the project's works page. */
@RunWith(RobolectricTestRunner.class)
public class PathWorksTest {

	@Test
	public void pathWorksAreCountedAlongTheTrackAndListed() throws Exception {
		SignsSetup.start();
		// The project is saved unselected; only its id is used afterwards.
		long project = SignsSetup.work("North", false);
		// Three fixes north, as the tracker fills them: bush from the start, broaching added, then widening with an lqt flag.
		PathWorks works = new PathWorks();
		Track track = new Track();
		// Each pair is passed to setValue as the work to set and its value, one pair per fix.
		int[][] set = { {1, 1}, {3, 2}, {4, 1} };
		for (int i = 0; i < 3; i++) {
			// init() before the third fix clears the values set so far, so that fix carries only
			// what is set after it.
			if (i == 2) {
				works.init();
				works.setFlag(51, true);
			}
			works.setValue(set[i][0], set[i][1]);
			TrackPoint p = new TrackPoint(36.970 + i * 0.001, 24.720);
			// fillTrackPoint copies the current works into the point, so values set earlier carry
			// on to later points until init().
			works.fillTrackPoint(p);
			track.getPoints().add(p);
		}
		// The track is saved while the project is current, which is how TrackList(project) finds
		// it again.
		Work.setCurrent(new Work(project));
		RetryingDatabase db = DatabaseManager.getAppSecondary();
		// Old tracks are removed so that the reloaded list's first track is this one.
		db.execSql("delete from tracks");
		track.saveWithPoints(db, true, null);
		db.close();
		Work.setCurrent(null);
		TrackPoint last = new TrackList(project).get(0).getPoints().get(2);
		assertEquals(1, last.getLqt(2));
		// Read back from the database, the last point keeps the lqt flag set just before it and
		// none of the work 1 cleared by init().
		assertEquals(0, last.getWork(1));

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityProject.class)
				.putExtra("project_id", project).putExtra("project_name", "North");
		ActivityProject activity = Robolectric.buildActivity(ActivityProject.class, intent).setup().get();
		ViewPager pager = activity.findViewById(R.id.pager);
		// Page 2 of the pager is the works page; settle waits for its list to load.
		pager.setCurrentItem(2, false);
		SignsSetup.settle();
		BasePageFragment page = (BasePageFragment) ((SignsPagerAdapter) pager.getAdapter()).getItem(2);
		ListView list = page.getView().findViewById(R.id.list);
		// d1 and d2 are the lengths of the two segments, the units the expected sums are built
		// from.
		double d1 = track.getPoints().get(0).distanceTo(track.getPoints().get(1));
		double d2 = track.getPoints().get(1).distanceTo(track.getPoints().get(2));
		// group 1 takes bush and broaching (broaching feeds both groups), group 2 broaching and widening
		String[] expected = { TrackingData.formatAltitude(2 * d1), TrackingData.formatAltitude(d1 + d2), null,
				TrackingData.formatAltitude(d1), TrackingData.formatAltitude(0), TrackingData.formatAltitude(d1),
				TrackingData.formatAltitude(d2) };
		// The page lists 10 rows; only the first seven are compared, and a null entry leaves that
		// row unchecked.
		assertEquals(10, list.getAdapter().getCount());
		for (int i = 0; i < expected.length; i++)
			if (expected[i] != null)
				assertEquals("row " + i, expected[i], ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.value)).getText().toString());
	}
}
