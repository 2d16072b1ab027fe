/*
 * Shows the graph of one track, identified by the track_id extra, with the orientation locked. A
 * missing intent or a zero id leaves the screen without a title or track. The home button finishes
 * with RESULT_OK.
 */
package sollerix.lib.activities;

import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.controls.TrackGragh;
import sollerix.lib.tracking.Track;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

public class ActivityTrackGragh extends BaseActivity {
	@Override
	protected boolean interceptBackPressed() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Shared.lockOrientation(this);
		setContentView(R.layout.activity_track_gragh);
		Intent intent = super.getIntent();
		if (intent == null) {
			return;
		}
		long trackId = intent.getLongExtra("track_id", 0);
		if (trackId == 0) {
			return;
		}
		String trackName = intent.getStringExtra("track_name");
		Track track = new Track(trackId);
		super.setTitle(R.string.app_name);
		super.setSubtitle(trackName);
		super.setHomeButtonEnabled(true);
		TrackGragh trackGragh = (TrackGragh)super.findViewById(R.id.trackGraph);
		trackGragh.setTrack(track);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			return finishWithResultCode(RESULT_OK);
		}
		return super.onMenuItemSelected(featureId, item);
	}
}
