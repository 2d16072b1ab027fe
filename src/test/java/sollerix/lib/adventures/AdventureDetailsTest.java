/*
 * Exercises the adventure details screen and the elevation graph control under Robolectric. The
 * first test downloads the adventure data, clicks the first list row and builds the details
 * activity from the intent the list screen started, so the screen gets the same adventure_id
 * extra. It then checks the description HTML, photos, statistics, the POI page, favouriting,
 * stepping to the next adventure and the hand-off to the map. The second test draws an
 * AdventureGraph for a three-point adventure on its own daemon thread with a time limit, so a
 * drawing loop that never ends fails the test instead of blocking the run.
 */
package sollerix.lib.adventures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import sollerix.lib.R;
import sollerix.lib.TestApp;
import sollerix.lib.activities.ActivityAdventureDetails;
import sollerix.lib.activities.ActivityAdventures;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.controls.AdventureGraph;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Point;

@RunWith(RobolectricTestRunner.class)
public class AdventureDetailsTest {

	@Test
	@Config(qualifiers = "w480dp-h800dp")
	public void showsStepsFavoursAndMapsAnAdventure() throws Exception {
		ActivityAdventures list = AdvData.download();
		AdvData.runAdventureService();
		ListView rows = list.findViewById(R.id.list);
		// A null view and position 0 click the first row; the intent the list screen starts is
		// recorded by its shadow and read back on the next line.
		rows.performItemClick(null, 0, 0);
		Intent open = shadowOf(list).getNextStartedActivity();
		// Building the activity from the recorded intent passes on its adventure_id extra, which
		// is also read below to load the expected name.
		ActivityAdventureDetails screen = Robolectric.buildActivity(ActivityAdventureDetails.class, open).setup().get();
		long id = open.getLongExtra("adventure_id", 0);
		String name = new Adventure(id).getName();
		// String.valueOf turns a still-null subtitle into the text "null" instead of throwing, so
		// the condition can be polled before the screen has set it.
		AdvData.waitFor(() -> name.equals(String.valueOf(screen.getActionBar().getSubtitle())));
		assertEquals(name, screen.getActionBar().getSubtitle().toString());

		// description with its photos, statistics, POIs
		String html = shadowOf((WebView) screen.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("Kastro") || html.contains("path"));
		assertTrue(((LinearLayout) screen.findViewById(R.id.frameImages)).getChildCount() > 0);
		assertTrue(((TextView) screen.findViewById(R.id.txtEleMax)).getText().length() > 0);
		// at 480x800 the photos show below the description, and the statistics on their page (the first)
		TestApp.assertOnScreen(((LinearLayout) screen.findViewById(R.id.frameImages)).getChildAt(0));
		((ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(0, false);
		// Switching without smooth scrolling and then idling the main looper lets the pager lay
		// out the first page before the visibility checks.
		ShadowLooper.idleMainLooper();
		TestApp.assertOnScreen(screen.findViewById(R.id.txtEleMax), screen.findViewById(R.id.txtEleDiff));
		((ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(2);
		AdvData.waitFor(() -> false);
		// findViewById on the pager searches its child pages, so this finds the list on the page
		// just scrolled to.
		ListView pois = (ListView) ((ViewPager) screen.findViewById(R.id.pager)).findViewById(R.id.list);
		assertTrue(pois.getAdapter().getCount() > 0);

		// favourite, stored
		screen.findViewById(R.id.imgFavorites).performClick();
		// A fresh Adventure reads the favourite flag again by id, so this shows the click stored
		// it and did not only change the screen.
		assertTrue(new Adventure(id).isFavorite());

		// next
		TestApp.assertOnScreen(screen.findViewById(R.id.imgNext));
		screen.findViewById(R.id.imgNext).performClick();
		AdvData.waitFor(() -> !name.equals(String.valueOf(screen.getActionBar().getSubtitle())));
		assertNotEquals(name, screen.getActionBar().getSubtitle().toString());

		// on the map
		screen.findViewById(R.id.imgMap).performClick();
		Intent map = shadowOf(screen).getNextStartedActivity();
		assertEquals(ActivityMap.class.getName(), map.getComponent().getClassName());
		// The adventure id is the default, so a missing extra would make this fail: the map intent
		// must carry ADVENTURES_SOURCE with a value other than that id.
		assertNotEquals(id, map.getLongExtra("ADVENTURES_SOURCE", id));
		assertTrue(screen.isFinishing());
	}

	/** The elevation graph of an adventure of a few metres is drawn, with no distance columns. */
	@Test
	public void graphOfAFewMetresIsDrawn() throws Exception {
		Adventure adventure = new Adventure();
		// Three points at one position, climbing 100, 150 and 200 m, each with a distance of 3.
		for (int i = 0; i < 3; i++) {
			Point point = new Point(24.7, 36.97, 100 + 50 * i);
			point.setDistance(3);
			adventure.getPoints().add(point);
		}
		AdventureGraph graph = new AdventureGraph(RuntimeEnvironment.getApplication());
		graph.setDrawAll(true);
		// Layout gives the view its 400 by 200 size before drawing, matching the bitmap below.
		graph.layout(0, 0, 400, 200);
		graph.updateAdventure(adventure, true);
		// A one-element array lets the lambda hand back a failure, since captured locals must be
		// effectively final.
		Throwable[] failed = new Throwable[1];
		Thread draw = new Thread(() -> {
			try {
				graph.draw(new Canvas(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)));
			} catch (Throwable e) {
				failed[0] = e;
			}
		});
		// Daemon, so a drawing thread that never ends does not keep the JVM alive after the test.
		draw.setDaemon(true);
		draw.start();
		// Waits at most 20 seconds; a thread still alive after that counts as hung.
		draw.join(20000);
		assertFalse("drawing hangs", draw.isAlive());
		assertNull(failed[0]);
	}
}
