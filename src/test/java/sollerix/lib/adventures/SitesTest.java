package sollerix.lib.adventures;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sollerix.lib.R;
import sollerix.lib.activities.ActivitySites;

/** This app is not a sites app: it keeps no sites database, so the sites screen opens with no tiles. */
@RunWith(RobolectricTestRunner.class)
public class SitesTest {

	@Test
	public void sitesScreenOpensEmptyWithoutASitesDatabase() throws Exception {
		AdvData.start();
		ActivitySites sites = Robolectric.buildActivity(ActivitySites.class).setup().get();
		AdvData.waitFor(() -> sites.findViewById(R.id.frameWait).getVisibility() == View.GONE);
		assertEquals(View.GONE, sites.findViewById(R.id.frameWait).getVisibility());
		assertEquals(0, ((LinearLayout) sites.findViewById(R.id.frameSites)).getChildCount());
	}
}
