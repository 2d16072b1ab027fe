/*
 * Lets the user pick a map source and returns its tile file name to the calling screen under
 * MAP_SOURCE. LoadMapsTask builds the list adapter off the UI thread and showMapAdapter attaches
 * it and hides the wait overlay, so list clicks can only reach onMapItemSelected once maps are
 * shown. Own-brand apps with vector maps enabled get a layout whose download frame opens a
 * MapDownloadDialog. The options menu offers region download, which asks a running ActivityMap to
 * start its download service, and purchase.
 */
package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.maps.data.adapters.MapListAdapter;
import sollerix.lib.maps.data.adapters.MapSource;
import sollerix.lib.maps.map.VectorMapProvider;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

public class ActivitySelectMap extends BaseActivity {
    private MapListAdapter  mapAdapter;
    private FrameLayout     waitFrame;
    private ListView        mapList;

    @Override
    protected boolean interceptBackPressed() {
        return false;
    }

    protected void onMapItemSelected(int position) {
        MapSource source = (MapSource)mapAdapter.getItem(position);

        // Entries without a tile source are ignored and the screen stays open.
        if (source.getTileSource() != null) {
            // The starting intent is reused as the result, so the caller's extras come back
            // together with MAP_SOURCE.
            Intent intent = getIntent();

            intent.putExtra("MAP_SOURCE", source.getTileSource().getFileName());
            finishWithResult(RESULT_OK, intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same flag picks the vector layout and decides whether the download frame gets its
        // click handler.
        boolean useService = AppBase.isOwnBrand() && VectorMapProvider.getVectorEnabled();

        setContentView(useService ? R.layout.activity_select_map_vector : R.layout.activity_select_map);
        super.setTitle(R.string.app_name);
        super.setSubtitleRes(R.string.label_maps_select);
        super.setHomeButtonEnabled(true);
        mapAdapter = new MapListAdapter(this);
        waitFrame = (FrameLayout)findViewById(R.id.frameWait);
        mapList = (ListView)findViewById(R.id.list);
        mapList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onMapItemSelected(position);
            }
        });
        if (useService)
            super.findViewById(R.id.frameDownload).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDownloadDialog();
                }
            });
        new LoadMapsTask(this).execute();
    }

    private void showDownloadDialog() {
        MapDownloadDialog dlg = new MapDownloadDialog();

        dlg.show(super.getFragmentManager(), "ShowDownloadDialog");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.getMenuInflater().inflate(R.menu.maps, menu);
        // Region download and purchase entries are shown according to the app configuration and
        // the login requirement.
        menu.findItem(R.id.action_map_download).setVisible(Shared.AppConfig.isMapRegionDownload());
        menu.findItem(R.id.action_map_purchase).setVisible(AppBase.getInstance().requiresLogin());
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == android.R.id.home)
            return finishActivity();
        if (itemId == R.id.action_map_download)
            return openDownloadMap();
        if (itemId == R.id.action_map_purchase)
            return openPurchase();
        return super.onMenuItemSelected(featureId, item);
    }

    private boolean openDownloadMap() {
        // The download service is started only when a map screen instance exists; this screen
        // closes either way.
        ActivityMap map = ActivityMap.getInstance();

        if (map != null)
            map.startDownloadService();
        return finishActivity();
    }

    private boolean openPurchase() {
        // Purchase is handed to AppBase with this activity as the starting screen.
        AppBase.getInstance().onActivityStart(this);
        return true;
    }

    private class LoadMapsTask extends AsyncTask<Void, Void, MapListAdapter> {
        private ActivitySelectMap activity;

        public LoadMapsTask(ActivitySelectMap activity) {
            this.activity = activity;
        }

        @Override
        protected MapListAdapter doInBackground(Void... voids) {
            return loadMapAdapter();
        }

        protected MapListAdapter loadMapAdapter() {
            // The adapter is built on the worker thread and stored in mapAdapter here;
            // showMapAdapter stores it again on the UI thread before attaching it.
            return mapAdapter = new MapListAdapter(activity);
        }

        @Override
        protected void onPostExecute(MapListAdapter result) {
            deliverResult(result);
        }

        protected void deliverResult(MapListAdapter result) {
            activity.showMapAdapter(result);
        }
    }

    private void showMapAdapter(MapListAdapter adapter) {
        mapAdapter = adapter;
        mapList.setAdapter(mapAdapter);
        waitFrame.setVisibility(View.GONE);
    }
}
