package sollerix.lib.adventures;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.TestApp;
import sollerix.lib.activities.ActivityLinkPoi;
import sollerix.lib.activities.ActivitySites;
import sollerix.lib.activities.ActivitySitesList;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.settings.Preferences;
import sollerix.lib.sites.Region2;
import sollerix.lib.sites.Site;
import sollerix.lib.sites.SiteXmlParser;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackingData;

/** The sites screens: empty in this app (not a sites app), and listing sites once the sites database is set up. */
@RunWith(RobolectricTestRunner.class)
public class SitesTest {

	/** Without a sites database the screen has no tile; its menu downloads and imports the adventures. */
	@Test
	public void sitesScreenOpensEmptyAndDownloadsTheAdventures() throws Exception {
		AdvData.start();
		ActivitySites sites = Robolectric.buildActivity(ActivitySites.class).setup().get();
		AdvData.waitFor(() -> sites.findViewById(R.id.frameWait).getVisibility() == View.GONE);
		assertEquals(View.GONE, sites.findViewById(R.id.frameWait).getVisibility());
		assertEquals(0, ((LinearLayout) sites.findViewById(R.id.frameSites)).getChildCount());
		shadowOf(sites).clickMenuItem(R.id.actions_adventures_download);
		AdvData.waitFor(() -> new AdventureList().size() == 3);
		assertEquals(3, new AdventureList().size());
	}

	/**
	 * As a sites app: the AppType config set to Sites by reflection opens the sites database. This app's
	 * AppBase.getDefaultMapName() is null, so SiteTask downloads nothing: the site file is parsed and
	 * stored as SiteTask does after its download.
	 */
	@Test
	@Config(qualifiers = "w480dp-h800dp")
	public void sitesListedByRegionAndOpened() throws Exception {
		AdvData.start();
		Field type = Shared.AppConfig.class.getDeclaredField("appType");
		type.setAccessible(true);
		type.set(null, Shared.AppType.Sites);
		DatabaseManager.init(AppBase.getInstance());
		Site.xmlType = Site.SiteXmlType.Custom;
		File xml = File.createTempFile("sites", ".xml");
		Files.write(xml.toPath(), ("<Document><REGIONS><REGION><ID>7</ID><ENNAME>Kastro</ENNAME></REGION>"
				+ "<REGION><ID>8</ID><ENNAME>Vathi</ENNAME></REGION></REGIONS>"
				+ "<POINT><ID>1</ID><REGION_ID>7</REGION_ID><ENNAME>Chapel</ENNAME><CENTER_X>24.72</CENTER_X><CENTER_Y>36.97</CENTER_Y></POINT>"
				+ "<POINT><ID>2</ID><REGION_ID>7</REGION_ID><ENNAME>Acropolis</ENNAME><CENTER_X>24.73</CENTER_X><CENTER_Y>36.98</CENTER_Y></POINT>"
				+ "<POINT><ID>3</ID><REGION_ID>8</REGION_ID><ENNAME>Bay</ENNAME><CENTER_X>24.68</CENTER_X><CENTER_Y>36.92</CENTER_Y></POINT>"
				+ "</Document>").getBytes("UTF-8"));
		RetryingDatabase db = DatabaseManager.getSitesSecondary();
		db.execSql("delete from regions");
		db.execSql("delete from sites");
		for (Region2 region : SiteXmlParser.parse(xml))
			region.save(db);
		db.close();

		ActivitySites sites = Robolectric.buildActivity(ActivitySites.class).setup().get();
		AdvData.waitFor(() -> sites.findViewById(R.id.frameWait).getVisibility() == View.GONE);
		// by category (the default): the one category and "all"; by region: both regions and "all"
		LinearLayout tiles = sites.findViewById(R.id.frameSites);
		assertEquals(2, tiles.getChildCount());
		sites.onOptionsItemSelected(new RoboMenuItem(R.id.action_sort_region));
		assertEquals(3, tiles.getChildCount());
		ShadowLooper.idleMainLooper();
		for (int i = 0; i < 3; i++) // one row of tiles under the other
			TestApp.assertOnScreen(((LinearLayout) tiles.getChildAt(i)).getChildAt(0));
		// the eye of a region's tile shows that region alone on the map
		((LinearLayout) tiles.getChildAt(1)).getChildAt(0).findViewById(R.id.imgView).performClick();
		assertEquals(8, Preferences.getInstance().getLong("prefs_site_visible_region", 0));
		assertEquals(0, Preferences.getInstance().getLong("prefs_site_visible_type", 1));
		// a tap on a tile beside its eye opens the region
		View tile = ((LinearLayout) tiles.getChildAt(0)).getChildAt(0);
		View eye = tile.findViewById(R.id.imgView);
		float x = tile.getWidth() - 1, y = eye.getTop() + eye.getHeight() / 2f;
		tile.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		tile.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper();
		Intent open = shadowOf(sites).getNextStartedActivity();
		assertEquals(7, open.getLongExtra("region_id", 0));

		ActivitySitesList list = Robolectric.buildActivity(ActivitySitesList.class, open).setup().get();
		ListView view = list.findViewById(R.id.list);
		AdvData.waitFor(() -> view.getAdapter() != null);
		assertEquals(2, view.getAdapter().getCount());
		// a fix 11 m from the chapel: the rows, sorted by name, show the distance to it
		LocationManager lm = (LocationManager) list.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(36.9701);
		fix.setLongitude(24.72);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(fix);
		ShadowLooper.idleMainLooper();
		View chapel = view.getAdapter().getView(1, null, view);
		assertEquals("Chapel", ((TextView) chapel.findViewById(R.id.txtName)).getText().toString());
		assertEquals(TrackingData.formatAltitude(new TrackPoint(36.97, 24.72).distanceTo(new TrackPoint(36.9701, 24.72))),
				((TextView) chapel.findViewById(R.id.txtDistance)).getText().toString());
		view.performItemClick(null, 0, 0);
		Intent site = shadowOf(list).getNextStartedActivity();
		assertEquals(ActivityLinkPoi.class.getName(), site.getComponent().getClassName());
		assertEquals(((Site) view.getAdapter().getItem(0)).getRowId(), site.getLongExtra("site_id", 0));
	}
}
