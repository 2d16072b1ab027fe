/*
 * Runs the tile download services against the stub server and checks the results. The tests look
 * at the tile cache, the stop broadcast, a restart without an intent, and deleting a map from the
 * map list. setUp points the map folder at a new folder under the app's external files and waits
 * until the remote version data is valid. start and waitFor work as in AdventureServiceTest: the
 * service is built from the intent the app asked for and then polled until a condition holds.
 * assertTilesCached reads two tiles back from the cache of the current tile source and checks that
 * they begin like a PNG.
 */
package sollerix.lib.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.Tile;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import sollerix.adventures.sifnos.TileDownloadServiceSifnos;
import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.TestApp;
import sollerix.lib.activities.ActivitySelectMap;
import sollerix.lib.download.AdventureTileDownloadService;
import sollerix.lib.download.DownloadSettings;
import sollerix.lib.download.TileDownloadService;
import sollerix.lib.download.VersionChecker;
import sollerix.lib.maps.data.adapters.MapSource;
import sollerix.lib.maps.map.MapRegistry;
import sollerix.lib.maps.map.source.MapTileSource;
import sollerix.lib.maps.providers.TileFileCache;
import sollerix.lib.settings.Preferences;

@RunWith(RobolectricTestRunner.class)
public class TileDownloadServiceTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		AppBase.getInstance().init();
		TestApp.useStubServer();
		File maps = new File(app.getExternalFilesDir(null), "maps"); // the folder PathPickerDialog picks
		maps.mkdirs();
		Preferences.setMapPath(maps.getAbsolutePath() + "/");
		// The callback does nothing; the test only needs the checker started and its remote data
		// loaded.
		VersionChecker versions = VersionChecker.getInstance(checker -> { });
		waitFor(() -> versions.getRemote().isValid());
	}

	private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		// Up to 200 rounds of 100 ms looper time plus a 50 ms sleep; the final assertion fails the
		// test if the condition never held.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}

	private ServiceController<TileDownloadServiceSifnos> start() {
		AppBase.toggleService(AppBase.getInstance().newTileDownloadIntent(), true);
		Intent intent = shadowOf(app).getNextStartedService();
		return Robolectric.buildService(TileDownloadServiceSifnos.class, intent).create().startCommand(0, 1);
	}

	/** Apollonia's tiles at zooms 11 and 14, the archive's first and last, read back from the cache as PNG. */
	private static void assertTilesCached() {
		MapTileSource map = MapRegistry.getInstance().getMap(Preferences.getTileSource());
		for (Tile tile : new Tile[] { new Tile(1164, 797, (byte) 11), new Tile(9316, 6378, (byte) 14) }) {
			// A null stream would mean the tile is missing from the cache.
			ByteArrayInputStream png = new TileFileCache().readTile(map, tile);
			assertNotNull(png);
			// 0x89 followed by 'P' are the first two bytes of the PNG signature.
			assertEquals(0x89, png.read());
			assertEquals('P', png.read());
		}
	}

	@Test
	public void storesTheMapArchiveInTheTileCache() throws Exception {
		ServiceController<TileDownloadServiceSifnos> service = start();
		assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
		// The static running flag clears first, and stopping itself is then waited for separately.
		waitFor(() -> !TileDownloadService.isRunning());
		waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
		// A finished download leaves the download setting enabled.
		assertTrue(DownloadSettings.isEnabled());
		assertTilesCached();
	}

	/** A region download that the system restarts without its intent goes on and ends. */
	@Test
	public void restartedRegionDownloadWithoutIntentGoesOn() throws Exception {
		// mapRegionDownload is a static config field, switched on by reflection and put back in
		// finally so later tests see its old value.
		Field region = Shared.AppConfig.class.getDeclaredField("mapRegionDownload");
		region.setAccessible(true);
		boolean was = region.getBoolean(null);
		region.set(null, true);
		try {
			ServiceController<TileDownloadServiceSifnos> service = Robolectric.buildService(TileDownloadServiceSifnos.class).create();
			// onStartCommand is called directly with a null intent, as Android does when it
			// restarts a sticky service; the controller was built without an intent and only
			// created, leaving this call to the test.
			service.get().onStartCommand(null, 0, 1);
			waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
		} finally {
			region.set(null, was);
		}
	}

	@Test
	public void storesTheTilesOfAnAdventure() throws Exception {
		AdventureServiceTest.importAdventures(app);
		// 2701 is the id of the first imported adventure.
		Intent intent = new Intent(app, AdventureTileDownloadService.class).putExtra("adv_command", 2701L);
		Robolectric.buildService(AdventureTileDownloadService.class, intent).create().startCommand(0, 1);
		// Active right after the start command, and then polled until it ends.
		assertTrue(AdventureTileDownloadService.isActive());
		waitFor(() -> !AdventureTileDownloadService.isActive());
		assertTilesCached();
	}

	@Test
	public void stopActionEndsTheDownloadAndKeepsItStopped() throws Exception {
		Set<Thread> threads;
		// Port 0 picks a free port, with a backlog of 1 on the loopback address.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// a server that takes the request and never answers, so the download is still on when stopped
			Preferences.getInstance().putString("server", "http://127.0.0.1:" + silent.getLocalPort());
			// accept gives up after 30 s if the download never connects, so the test fails rather
			// than hangs.
			silent.setSoTimeout(30 * 1000);
			ServiceController<TileDownloadServiceSifnos> service = start();
			// The threads are taken right after the start, so the fetch thread can be joined once
			// the server has closed.
			threads = Thread.getAllStackTraces().keySet(); // the download's fetch among them
			try (Socket request = silent.accept()) {
				// The stop broadcast's action is "stopDownload" followed by a value built from the
				// app's unique id and the map request code.
				app.sendBroadcast(new Intent("stopDownload" + (Shared.AppConfig.getUniqueId() + Shared.requestCodeMap)));
				ShadowLooper.idleMainLooper();
				// The stop takes effect within one idle, while the fetch is still waiting on the
				// silent server.
				assertTrue(shadowOf(service.get()).isStoppedBySelf());
				assertFalse(TileDownloadService.isRunning());
			}
		}
		// with the server closed the fetch fails and ends here, not in the next test's download
		for (Thread thread : threads)
			if (thread.getClass().getSimpleName().equals("MapFetcher"))
				thread.join();
		// a stopped download is not started again, nor one without an adventure or route
		assertTrue(shadowOf(start().get()).isStoppedBySelf());
		// The adventure service started without adv_command also stops itself.
		assertTrue(shadowOf(Robolectric.buildService(AdventureTileDownloadService.class,
				new Intent(app, AdventureTileDownloadService.class)).create().startCommand(0, 1).get()).isStoppedBySelf());
	}

	@Test
	public void aDownloadedMapIsDeletedFromTheMapList() throws Exception {
		MapTileSource map = MapRegistry.getInstance().getMap(Preferences.getTileSource());
		// A 600-byte tile at zoom 11 gives the map a file on disk, so the list offers to delete
		// it.
		assertTrue(new TileFileCache().storeTile(new byte[600], map.getTileSize(), 11, 1164, 797));
		ActivitySelectMap select = Robolectric.buildActivity(ActivitySelectMap.class,
				new Intent(app, ActivitySelectMap.class)).setup().get();
		ListView list = (ListView) select.findViewById(R.id.list);
		// The list's adapter and the map's file size are set some time after the activity starts,
		// so both are polled.
		waitFor(() -> list.getAdapter() != null && map.getFileSize() > 0);
		int row = 0;
		// The row is found by comparing its tile source by identity with the current map.
		while (((MapSource) list.getAdapter().getItem(row)).getTileSource() != map)
			row++;
		View delete = list.getAdapter().getView(row, null, list).findViewById(R.id.imgDelete);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		ShadowLooper.idleMainLooper();
		// The positive button of the confirm dialog carries out the delete.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(new File(map.getMapFile()).exists());
		assertNull(new TileFileCache().readTile(map, new Tile(1164, 797, (byte) 11)));
		// The row is rendered again, and with the file gone its delete icon is GONE.
		assertEquals(View.GONE, list.getAdapter().getView(row, null, list).findViewById(R.id.imgDelete).getVisibility());
	}
}
