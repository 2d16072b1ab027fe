/*
 * Robolectric tests for the viewer screens: the photo viewer opened from an adventure's details,
 * the viewer given no file or an unreadable one, the panorama's scroll and pause, and the start
 * page's link handling. Each screen is built from the intent the previous screen started, read
 * back with getNextStartedActivity. Touches are raw MotionEvents, and clicks are followed by
 * main-looper idling so that posted work runs. Each test begins from AdvData.start or
 * AdvData.download.
 */
package sollerix.lib.adventures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityAdventureDetails;
import sollerix.lib.activities.ActivityAdventures;
import sollerix.lib.activities.ActivityImageViewer;
import sollerix.lib.activities.ActivityLinkPoi;
import sollerix.lib.activities.ActivityPanorama;
import sollerix.lib.activities.ActivityStartInfo;
import sollerix.lib.storage.StorageDirs;

@RunWith(RobolectricTestRunner.class)
public class ViewersTest {

	/**
	 * Sends a down and an up at (50, 50), 10 ms apart, stamped at the given time, so that two
	 * calls with close times reach the view's gesture handling as a double tap.
	 */
	private static void tap(View view, long time) {
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50, 50, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, 50, 50, 0));
	}

	@Test
	public void imageViewerZoomsAndStepsThroughTheAdventuresPhotos() throws Exception {
		ActivityAdventures list = AdvData.download();
		AdvData.runAdventureService();
		((ListView) list.findViewById(R.id.list)).performItemClick(null, 0, 0);
		// Consumes the intent the list click started, so the details screen opens on the first
		// adventure.
		ActivityAdventureDetails details = Robolectric.buildActivity(ActivityAdventureDetails.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		LinearLayout thumbs = details.findViewById(R.id.frameImages);
		// Thumbnails load asynchronously; more than one is needed so the viewer has a next photo
		// to step to.
		AdvData.waitFor(() -> thumbs.getChildCount() > 1);
		thumbs.getChildAt(0).performClick();
		ActivityImageViewer viewer = Robolectric.buildActivity(ActivityImageViewer.class,
				shadowOf(details).getNextStartedActivity()).setup().get();
		ImageView image = viewer.findViewById(R.id.imageViewer);
		assertNotNull(image.getDrawable());
		String first = ((TextView) viewer.findViewById(R.id.txtTitle)).getText().toString();
		assertTrue(first.length() > 0);

		// double tap zooms in
		long now = SystemClock.uptimeMillis();
		// The second tap is 100 ms after the first, well inside the platform's double-tap timeout.
		tap(image, now);
		tap(image, now + 100);
		assertEquals(ImageView.ScaleType.MATRIX, image.getScaleType());

		// next photo of the adventure
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.imgNext).getVisibility());
		viewer.findViewById(R.id.imgNext).performClick();
		assertNotEquals(first, ((TextView) viewer.findViewById(R.id.txtTitle)).getText().toString());
		// Stepping to another photo drops the zoom, so the scale type is back to FIT_CENTER.
		assertEquals(ImageView.ScaleType.FIT_CENTER, image.getScaleType());
	}

	/**
	 * Moves the clock 500 ms in five 100 ms steps, running the frames that fall due while the
	 * choreographer is paused.
	 */
	private static void frames() {
		for (int i = 0; i < 5; i++)
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
	}

	/**
	 * Native graphics make the three-byte file go through a real image decoder, which fails on it.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void imageViewerRefusesNoFileAndDropsAFileItCannotShow() throws Exception {
		AdvData.start();
		// With no image_filename extra, the viewer finishes during setup.
		assertTrue(Robolectric.buildActivity(ActivityImageViewer.class,
				new Intent(RuntimeEnvironment.getApplication(), ActivityImageViewer.class)).setup().get().isFinishing());
		File broken = StorageDirs.getFile("broken.jpg", true);
		java.nio.file.Files.write(broken.toPath(), new byte[] { 1, 2, 3 });
		Robolectric.buildActivity(ActivityImageViewer.class, new Intent(RuntimeEnvironment.getApplication(),
				ActivityImageViewer.class).putExtra("image_filename", broken.getAbsolutePath())).setup();
		// The viewer deletes the file it could not show.
		assertFalse(broken.exists());
	}

	@Test
	public void panoramaScrollsAndPauses() throws Exception {
		AdvData.start();
		// Writes four blank 400x100 JPEGs into storage for the panorama extra below to load.
		for (int i = 1; i <= 4; i++)
			ImageIO.write(new BufferedImage(400, 100, BufferedImage.TYPE_INT_RGB), "jpg",
					StorageDirs.getFile("kastro_" + i + ".jpg", true));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityPanorama.class)
				.putExtra("image_panorama", "kastro/panorama/jpg");
		// frames only as the clock is moved on, so the endless scroll does not run to its end at once
		ShadowChoreographer.setPaused(true);
		ActivityPanorama screen = Robolectric.buildActivity(ActivityPanorama.class, intent).setup().get();
		ImageView layer = screen.findViewById(R.id.background_one);
		assertNotNull(layer.getDrawable());
		float start = layer.getTranslationX();
		frames();
		float moved = layer.getTranslationX();
		// The 0.01 tolerance makes any visible frame-to-frame movement count as scrolling.
		assertNotEquals(start, moved, 0.01);

		screen.findViewById(R.id.imgPause).performClick();
		float paused = layer.getTranslationX();
		frames();
		// Once paused, the layer keeps its position across the same number of frames.
		assertEquals(paused, layer.getTranslationX(), 0.01);
		screen.findViewById(R.id.imgPrevious).performClick();
		frames();
		// A step back moves the layer again after the pause.
		assertNotEquals(paused, layer.getTranslationX(), 0.01);
	}

	@Test
	public void startInfoShowsTheFirstPageAndFollowsItsLinks() throws Exception {
		AdvData.download();
		ActivityStartInfo screen = Robolectric.buildActivity(ActivityStartInfo.class).setup().get();
		WebView web = screen.findViewById(R.id.webViewHelp);
		AdvData.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		// the first page: the user information of the downloaded data
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Leaflets for the trails"));

		// Calls the page's WebViewClient directly with the custom-scheme URLs; each one is
		// expected to start an activity instead of loading a page.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "adv://apollonia_kastro");
		Intent adventure = shadowOf(screen).getNextStartedActivity();
		assertEquals(ActivityAdventureDetails.class.getName(), adventure.getComponent().getClassName());
		assertEquals(2701, adventure.getLongExtra("adventure_id", 0));
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "poitext://tn_1004/");
		assertEquals(ActivityLinkPoi.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "gif://http://maps.example/k.gif?Kastro");
		Intent gif = shadowOf(screen).getNextStartedActivity();
		assertEquals("gif://http://maps.example/k.gif", gif.getStringExtra("image_filename"));
		assertEquals("Kastro", gif.getStringExtra("image_title"));
	}
}
