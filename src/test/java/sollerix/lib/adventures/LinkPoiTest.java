/*
 * Tests ActivityLinkPoi, the page of a single POI, with Kastro after the data download and
 * adventure service have run. open feeds a URL to the page WebView's client, as a tapped link
 * would, and returns the next intent the screen started, or null when it started none. The test
 * checks the page HTML and name, then follows photo, gif, panorama, web and poi links, and presses
 * the near-me, favourite and map buttons.
 */
package sollerix.lib.adventures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityFavorites;
import sollerix.lib.activities.ActivityImageViewer;
import sollerix.lib.activities.ActivityLinkPoi;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.activities.ActivityPanorama;
import sollerix.lib.maps.data.adventures.HtmlPoi;
import sollerix.lib.maps.data.adventures.Poi;

@RunWith(RobolectricTestRunner.class)
public class LinkPoiTest {

	private static Intent open(ActivityLinkPoi screen, String url) {
		WebView web = screen.findViewById(R.id.webViewHelp);
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.shouldOverrideUrlLoading(web, url);
		// getNextStartedActivity hands out each started intent once and gives null when none is
		// left.
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void showsThePageFollowsItsLinksAndFavours() throws Exception {
		AdvData.download();
		AdvData.runAdventureService();
		// The screen is built only once the POI's HTML entry has a name.
		AdvData.waitFor(() -> new HtmlPoi(0, 0, "tn_1004").hasName());
		Poi kastro = new Poi("tn_1004");
		// The POI's id and position go to the screen as extras.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityLinkPoi.class)
				.putExtra("poi_id", "tn_1004").putExtra("args_lat", kastro.getLatitude())
				.putExtra("args_lng", kastro.getLongitude());
		ActivityLinkPoi screen = Robolectric.buildActivity(ActivityLinkPoi.class, intent).setup().get();
		WebView web = screen.findViewById(R.id.webViewHelp);
		// The page HTML is loaded after setup, so the test waits for it.
		AdvData.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Venetian houses"));
		assertEquals("Kastro", ((TextView) screen.findViewById(R.id.txtName)).getText().toString());

		// links: a downloaded photo, an animation, a panorama, another POI on the map, the web
		Intent photo = open(screen, "photo://img/sifnos_kastro.jpg#Kastro");
		assertEquals(ActivityImageViewer.class.getName(), photo.getComponent().getClassName());
		assertEquals("Kastro", photo.getStringExtra("image_title"));
		Intent gif = open(screen, "gif://http://maps.example/topoguidemap/photos/kastro.gif?Kastro%20by%20night");
		assertEquals("gif://http://maps.example/topoguidemap/photos/kastro.gif", gif.getStringExtra("image_filename"));
		assertEquals("Kastro by night", gif.getStringExtra("image_title"));
		assertEquals(ActivityPanorama.class.getName(), open(screen, "panorama://kastro/panorama/jpg").getComponent().getClassName());
		// A plain web link is handed out as an ACTION_VIEW intent.
		assertEquals(Intent.ACTION_VIEW, open(screen, "https://www.sifnos.example/kastro").getAction());
		// A photo that is not there starts nothing, so open returns null.
		assertNull(open(screen, "photo://img/missing.jpg"));

		// near me, favourite
		screen.findViewById(R.id.imgNearMe).performClick();
		Intent near = shadowOf(screen).getNextStartedActivity();
		assertEquals(ActivityFavorites.class.getName(), near.getComponent().getClassName());
		assertTrue(near.getBooleanExtra("is_near", false));
		// The object read before the click still shows the old flag; a fresh Poi then reads the
		// stored one.
		assertFalse(kastro.isFavorite());
		screen.findViewById(R.id.imgFavorites).performClick();
		assertTrue(new Poi("tn_1004").isFavorite());

		// a linked POI opens the map on that POI
		assertEquals(new Poi("tn_1001").getId(), open(screen, "poi://tn_1001").getLongExtra("ADVENTURES_POI", 0));

		// the map, centred on this POI
		screen.findViewById(R.id.imgMap).performClick();
		Intent map = shadowOf(screen).getNextStartedActivity();
		assertEquals(ActivityMap.class.getName(), map.getComponent().getClassName());
		assertEquals(kastro.getId(), map.getLongExtra("ADVENTURES_POI", 0));
	}
}
