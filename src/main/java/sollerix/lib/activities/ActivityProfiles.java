/*
 * Lists activity profiles from a ProfileAdapter and opens a TrackSettingsDialog for the tapped
 * one. The dialog reports back through TrackSettingsListener: a save redraws the list with
 * notifyDataSetChanged, a cancel changes nothing.
 */
package sollerix.lib.activities;

import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.tracking.ActivityProfile;
import sollerix.lib.tracking.ProfileAdapter;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class ActivityProfiles extends BaseActivity implements TrackSettingsDialog.TrackSettingsListener {
    private ProfileAdapter profileAdapter;

    @Override
    protected boolean interceptBackPressed() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profiles);
        super.setTitle(R.string.app_name);
        super.setSubtitleRes(R.string.label_profiles);
        super.setHomeButtonEnabled(true);
        profileAdapter = new ProfileAdapter(this);
        ListView listView = (ListView)findViewById(R.id.list);

        listView.setAdapter(profileAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position is used directly as the adapter index of the profile to
                // edit.
                openProfileEditor(position);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // Home closes the screen; other items go to the base class.
        if (itemId == android.R.id.home)
            return finishActivity();
        return super.onOptionsItemSelected(item);
    }

    private void openProfileEditor(int index) {
        ActivityProfile profile = (ActivityProfile)profileAdapter.getItem(index);
        TrackSettingsDialog dlg = new TrackSettingsDialog();

        // The dialog is given the profile object from the adapter, and onSettingsSaved only
        // redraws the list afterwards.
        dlg.setTrackSettings(profile);
        dlg.show(getFragmentManager(), "EditProfile");
    }

    @Override
    public void onSettingsCancelled(ActivityProfile profile) {
    }

    @Override
    public void onSettingsSaved(ActivityProfile profile) {
        profileAdapter.notifyDataSetChanged();
    }
}
