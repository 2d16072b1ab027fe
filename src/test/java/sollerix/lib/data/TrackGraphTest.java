/*
 * Checks the elevation graph screen. A track is saved, its edit dialog is opened from the track
 * page, and its graph icon is clicked. The intent this starts is used to build ActivityTrackGragh.
 * The graph view is then laid out, drawn into a bitmap and sampled at a few pixels. A track id
 * that has no stored track is also checked to leave the graph without a track.
 */
package sollerix.lib.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.activities.ActivityData;
import sollerix.lib.activities.ActivityTrackGragh;
import sollerix.lib.controls.TrackGragh;
import sollerix.lib.maps.data.list.TrackListFragment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrackGraphTest {

	@Before
	public void setUp() throws Exception {
		DataSetup.start();
	}

	static TrackGragh open(Intent intent) {
		// Builds the graph screen from the given intent and returns its graph view.
		ActivityTrackGragh a = Robolectric.buildActivity(ActivityTrackGragh.class, intent).setup().get();
		return a.findViewById(R.id.trackGraph);
	}

	@Test
	public void drawsTheElevationProfileOfTheStoredTrack() throws Exception {
		DataSetup.saveTrack("Red walk", Color.RED, 11);
		ActivityData data = Robolectric.buildActivity(ActivityData.class).setup().get();
		// The graph icon in the track's edit dialog starts the graph screen, and that intent is
		// picked up below.
		DataSetup.openRow(data, TrackListFragment.class, 0).findViewById(R.id.imgGragh).performClick();
		TrackGragh graph = open(shadowOf(data).getNextStartedActivity());
		assertEquals(2, graph.getTrack().getPoints().size());
		assertEquals(150, graph.getTrack().getMaxAltitude(), 0.01);
		// The view has no size until it is laid out; drawing before this would draw into a 0 by 0
		// area.
		graph.layout(0, 0, 400, 200);
		// A new ARGB_8888 bitmap starts as all 0, that is fully transparent, so any pixel that is
		// not 0 was painted by the graph.
		Bitmap shot = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
		graph.draw(new Canvas(shot));
		// the track climbs from 100 m to 150 m: the filled profile is higher at its end than at its start
		assertEquals(0, shot.getPixel(60, 60));
		// Top right is filled at the high end of the climb, while top left stays empty and bottom
		// left is filled under the low start.
		assertNotEquals(0, shot.getPixel(390, 60));
		assertNotEquals(0, shot.getPixel(60, 170));
	}

	@Test
	public void aMissingTrackLeavesTheGraphEmpty() {
		// Track id 0 matches no stored track, so the screen opens with a null track.
		assertNull(open(new Intent(AppBase.getContext(), ActivityTrackGragh.class).putExtra("track_id", 0L)).getTrack());
	}
}
