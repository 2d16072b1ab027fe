/*
 * Lists the sites of one region or one category, sorted by name, with distance and heading data
 * from GPS and a compass tracker. onCreate reads the type_id, region_id and name extras and starts
 * GPS. It then runs RegionSitesLoader when type_id is 0 and TypeSitesLoader otherwise, and the
 * loader builds a SiteListAdapter off the UI thread for showAdapter to install. Location, heading
 * and favourite callbacks update that adapter and are ignored until it exists. GPS and heading
 * updates stop in onPause and restart in onResume.
 */
package sollerix.lib.activities;

import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.gps.GpsListener;
import sollerix.lib.gps.GpsTracker;
import sollerix.lib.gps.LocationSource;
import sollerix.lib.gps.SatelliteList;
import sollerix.lib.navigation.ActionQueue;
import sollerix.lib.sites.Site;
import sollerix.lib.sites.SiteIconCache;
import sollerix.lib.sites.SiteList;
import sollerix.lib.sites.SiteListAdapter;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.utils.OrientationTracker;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ListView;

public class ActivitySitesList
        extends BaseActivity
        implements ActivityLinkPoi.PoiListener, ActionQueue.Action, GpsListener, OrientationTracker.HeadingListener {

    /**
     * Its constructor shows the wait frame, so it must be created on the UI thread; onPostExecute
     * installs the adapter and hides the frame again. Only params[0] is read.
     */
    private class RegionSitesLoader extends AsyncTask<Long, Void, SiteListAdapter> {

        private ActivitySitesList activity;

        public RegionSitesLoader(ActivitySitesList activity) {
            this.activity = activity;
            this.activity.showLoading(true);
        }

        protected SiteListAdapter loadRegionSites(Long... params) {
            SiteList list = SiteList.loadByRegion(params[0]);
            list.sortByName();
            return new SiteListAdapter(this.activity, list);
        }

        protected void showResult(SiteListAdapter adapter) {
            this.activity.showAdapter(adapter);
            this.activity.showLoading(false);
        }

        @Override
        protected SiteListAdapter doInBackground(Long... params) {
            return loadRegionSites(params);
        }

        @Override
        protected void onPostExecute(SiteListAdapter result) {
            showResult(result);
        }
    }

    /**
     * Works the same way as RegionSitesLoader, but loads the sites by category id.
     */
    private class TypeSitesLoader extends AsyncTask<Integer, Void, SiteListAdapter> {

        private ActivitySitesList activity;

        public TypeSitesLoader(ActivitySitesList activity) {
            this.activity = activity;
            this.activity.showLoading(true);
        }

        protected SiteListAdapter loadTypeSites(Integer... params) {
            SiteList list = SiteList.loadByType(params[0]);
            list.sortByName();
            return new SiteListAdapter(this.activity, list);
        }

        protected void showResult(SiteListAdapter adapter) {
            this.activity.showAdapter(adapter);
            this.activity.showLoading(false);
        }

        @Override
        protected SiteListAdapter doInBackground(Integer... params) {
            return loadTypeSites(params);
        }

        @Override
        protected void onPostExecute(SiteListAdapter result) {
            showResult(result);
        }
    }

    private GpsTracker gpsProvider;
    private OrientationTracker locationTracker;
    private SiteListAdapter adapter;
    private ListView listView;
    private ExpandableListView expandableList;
    private FrameLayout waitFrame;
    /**
     * Holds the position taken when GPS starts, then the last one accepted by onLocationChanged;
     * showAdapter and the distance check both read it.
     */
    private TrackPoint lastPoint;

    private void onChildClicked(int groupPosition, int childPosition) {

    }

    /**
     * Seeds the new adapter with the latest heading and position, so those values are shown before
     * the next sensor update.
     */
    private void showAdapter(SiteListAdapter adapter) {
        this.adapter = adapter;
        this.adapter.setHeadingOffset(locationTracker.getLastAngle());
        this.adapter.setTrackPoint(lastPoint);
        listView.setAdapter(adapter);
        SiteIconCache.clearAll();
    }

    /**
     * Hides the expandable list in both states, so only the wait frame or the flat list is ever
     * shown.
     */
    private void showLoading(boolean b) {
        if (b) {
            waitFrame.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            waitFrame.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
        expandableList.setVisibility(View.GONE);
    }

    /**
     * The index is the list position from onItemClick, looked up in the current adapter. A site
     * without sub type 890 goes to ActivityLinkPoi by its row id; the map intent instead carries
     * the site's coordinates and zoom 18.
     */
    private void openItem(int index) {
        Site site = (Site) adapter.getItem(index);
        Intent intent;
        // Sites of sub type 890 open on the map instead of the detail screen
        if (site.getSubType() != 890) {
            intent = new Intent(this, ActivityLinkPoi.class);
            intent.putExtra("site_id", site.getRowId());
        } else {
            intent = new Intent(this, ActivityMap.class);
            intent.putExtra("args_lat", site.getLat());
            intent.putExtra("args_lng", site.getLng());
            intent.putExtra("args_zoom", 18);
        }
        super.startActivity(intent);
    }

    @Override
    public void onHeadingChanged(final float heading) {
        if (adapter == null) return;
        super.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.setHeadingOffset(heading);
            }
        });
    }

    /**
     * Receives callbacks from ActivityLinkPoi, where onCreate registers this screen, and passes
     * the id and flag to the adapter.
     */
    @Override
    public void onNotify(long id, boolean visible) {
        if (adapter == null) return;
        adapter.updateFavorite(id, visible);
    }

    /**
     * The first fix after a null lastPoint is always accepted. With lastPoint 5 units away, the
     * new point is dropped; at 12 units it becomes the new lastPoint and goes to the adapter.
     */
    @Override
    public void onLocationChanged(LocationSource source, TrackPoint point) {
        if (adapter == null) return;
        // Ignore moves of less than 10 units since the last update
        if (lastPoint != null) {
            double distance = lastPoint.distanceTo(point);
            if (distance < 10) {
                return;
            }
        }
        lastPoint = point;
        adapter.setTrackPoint(point);
    }

    @Override
    public void onProviderDisabled(LocationSource source, String message) {

    }

    @Override
    public void onProviderEnabled(LocationSource source, String name) {

    }

    @Override
    public void onStatusChanged(LocationSource source, String name, int status, Bundle info) {

    }

    @Override
    public void onSatellitesChanged(SatelliteList satList) {

    }

    @Override
    protected boolean interceptBackPressed() {
        return false;
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    /**
     * Runs as the ActionQueue action pushed in onCreate, calling ActivityLinkPoi's static
     * disablePermanentMenuKey before finishing.
     */
    @Override
    public void execute() {
        ActivityLinkPoi.disablePermanentMenuKey();
        super.finish();
    }

    /**
     * GPS starts and its current point is read before any loader runs, so showAdapter has a
     * position to seed. The type_id extra arrives as a long and is narrowed to int. A missing
     * intent leaves both ids at 0, which loads region 0.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SiteIconCache.clearAll();
        gpsProvider = new GpsTracker(this);
        gpsProvider.start(this, 0, 0.0F);
        lastPoint = gpsProvider.getTrackPoint();
        setContentView(R.layout.activity_adventures);
        Intent intent = super.getIntent();
        String title = null;
        int typeId = 0;
        long regionId = 0;
        if (intent != null) {
            typeId = (int) intent.getLongExtra("type_id", 0);
            regionId = intent.getLongExtra("region_id", 0);
            title = intent.getStringExtra("name");
        }
        super.setTitle(R.string.app_name);
        super.setSubtitle(title);
        setHomeButtonEnabled(true);
        waitFrame = (FrameLayout) findViewById(R.id.frameWait);
        listView = (ListView) findViewById(R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
                openItem(index);
            }
        });
        expandableList = (ExpandableListView) findViewById(R.id.list2);
        expandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView adapterView, View view, int groupPosition, int childPosition, long id) {
                onChildClicked(groupPosition, childPosition);
                return true;
            }
        });
        // Created before the loader starts, because showAdapter reads its last angle.
        locationTracker = new OrientationTracker(this, this, 5.0F);
        if (typeId == 0) {
            new RegionSitesLoader(this).execute(new Long[]{regionId});
        } else {
            new TypeSitesLoader(this).execute(new Integer[]{typeId});
        }
        // Registers this screen with ActivityLinkPoi, whose callbacks arrive at onNotify.
        ActivityLinkPoi.setListener(this);
        ActionQueue.push(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                return finishActivity();
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Stops GPS and heading updates while the screen is hidden; onResume starts them again.
     */
    @Override
    protected void onPause() {
        if (gpsProvider != null) {
            gpsProvider.stopUpdates();
        }
        locationTracker.stop();
        super.onPause();
    }

    /**
     * GPS listening restarts only if the tracker is not already running, so the first onResume
     * after onCreate's start does not start it a second time.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (gpsProvider != null && !gpsProvider.isRunning()) {
            gpsProvider.startListening(this);
        }
        locationTracker.start();
    }
}
