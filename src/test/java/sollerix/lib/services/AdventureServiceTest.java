/*
 * Runs the adventure download service against the stub server and checks what it leaves on disk
 * and how it ends. importAdventures fetches the adventure list from the URL built by the app's own
 * download type and imports it, so the service has adventures to work on; TileDownloadServiceTest
 * reuses it. start asks the app to toggle the service, takes the intent the shadow application
 * recorded and builds the service from it. waitForStop then polls until the service stops itself.
 * The tests cover a full run, a full run after a photos-only run, and a run without adventures
 * that schedules the next one.
 */
package sollerix.lib.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import sollerix.adventures.sifnos.AdventureServiceSifnos;
import sollerix.lib.AppBase;
import sollerix.lib.TestApp;
import sollerix.lib.download.DataImporter;
import sollerix.lib.download.DownloadCache;
import sollerix.lib.download.DownloadType;
import sollerix.lib.imagecache.CachedImage;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.maps.data.adventures.AdventurePhoto;
import sollerix.lib.net.WebClient;

@RunWith(RobolectricTestRunner.class)
public class AdventureServiceTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		AppBase.getInstance().init();
		// The licence is passed and requests go to the stub server before any test fetches.
		TestApp.passLicence();
		TestApp.useStubServer();
	}

	/** The adventure list fetched from the URL the app's download builds, then imported as the app does. */
	static void importAdventures(Application app) throws Exception {
		// The empty strings and 0 fill the other constructor arguments, and getUrl gives the
		// list's address.
		String url = new DownloadType(DownloadType.Type.Adventures, "", "", 0, "").getUrl();
		HttpURLConnection con = WebClient.openConnection(new URL(url), 30, 60, WebClient.ActionType.None);
		// The list is saved in the cache folder, replacing any earlier copy, and importFile must
		// return non-null for the import to count.
		File file = new File(app.getCacheDir(), "adventures.json");
		try (InputStream in = con.getInputStream()) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		assertNotNull(DataImporter.importFile(file));
	}

	private ServiceController<AdventureServiceSifnos> start() {
		// toggleService only requests the start; Robolectric records the intent without running
		// the service, so the service is built from that intent.
		AppBase.toggleService(AppBase.getInstance().createMapIntent(true), true);
		Intent intent = shadowOf(app).getNextStartedService();
		return Robolectric.buildService(AdventureServiceSifnos.class, intent).create().startCommand(0, 1);
	}

	private static void waitForStop(ServiceController<AdventureServiceSifnos> service) throws InterruptedException {
		// Up to 200 rounds, each advancing the looper 100 ms and sleeping 50 ms, which is about 20
		// s of looper time and 10 s of real time; the assertion after the loop fails if the
		// service never stopped itself.
		for (int i = 0; i < 200 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(50);
		}
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void downloadsDetailsPoisPhotosAndUserFilesOfTheAdventures() throws Exception {
		importAdventures(app);
		AdventureList adventures = new AdventureList();
		// The stub's list holds three adventures.
		assertEquals(3, adventures.size());
		ServiceController<AdventureServiceSifnos> service = start();
		// The service is in the foreground from its start.
		assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
		waitForStop(service);
		// The index is the id minus 2701, so id 2702 expects 13 points and 1 photo.
		int[] points = { 10, 13, 11 }, photos = { 2, 1, 2 }; // per id 2701..2703, as the stub's files hold
		for (Adventure a : new AdventureList()) {
			// loadInfo(false) loads each adventure's details before its points and photos are
			// counted.
			a.loadInfo(false);
			int i = (int) a.getId() - 2701;
			assertEquals(points[i], a.getPoints().size());
			assertEquals(photos[i], a.getPhotos().size());
			for (AdventurePhoto photo : a.getPhotos())
				assertTrue(Adventure.getAdventurePhoto(photo, false).length() > 0);
			assertTrue(Adventure.getAdventureExtPoisFile(a.getId()).length() > 0);
		}
		for (DownloadCache.DownloadItem file : DownloadCache.loadUserFiles())
			assertTrue(file.getFile().length() > 0);
	}

	@Test
	public void aFullRunAfterAPhotosOnlyRunStillDownloadsTheExtPois() throws Exception {
		importAdventures(app);
		String photo = "http://maps.example/topoguidemap/photos/kastro.jpg";
		AppBase.getInstance().getLoader().add(new CachedImage(photo, photo)); // a photo left to fetch, as ActivityStart checks
		// The photos extra starts the photos-only run, which has work because of the pending photo
		// added just above.
		AppBase.toggleService(AppBase.getInstance().createMapIntent(true).putExtra("photos", true), true);
		ServiceController<AdventureServiceSifnos> photos = Robolectric.buildService(AdventureServiceSifnos.class,
				shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		waitForStop(photos);
		// The full run starts only after the photos run has stopped, which is the order the test
		// is about.
		ServiceController<AdventureServiceSifnos> service = start();
		waitForStop(service);
		for (Adventure a : new AdventureList())
			assertTrue("ext POIs of " + a.getId(), Adventure.getAdventureExtPoisFile(a.getId()).length() > 0);
	}

	@Test
	public void withoutAdventuresStopsAndSchedulesTheDailyRun() {
		// No adventures were imported, so the service has stopped itself by the time start
		// returns.
		ServiceController<AdventureServiceSifnos> service = start();
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.peekNextScheduledAlarm();
		// 24 × 3600 × 1000 = 86,400,000 ms, a daily repeat.
		assertEquals(24 * 3600 * 1000L, alarm.getIntervalMs());
		// The alarm's pending intent targets the same service class.
		assertEquals(AdventureServiceSifnos.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}
}
