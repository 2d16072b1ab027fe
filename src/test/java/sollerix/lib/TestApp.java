package sollerix.lib;

import static org.junit.Assert.assertTrue;

import android.view.View;

import java.lang.reflect.Method;

import sollerix.lib.settings.Preferences;
import sollerix.stubs.StubServer;

/**
 * Test support: the licence gate passed the code's own way, the stub server with the app's
 * server setting pointed at it, and a view's place on a 480x800 screen.
 */
public final class TestApp {

	/** Stores a verified licence through the code's own LicenseVerifier.storeVerification(true). */
	public static void passLicence() throws Exception {
		Method store = Class.forName("sollerix.lib.Shared$LicenseVerifier")
				.getDeclaredMethod("storeVerification", boolean.class);
		store.setAccessible(true);
		store.invoke(null, true);
	}

	/** Starts the stub server and points the app's "server" setting at it. */
	public static String useStubServer() throws Exception {
		String base = StubServer.start(0);
		Preferences.getInstance().putString("server", base);
		return base;
	}

	/** Fails unless each view is shown and laid out with a size inside a 480x800 screen (tests run with w480dp-h800dp). */
	public static void assertOnScreen(View... views) {
		for (View view : views) {
			int[] at = new int[2];
			view.getLocationOnScreen(at);
			String where = view + " at " + at[0] + "," + at[1] + " size " + view.getWidth() + "x" + view.getHeight();
			assertTrue(where, view.isShown() && view.getWidth() > 0 && view.getHeight() > 0 && at[0] >= 0 && at[1] >= 0
					&& at[0] + view.getWidth() <= 480 && at[1] + view.getHeight() <= 800);
		}
	}
}
