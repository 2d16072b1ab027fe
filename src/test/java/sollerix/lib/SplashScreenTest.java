/*
 * Robolectric tests of two overlay services, SplashScreen and StartupScreen. Each is started
 * through a ServiceController and observed through the views that the shadow window manager holds.
 * The splash test checks the overlay's text and the timer, which a second start re-arms. The
 * startup test runs over a set-up ActivityMap, so the overlay is the last view after the map's own
 * windows. It checks that a tile opens its screen from the map, and that the checkbox state
 * reaches Preferences under "showStartUp".
 */
package sollerix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import sollerix.lib.activities.ActivityMap;
import sollerix.lib.activities.ActivityPois;
import sollerix.lib.map.MapScreenTest;
import sollerix.lib.settings.Preferences;

/** The splash and startup overlays. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

	@Test
	public void showsNameAndVersionThenHidesAfterSevenSeconds() {
		ServiceController<SplashScreen> controller = Robolectric.buildService(SplashScreen.class).create();
		// Start id 1 adds the single overlay; nothing else is in the window manager yet, so index
		// 0 is the splash view.
		controller.startCommand(0, 1);
		WindowManager wm = (WindowManager) controller.get().getSystemService(Context.WINDOW_SERVICE);
		List<View> views = views(wm);
		assertEquals(1, views.size());
		assertEquals("Sifnos Adventures", ((TextView) views.get(0).findViewById(R.id.txtLogo)).getText().toString());
		// INVISIBLE, not GONE, so the client line keeps its room in the layout while showing
		// nothing.
		assertEquals(View.INVISIBLE, views.get(0).findViewById(R.id.txtClient).getVisibility());

		// A second start keeps the one overlay and re-arms the timer.
		ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);
		controller.startCommand(0, 2);
		assertEquals(1, views(wm).size());
		// Timeline: the second start came at 5 s, so at 10 s the overlay must still be there. Only
		// after 2 s more, 7 s after that second start, has the service stopped itself and removed
		// its view.
		ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);
		assertEquals(1, views(wm).size());
		ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		assertEquals(0, views(wm).size());
	}

	/** StartupScreen over the map: a tile opens its screen from the map; a tile or OK closes the overlay and stores its "show at startup" checkbox. */
	@Test
	@Config(qualifiers = "w480dp-h800dp")
	public void startupScreenOpensTileAndStoresCheckbox() {
		AppBase.getInstance().init();
		MapScreenTest.bindTracking();
		ActivityMap map = Robolectric.buildActivity(ActivityMap.class).setup().get();
		ServiceController<StartupScreen> controller = Robolectric.buildService(StartupScreen.class).create();
		controller.startCommand(0, 1);
		WindowManager wm = (WindowManager) controller.get().getSystemService(Context.WINDOW_SERVICE);
		int under = views(wm).size() - 1; // the map's own windows
		CheckBox show = (CheckBox) views(wm).get(under).findViewById(R.id.chkStartup);
		assertTrue(show.isChecked());
		// Idling runs the posted work before the frames' places on the 480x800 screen are checked.
		ShadowLooper.idleMainLooper();
		View overlay = views(wm).get(under);
		TestApp.assertOnScreen(overlay.findViewById(R.id.frameInfo), overlay.findViewById(R.id.frameActivities), overlay.findViewById(R.id.framePois));
		// The box is unticked before the tile click, because getBoolean's default of true would
		// otherwise hide a missing write.
		show.setChecked(false);
		views(wm).get(under).findViewById(R.id.framePois).performClick();
		assertEquals(ActivityPois.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		assertEquals(under, views(wm).size());
		assertFalse(Preferences.getInstance().getBoolean("showStartUp", true));

		// The second start adds one view again above the same map windows. The default of false in
		// the final getBoolean means only a written true can pass.
		controller.startCommand(0, 2);
		assertEquals(under + 1, views(wm).size());
		views(wm).get(under).findViewById(R.id.btnOk).performClick();
		assertEquals(under, views(wm).size());
		assertTrue(Preferences.getInstance().getBoolean("showStartUp", false));
	}

	/**
	 * The tests count the overlays through this list and take the one at index under, after the
	 * map's windows.
	 */
	private static List<View> views(WindowManager wm) {
		return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
	}
}
