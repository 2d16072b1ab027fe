package sollerix.lib.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import sollerix.lib.AppBase;
import sollerix.lib.TestApp;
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
		mapFile = new File(VectorMapProvider.getMapDirectory(), "sifnos-greece.map");
		assertEquals(0, new VectorMapProvider(app).getLayers().size()); // the map list makes the vector folder
	}

	/** Runs the downloader with the intent VectorMapProvider.startDownload builds from the maps.php answer. */
	private ServiceController<VectorMapDownloader> download(int version, String remoteFile) throws Exception {
		Intent intent = new Intent(app, VectorMapDownloader.class).putExtra("args_version", version)
				.putExtra("args_remote_file", remoteFile).putExtra("args_map_name", "sifnos-greece");
		ServiceController<VectorMapDownloader> service = Robolectric.buildService(VectorMapDownloader.class, intent)
				.create().startCommand(0, 1);
		for (int i = 0; i < 100 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(50);
		}
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		return service;
	}

	@Test
	public void downloadsTheVectorMapThatThenListsAsAMap() throws Exception {
		download(2, "sifnos-greece-2.map");
		assertTrue(mapFile.length() > 0);
		MapTileSource layer = new VectorMapProvider(app).getLayers().get(0);
		assertEquals("sifnos-greece.map", layer.getFileName());
	}

	@Test
	public void refusesNoVersionOrFileAndKeepsTheMapWhenADownloadFails() throws Exception {
		assertNull(shadowOf(download(0, "sifnos-greece-2.map").get()).getLastForegroundNotification());
		assertNull(shadowOf(download(2, "").get()).getLastForegroundNotification());
		assertFalse(mapFile.exists());
		download(1, "sifnos-greece-1.map");
		byte[] first = Files.readAllBytes(mapFile.toPath());
		download(9, "sifnos-greece-9.map"); // not on the server
		assertTrue(Arrays.equals(first, Files.readAllBytes(mapFile.toPath())));
	}
}
