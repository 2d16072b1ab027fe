package sollerix.lib;

import java.lang.reflect.Method;

import sollerix.lib.settings.Preferences;
import sollerix.stubs.StubServer;

/**
 * Test support: the licence gate passed the code's own way, and the stub server with the app's
 * server setting pointed at it.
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
}
