package sollerix.lib.adventures;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.TestApp;
import sollerix.lib.activities.ActivityAdventures;
import sollerix.lib.download.VersionChecker;
import sollerix.lib.maps.data.adventures.tasks.AdventureService;
import sollerix.adventures.sifnos.AdventureServiceSifnos;

/** Test support: the app started, the licence passed, and the adventure list downloaded through ActivityAdventures. */
final class AdvData {

	static void start() throws Exception {
		AppBase.getInstance().init();
		TestApp.passLicence();
		TestApp.useStubServer();
	}

	/** Opens the adventures screen and downloads the list from its menu; returns the screen with the list shown. */
	static ActivityAdventures download() throws Exception {
		start();
		ActivityAdventures screen = Robolectric.buildActivity(ActivityAdventures.class,
				new Intent(RuntimeEnvironment.getApplication(), ActivityAdventures.class)).setup().get();
		// the info pages and the manual come with the updates the user ticks in UpdateDialog
		VersionChecker versions = VersionChecker.getInstance();
		waitFor(() -> versions.getRemote().isValid());
		versions.getFlags().setMapUpdate(true);
		versions.getFlags().setHelpUpdate(true);
		shadowOf(screen).clickMenuItem(R.id.actions_adventures_download);
		ListView list = screen.findViewById(R.id.list);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		// the info pages and the manual come after the adventures, before the dialog closes
		waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("DownloadAdventures") == null);
		return screen;
	}

	/** Runs the adventure service the download started (details, POIs, photos) until it is done. */
	static void runAdventureService() throws Exception {
		Intent intent = startedService(AdventureServiceSifnos.class);
		Robolectric.buildService(AdventureServiceSifnos.class, intent).create().startCommand(0, 1);
		waitFor(() -> !AdventureService.isRunning());
	}

	/** The next started service of the class, those before it skipped; fails when none. */
	static Intent startedService(Class<?> service) {
		Intent next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			if (next.getComponent().getClassName().equals(service.getName()))
				return next;
		throw new AssertionError("not started: " + service.getName());
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			Thread.sleep(50);
		}
		ShadowLooper.idleMainLooper();
	}
}
