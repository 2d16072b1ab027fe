/*
 * Tests ActivityAppInfo's paged info and manual, then the help and what's-new screens. request
 * builds the launch intent and adds appHelp for the manual. page waits for the pager's adapter and
 * pending work, then returns the HTML last loaded into the current page's WebView, which current
 * finds by asking the adapter for the fragment at the pager's current item. Tests that need the
 * downloaded info file call AdvData.download() first, and the others use AdvData.start().
 */
package sollerix.lib.adventures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityAdventureDetails;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.activities.ActivityPanorama;
import sollerix.lib.help.ActivityAppInfo;
import sollerix.lib.help.ActivityHelp;
import sollerix.lib.help.ActivityWhatsNew;
import sollerix.lib.maps.data.adventures.Poi;

@RunWith(RobolectricTestRunner.class)
public class AppInfoTest {

	/**
	 * The manual is asked for by an appHelp extra of true; without it the intent opens the info
	 * pages.
	 */
	private static Intent request(boolean manual) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityAppInfo.class);
		if (manual)
			intent.putExtra("appHelp", true);
		return intent;
	}

	/** The text the pager's current page shows. */
	private static String page(ActivityAppInfo screen) throws Exception {
		ViewPager pager = screen.findViewById(R.id.pager);
		// The adapter may be set only after setup, so page polls for it before reading anything.
		AdvData.waitFor(() -> pager.getAdapter() != null);
		// The condition never holds, so this only lets queued work run, such as the current page
		// loading its HTML, before it is read.
		AdvData.waitFor(() -> false);
		WebView web = current(pager);
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	private static WebView current(ViewPager pager) {
		// The cast assumes the pager's pages are support fragments; the fragment for the current
		// item is asked for, and its help WebView is returned.
		android.support.v4.app.Fragment f = (android.support.v4.app.Fragment) pager.getAdapter()
				.instantiateItem(pager, pager.getCurrentItem());
		return f.getView().findViewById(R.id.webViewHelp);
	}

	@Test
	public void infoPagesFromTheDownloadedFileWithDrawerAndLinks() throws Exception {
		AdvData.download();
		ActivityAppInfo screen = Robolectric.buildActivity(ActivityAppInfo.class, request(false)).setup().get();
		page(screen);
		ViewPager pager = screen.findViewById(R.id.pager);
		// one page per heading of the info file, after the user information; the drawer lists them
		ListView drawer = screen.findViewById(R.id.list_slidermenu);
		// One drawer entry per pager page.
		assertEquals(pager.getAdapter().getCount(), drawer.getAdapter().getCount());
		// The villages page is second from last; with seven pages, for example, it is page 5.
		int villages = pager.getAdapter().getCount() - 2;
		assertEquals("Villages", pager.getAdapter().getPageTitle(villages));
		// Clicking a drawer row moves the pager to the page at that position.
		drawer.performItemClick(null, villages, 0);
		assertEquals(villages, pager.getCurrentItem());
		assertTrue(page(screen).contains("Venetian houses"));

		// its links: an adventure, a POI on the map, a panorama
		WebView web = current(pager);
		// Calling the client's shouldOverrideUrlLoading stands for a tapped link; the adv link
		// must open details for adventure 2701.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "adv://apollonia_kastro");
		Intent adventure = shadowOf(screen).getNextStartedActivity();
		assertEquals(ActivityAdventureDetails.class.getName(), adventure.getComponent().getClassName());
		assertEquals(2701, adventure.getLongExtra("adventure_id", 0));
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "panorama://kastro/panorama/jpg");
		assertEquals(ActivityPanorama.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "poi://tn_1001");
		Intent map = shadowOf(screen).getNextStartedActivity();
		assertEquals(ActivityMap.class.getName(), map.getComponent().getClassName());
		// A poi link opens the map with the id of the named POI in ADVENTURES_POI.
		assertEquals(new Poi("tn_1001").getId(), map.getLongExtra("ADVENTURES_POI", 0));
	}

	@Test
	public void manualPagesFromTheDownloadedManual() throws Exception {
		AdvData.download();
		// the open info screen, asked for the manual, shows it
		ActivityController<ActivityAppInfo> info = Robolectric.buildActivity(ActivityAppInfo.class, request(false)).setup();
		page(info.get());
		info.newIntent(request(true));
		ActivityAppInfo screen = info.get();
		page(screen);
		ViewPager pager = screen.findViewById(R.id.pager);
		// The manual's last page holds the text checked below.
		pager.setCurrentItem(pager.getAdapter().getCount() - 1);
		assertTrue(page(screen).contains("pick the route type"));
	}

	@Test
	public void menuKeyWithoutDrawerLeavesTheScreenUp() throws Exception {
		// Without the download, the screen has only its built-in pages.
		AdvData.start();
		// without the downloaded info file there are too few pages for a drawer
		ActivityAppInfo screen = Robolectric.buildActivity(ActivityAppInfo.class, request(false)).setup().get();
		AdvData.waitFor(() -> false);
		// True means the menu key was handled even with no drawer to open.
		assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
		assertFalse(screen.isFinishing());
	}

	@Test
	public void helpAndWhatsNewPagesFromTheAssets() throws Exception {
		AdvData.start();
		ActivityHelp help = Robolectric.buildActivity(ActivityHelp.class,
				new Intent(RuntimeEnvironment.getApplication(), ActivityHelp.class).putExtra("formKey", "legend_points")).setup().get();
		String legend = shadowOf((WebView) help.findViewById(R.id.webViewHelp)).getLastLoadDataWithBaseURL().data;
		// Only checks that a page of some length was loaded, not its content.
		assertTrue(legend, legend.length() > 100);

		ActivityWhatsNew news = Robolectric.buildActivity(ActivityWhatsNew.class).setup().get();
		String html = shadowOf((WebView) news.findViewById(R.id.webViewHelp)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("Tracking with statistics and elevation graph"));
		((Button) news.findViewById(R.id.btnClose)).performClick();
		assertTrue(news.isFinishing());
	}
}
