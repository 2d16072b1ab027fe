package sollerix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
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

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SplashScreenTest {

	@Test
	public void showsNameAndVersionThenHidesAfterSevenSeconds() {
		ServiceController<SplashScreen> controller = Robolectric.buildService(SplashScreen.class).create();
		controller.startCommand(0, 1);
		WindowManager wm = (WindowManager) controller.get().getSystemService(Context.WINDOW_SERVICE);
		List<View> views = views(wm);
		assertEquals(1, views.size());
		assertEquals("Sifnos Adventures", ((TextView) views.get(0).findViewById(R.id.txtLogo)).getText().toString());
		assertEquals(View.INVISIBLE, views.get(0).findViewById(R.id.txtClient).getVisibility());

		// A second start keeps the one overlay and re-arms the timer.
		ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);
		controller.startCommand(0, 2);
		assertEquals(1, views(wm).size());
		ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);
		assertEquals(1, views(wm).size());
		ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		assertEquals(0, views(wm).size());
	}

	private static List<View> views(WindowManager wm) {
		return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
	}
}
