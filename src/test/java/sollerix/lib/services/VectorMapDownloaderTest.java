/*
 * Runs the vector map download service against the stub server. It checks that a downloaded file
 * is listed as a map layer, that refused requests and failed downloads leave the map file alone,
 * and that an ads file beside a map adds an ad tile layer which goes away when another map loads.
 * setUp points the map path at a fresh folder in external files. download builds the intent extras
 * the provider would build, starts the service and waits until the service stops itself, so every
 * assertion sees a finished run.
 */
package sollerix.lib.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.layers.tile.bitmap.BitmapTileLayer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import sollerix.lib.AppBase;
import sollerix.lib.TestApp;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.map.MapScreenTest;
import sollerix.lib.maps.map.VectorMapDownloader;
import sollerix.lib.maps.map.VectorMapProvider;
import sollerix.lib.maps.map.source.MapTileSource;
import sollerix.lib.settings.Preferences;

@RunWith(RobolectricTestRunner.class)
public class VectorMapDownloaderTest {

	private Application app;
	private File mapFile;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		AppBase.getInstance().init();
		TestApp.useStubServer();
		File maps = new File(app.getExternalFilesDir(null), "maps");
		maps.mkdirs();
		Preferences.setMapPath(maps.getAbsolutePath() + "/");
		// The single local file name every download here writes to, whatever version suffix the
		// remote file has.
		mapFile = new File(VectorMapProvider.getMapDirectory(), "sifnos-greece.map");
		assertEquals(0, new VectorMapProvider(app).getLayers().size()); // the map list makes the vector folder
	}

	/** Runs the downloader with the intent VectorMapProvider.startDownload builds from the maps.php answer. */
	private ServiceController<VectorMapDownloader> download(int version, String remoteFile) throws Exception {
		Intent intent = new Intent(app, VectorMapDownloader.class).putExtra("args_version", version)
				.putExtra("args_remote_file", remoteFile).putExtra("args_map_name", "sifnos-greece");
		ServiceController<VectorMapDownloader> service = Robolectric.buildService(VectorMapDownloader.class, intent)
				.create().startCommand(0, 1);
		// Waits at most 100 rounds, each idling 100 ms of looper time plus 50 ms of real sleep,
		// for the download thread to finish and the service to stop.
		for (int i = 0; i < 100 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(50);
		}
		// A service that never stops fails here, before any assertion reads a half-written file.
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		return service;
	}

	@Test
	public void downloadsTheVectorMapThatThenListsAsAMap() throws Exception {
		download(2, "sifnos-greece-2.map");
		assertTrue(mapFile.length() > 0);
		// The downloaded file is listed under its local name, without the version suffix of the
		// remote file.
		MapTileSource layer = new VectorMapProvider(app).getLayers().get(0);
		assertEquals("sifnos-greece.map", layer.getFileName());
	}

	@Test
	public void refusesNoVersionOrFileAndKeepsTheMapWhenADownloadFails() throws Exception {
		// A zero version, or an empty remote file name, stops the service before it posts a
		// foreground notification.
		assertNull(shadowOf(download(0, "sifnos-greece-2.map").get()).getLastForegroundNotification());
		assertNull(shadowOf(download(2, "").get()).getLastForegroundNotification());
		// Neither refused request created the map file.
		assertFalse(mapFile.exists());
		download(1, "sifnos-greece-1.map");
		byte[] first = Files.readAllBytes(mapFile.toPath());
		download(9, "sifnos-greece-9.map"); // not on the server
		// The failed download of version 9 leaves the version 1 bytes intact.
		assertTrue(Arrays.equals(first, Files.readAllBytes(mapFile.toPath())));
	}

	/** The ad tiles of a downloaded map with an ads file leave the map with it. */
	@Test
	public void adTilesGoWithTheirMap() throws Exception {
		download(2, "sifnos-greece-2.map");
		assertTrue(new File(VectorMapProvider.getMapDirectory(), "sifnos-greece.ads").createNewFile());
		// The licence is passed and the preferences reloaded so the map screen reads the new tile
		// source when it is built.
		TestApp.passLicence();
		AppBase.getInstance().reloadPreferences();
		Preferences.setTileSource("sifnos-greece.map");
		MapScreenTest.bindTracking();
		ActivityMap map = Robolectric.buildActivity(ActivityMap.class).setup().get();
		assertEquals(1, adTileLayers(map));
		// loadMap is private, so reflection is used to switch the screen to another map source.
		Method load = ActivityMap.class.getDeclaredMethod("loadMap", String.class);
		load.setAccessible(true);
		load.invoke(map, "ms_maps");
		assertEquals(0, adTileLayers(map));
	}

	private static long adTileLayers(ActivityMap map) {
		// Counts exact class matches only, so subclasses of BitmapTileLayer are not counted.
		return map.getMap().layers().stream().filter(l -> l.getClass() == BitmapTileLayer.class).count();
	}
}
