/*
 * Lists the adventure's POIs through a PoiAdapter and reports a tapped POI to the host through
 * selectPoi. The latest track point and progress are kept in fields, so each adapter setAdventure
 * builds starts with them, and later updates go straight to the existing adapter. An adapter is
 * built only after onCreateView has set the activity and the list view.
 */
package sollerix.lib.maps.data.adventures.adapters;

import sollerix.lib.R;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.tracking.TrackPoint;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

public class PoiListFragment extends BaseAdventureFragment {
    private PoiAdapter adapter;
    private ListView listView;
    private Adventure adventure;
    private TrackPoint trackPoint;
    private Activity activity;
    private float progress;

    private void onPoiClicked(int position) {
        // The tapped position is looked up in the adapter and cast to Poi.
        super.selectPoi((Poi) adapter.getItem(position));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained so the adventure, track point and progress survive activity recreation.
        super.setRetainInstance(true);
    }

    @Override
    public int getTitle() {
        return R.string.nav_adventure_pois;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = super.getActivity();
        View view = inflater.inflate(R.layout.fragment_data_no_wait, container, false);
        listView = (ListView)view.findViewById(R.id.list);

        setAdventure(adventure);
        return view;
    }

    public void setProgress(float progress) {
        this.progress = progress;
        if (adapter == null)
            return;

        // The progress value is handed to the adapter as its orientation.
        adapter.setOrientation(progress);
    }

    public void setAdventure(Adventure adventure) {
        this.adventure = adventure;
        if (adventure == null)
            return;
        // The activity is set only in onCreateView, so this check also means listView exists.
        if (activity == null)
            return;

        adapter = new PoiAdapter(activity, adventure);
        adapter.setLocation(trackPoint);
        adapter.setOrientation(progress);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onPoiClicked(position);
            }
        });
    }

    public void setTrackPoint(TrackPoint trackPoint) {
        this.trackPoint = trackPoint;
        if (adapter == null)
            return;
        adapter.setLocation(trackPoint);
    }

}
