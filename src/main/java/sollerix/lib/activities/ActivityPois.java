/*
 * Shows points of interest as a searchable, sortable expandable list and hands a tapped entry to a
 * detail screen, the map, or a route dialog. onCreate starts GPS and orientation tracking, pushes
 * itself onto ActionQueue and runs LoadPoisTask, whose result reaches showPois on the UI thread
 * and becomes the base adapter poiAdapter. A search filters basePois in SearchPoisTask and
 * attaches a separate result adapter, so displayedAdapter is either poiAdapter or that result
 * adapter. Location and heading updates go to both adapters when they differ. Each path that opens
 * the map finishes this screen and removes it from ActionQueue.
 */
package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.download.AdventureTileDownloadService;
import sollerix.lib.download.BoundingBox;
import sollerix.lib.gps.GpsListener;
import sollerix.lib.gps.GpsTracker;
import sollerix.lib.gps.LocationSource;
import sollerix.lib.gps.SatelliteList;
import sollerix.lib.help.ActivityAppInfo;
import sollerix.lib.maps.data.adapters.PoiExpandableAdapter;
import sollerix.lib.maps.data.adventures.HtmlPoi;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.Pois;
import sollerix.lib.maps.data.adventures.PoiGroupList;
import sollerix.lib.navigation.ActionQueue;
import sollerix.lib.routing.Route;
import sollerix.lib.routing.RouteDialogFragment;
import sollerix.lib.search.SearchHistory;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.utils.DialogTitles;
import sollerix.lib.utils.OrientationTracker;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SearchView;

public class ActivityPois extends BaseActivity implements ActionQueue.Action, GpsListener, PoiExpandableAdapter.PoiActionListener, RouteDialogFragment.RouteDialogCallback, OrientationTracker.HeadingListener {
    /**
     * Unfiltered groups from the load task; every search filters this set, not the current
     * results, so each query starts from the full list.
     */
    private PoiGroupList             basePois;
    private Pois.SortOrder           sortOrder;
    private ExpandableListView       expandableList;
    /**
     * Adapter currently attached to the list, either poiAdapter or a search-result adapter; update
     * code compares it by identity so the same adapter is not updated twice.
     */
    private PoiExpandableAdapter     displayedAdapter;
    private FrameLayout              waitFrame;
    /**
     * Id of the POI opened in the detail screen; onResume uses it to refresh that POI's favorite
     * flag and then resets it, so 0 means nothing is pending.
     */
    private long                     selectedPoiId;
    private PoiGroupList             displayedPois;
    /**
     * Stays null until showPois runs, so location, heading and favorite callbacks return early
     * before the list exists.
     */
    private PoiExpandableAdapter     poiAdapter;
    private GpsTracker               gpsTracker;
    /**
     * Last accepted position; it seeds new adapters and is the reference point for the 10-unit
     * movement filter.
     */
    private TrackPoint               lastPoint;
    private SearchView               searchView;
    private MenuItem                 searchItem;
    private MenuItem                 sortNameItem;
    private MenuItem                 sortDistanceItem;
    private MenuItem                 sortTypeItem;
    /**
     * Key under which Preferences keep the last tapped group and child for this screen.
     */
    private String                   screenId;
    private SearchHistory            searchHistory;
    private OrientationTracker       orientationSensor;

    @Override
    public boolean isPersistent() {
        // When ActionQueue calls execute, the screen simply finishes.
        return false;
    }

    @Override
    public void execute() {
        finish();
    }

    @Override
    public void onDismissed() {
    }

    @Override
    public void onBackPressed() {
        // Back first closes an expanded search field and only leaves the screen when search is
        // collapsed.
        if (searchItem.isActionViewExpanded())
            searchItem.collapseActionView();
        else
            super.onBackPressed();
    }

    @Override
    protected boolean interceptBackPressed() {
        onHomeSelected();
        return false;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Name is the starting order; showPois switches to Distance when the user is inside the
        // adventure boundary.
        sortOrder = Pois.SortOrder.Name;
        gpsTracker = new GpsTracker(this);
        // Tracking starts before the fix is read, but lastPoint can still be null here; showPois
        // and onLocationChanged check for that.
        gpsTracker.start(this, 0, 0);
        lastPoint = gpsTracker.getTrackPoint();
        screenId = AppBase.getInstance().recordClassName(this);
        setContentView(R.layout.activity_pois);

        String text = Shared.AppConfig.getApplicationText();

        // An empty configured text falls back to the app name as title.
        if (text.length() == 0)
            setTitle(R.string.app_name);
        else
            setActionBarTitle(text);

        setSubtitleRes(R.string.menu_pois);
        setHomeButtonEnabled(true);
        expandableList = (ExpandableListView)findViewById(R.id.list);
        expandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                onPoiClicked(groupPosition, childPosition);
                // Returning true marks the child click as handled.
                return true;
            }
        });
        waitFrame = (FrameLayout)findViewById(R.id.frameWait);
        searchHistory = new SearchHistory("pois");
        // Every branch that later finishes toward the map calls ActionQueue.remove(this) to undo
        // this push.
        ActionQueue.push(this);
        // Heading changes arrive in onHeadingChanged; the tracker is started and stopped in
        // onResume and onPause.
        orientationSensor = new OrientationTracker(this, this, 5);
        // Loading runs off the UI thread; the task's onPostExecute passes the groups to showPois.
        new LoadPoisTask(this).execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // These locals shadow the fields of the same names; each is copied into its field so
        // updateSortChecks can tick them later.
        MenuItem sortNameItem, sortDistanceItem, sortTypeItem;

        getMenuInflater().inflate(R.menu.pois, menu);
        // App info is shown for own-brand apps whose type code is below TopoNavigator's, or
        // otherwise when the services can build an intent for the app tag, the same intent
        // openAppInfo prefers.
        boolean enabled = AppBase.isOwnBrand() && Shared.AppConfig.getAppType().getCode() < Shared.AppType.TopoNavigator.getCode();

        if (!enabled)
            enabled = AppBase.getInstance().getServices().createIntent(this, Shared.AppConfig.getApplicationTag()) != null;

        menu.findItem(R.id.action_app_info).setVisible(enabled);
        sortNameItem = menu.findItem(R.id.action_sort_name);
        this.sortNameItem = sortNameItem;
        sortDistanceItem = menu.findItem(R.id.action_sort_distance);
        this.sortDistanceItem = sortDistanceItem;
        sortTypeItem = menu.findItem(R.id.action_sort_type);
        this.sortTypeItem = sortTypeItem;
        // searchItem is assigned only here, so onBackPressed and submitQuery rely on the menu
        // having been created.
        searchItem = menu.findItem(R.id.action_search);

        SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);

        searchView = (SearchView)searchItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                // Returning true consumes the highlight so a suggestion is only acted on when
                // clicked.
                return true;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                CursorAdapter adapter = searchView.getSuggestionsAdapter();
                Cursor suggestion = (Cursor) adapter.getItem(position);
                // Column 1 of the history cursor is read as the query text; setQuery with submit
                // true lets onQueryTextSubmit return false, so the platform fires the search
                // intent that onNewIntent handles.
                String query = suggestion.getString(1);

                searchView.setQuery(query, true);
                searchView.clearFocus();
                return true;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing only refreshes history suggestions; the list itself is filtered once a
                // query is submitted.
                updateSuggestions(newText);
                return true;
            }

        });

        // The platform close button is looked up by resource name so clearing the field also
        // restores the full list through clearSearch.
        int closeButtonId = getResources().getIdentifier("android:id/search_close_btn", null, null);
        ImageView closeButton = (ImageView)searchView.findViewById(closeButtonId);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSearch();
            }
        });
        // Menu items exist only from this point, so the current sort order is ticked here; earlier
        // calls were skipped by the null checks.
        updateSortChecks();
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only search intents are handled; the query goes through submitQuery so it is recorded in
        // history first.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);

            submitQuery(query);
        }
    }

    private void onHomeSelected() {
    }

    private void updateSortChecks() {
        // Null checks are needed because showPois can call setSortOrder before the options menu is
        // built.
        if (sortNameItem != null)
            sortNameItem.setChecked(sortOrder == Pois.SortOrder.Name);
        if (sortDistanceItem != null)
            sortDistanceItem.setChecked(sortOrder == Pois.SortOrder.Distance);
        if (sortTypeItem != null)
            sortTypeItem.setChecked(sortOrder == Pois.SortOrder.Type);
    }

    private void clearSearch() {
        // Submit is false so the empty text fires no search intent; submitQuery("") then
        // reattaches the base adapter directly.
        searchView.setQuery("", false);
        submitQuery("");
    }

    private void onPoiClicked(int groupPos, int itemPos) {
        // Positions refer to the list as shown, so the child is taken from displayedAdapter, not
        // poiAdapter.
        Poi item = (Poi)displayedAdapter.getChild(groupPos, itemPos);

        if (item == null)
            return;

        // A POI with a name opens ActivityLinkPoi with its id and coordinates; one without goes to
        // onPoiCentered, which shows it on the map and finishes this screen.
        HtmlPoi klPoi = new HtmlPoi(item.getLatitude(), item.getLongitude(), item.getTnId());

        if (klPoi.hasName()) {
            // Remembered so refreshFavoriteState can sync the favorite flag when the user returns
            // from the detail screen.
            selectedPoiId = item.getId();

            Intent intent = new Intent(this, ActivityLinkPoi.class);

            intent.putExtra("poi_id", klPoi.getPoiId());
            intent.putExtra("args_lat", klPoi.getLat());
            intent.putExtra("args_lng", klPoi.getLon());
            super.startActivity(intent);
        } else
            onPoiCentered(item);
        // The tapped group and child are saved so showPois can reopen that group and select that
        // child on the next creation.
        Preferences.getInstance().setItemExpanded(screenId, groupPos, itemPos);
    }

    /**
     * Holds the activity explicitly; doInBackground runs on a worker thread and onPostExecute back
     * on the UI thread.
     */
    private class LoadPoisTask extends AsyncTask<Void, Void, PoiGroupList> {
        private ActivityPois activity;

        public LoadPoisTask(ActivityPois activity) {
            this.activity = activity;
        }

        protected PoiGroupList doInBackground(Void... params) {
            return loadPois();
        }

        protected PoiGroupList loadPois() {
            return new PoiGroupList();
        }

        protected void onPostExecute(PoiGroupList result) {
            deliverResult(result);
        }

        protected void deliverResult(PoiGroupList result) {
            activity.showPois(result);
        }
    }

    private void showPois(PoiGroupList groups) {
        // basePois stays the search source while poiAdapter becomes the unfiltered adapter that
        // clearing a search returns to.
        basePois = groups;
        displayedPois = groups;
        poiAdapter = new PoiExpandableAdapter(this, displayedPois);
        poiAdapter.setCurrentLocation(lastPoint);
        // Current position and heading are applied at once so distances and bearings appear before
        // the next sensor update.
        poiAdapter.setBearing(orientationSensor.getLastAngle());

        BoundingBox boundary = Preferences.getInstance().getAdventureBoundary();

        // inside the adventure area, nearest POIs first
        if (boundary != null && lastPoint != null) {
            // poiAdapter already exists at this point, so setSortOrder re-sorts it immediately
            // rather than only storing the order.
            if (boundary.contains(lastPoint))
                setSortOrder(Pois.SortOrder.Distance);
        }
        displayedAdapter = poiAdapter;
        expandableList.setAdapter(poiAdapter);

        Point point = Preferences.getInstance().getItemExpanded(screenId);

        if (point.x != 0 && point.y != 0) {
            expandableList.expandGroup(point.x);
            expandableList.setSelectedChild(point.x, point.y, true);
        }
        // Registered after attaching so favorite, center and navigate actions from the rows reach
        // this activity.
        registerAdapterListener();
        waitFrame.setVisibility(View.GONE);
    }

    private boolean setSortOrder(Pois.SortOrder order) {
        // Returns true even when the order is unchanged, so the menu handler consumes the click
        // either way.
        if (sortOrder == order)
            return true;
        sortOrder = order;
        // The adapter is null if a sort is chosen before loading finishes; the order is still
        // stored and the menu ticks updated.
        if (poiAdapter != null)
            poiAdapter.sortBy(order);
        updateSortChecks();
        return true;
    }

    private class SearchPoisTask extends AsyncTask<String, Void, PoiGroupList> {
        private ActivityPois activity;
        private PoiGroupList poiSource;

        public SearchPoisTask(ActivityPois activity, PoiGroupList source) {
            this.activity = activity;
            poiSource = source;
        }

        protected PoiGroupList doInBackground(String... params) {
            return queryPois(params);
        }

        protected PoiGroupList queryPois(String... params) {
            // Only the first parameter is used as the filter text.
            return poiSource.filter(params[0]);
        }

        protected void onPostExecute(PoiGroupList result) {
            deliverResult(result);
        }

        protected void deliverResult(PoiGroupList result) {
            activity.showSearchResults(result);
        }
    }

    private void showSearchResults(PoiGroupList result) {
        // A new adapter is built for every search while poiAdapter is left intact, so clearing the
        // search can reattach it without reloading.
        displayedAdapter = new PoiExpandableAdapter(this, result);
        displayedAdapter.setCurrentLocation(lastPoint);
        displayedAdapter.setBearing(orientationSensor.getLastAngle());
        expandableList.setAdapter(displayedAdapter);
        // All result groups are expanded so matches are visible without extra taps.
        for (int i = 0; i < displayedAdapter.getGroupCount(); i++)
            expandableList.expandGroup(i);
        registerAdapterListener();
        waitFrame.setVisibility(View.GONE);
    }

    private void searchPois(String query) {
        // An empty query needs no task: the base adapter, whose listener was set in showPois, is
        // reattached and the wait overlay hidden.
        if (query.length() == 0) {
            displayedAdapter = poiAdapter;
            expandableList.setAdapter(poiAdapter);
            waitFrame.setVisibility(View.GONE);
        } else {
            waitFrame.setVisibility(View.VISIBLE);
            // The overlay stays visible until showSearchResults hides it when the filter task
            // finishes.
            new SearchPoisTask(this, basePois).execute(query);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts GPS listening that onPause stopped.
        if (gpsTracker != null && !gpsTracker.isRunning())
            gpsTracker.startListening(this);
        orientationSensor.start();
        // The favorite refresh must run before selectedPoiId is reset, or it would always see 0
        // and return.
        refreshFavoriteState();
        selectedPoiId = 0;
    }

    @Override
    protected void onPause() {
        // GPS and orientation updates are stopped while the screen is not in the foreground.
        if (gpsTracker != null)
            gpsTracker.stopUpdates();
        orientationSensor.stop();
        super.onPause();
    }

    @Override
    public void onLocationChanged(LocationSource source, TrackPoint trackPoint) {
        if (poiAdapter == null)
            return;
        // ignore movements of less than 10 units
        if (lastPoint != null) {
            // Small moves are dropped without updating lastPoint, so e.g. two 7-unit steps in one
            // direction are accepted once they reach 14 units from the last accepted point.
            if (lastPoint.distanceTo(trackPoint) < 10)
                return;
        }
        lastPoint = trackPoint;
        poiAdapter.setCurrentLocation(trackPoint);
        // The search adapter gets the new position too, but only poiAdapter is re-sorted.
        if (displayedAdapter != poiAdapter)
            displayedAdapter.setCurrentLocation(trackPoint);
        // Only distance ordering depends on position, so name and type orders are left alone.
        if (sortOrder == Pois.SortOrder.Distance)
            poiAdapter.sortBy(sortOrder);
    }

    @Override
    public void onProviderDisabled(LocationSource source, String warning) {
    }

    @Override
    public void onStatusChanged(LocationSource source, String code, int status, Bundle bundle) {
    }

    @Override
    public void onProviderEnabled(LocationSource source, String msg) {
    }

    @Override
    public void onSatellitesChanged(SatelliteList list) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == R.id.action_search) {
            // Posted so the last query from history is filled in after the search view has
            // expanded; submit is false, so nothing runs until the user submits.
            searchView.post(new Runnable() {
                @Override
                public void run() {
                    searchView.setQuery(searchHistory.getLastQuery(), false);
                }
            });
            return true;
        }
        if (itemId == android.R.id.home) {
            onHomeSelected();
            // Home leaves the screen with RESULT_CANCELED.
            return finishWithResultCode(RESULT_CANCELED);
        }
        if (itemId == R.id.actions_map)
            return openMap();
        if (itemId == R.id.action_adventures)
            return openAdventures();
        if (itemId == R.id.action_app_info)
            return openAppInfo();
        if (itemId == R.id.action_sort_name)
            return setSortOrder(Pois.SortOrder.Name);
        if (itemId == R.id.action_sort_distance)
            return setSortOrder(Pois.SortOrder.Distance);
        if (itemId == R.id.action_sort_type)
            return setSortOrder(Pois.SortOrder.Type);
        return super.onOptionsItemSelected(item);
    }

    private void submitQuery(String query) {
        // The value returned by recordSearch replaces the query; a non-empty result collapses the
        // search field before filtering.
        query = searchHistory.recordSearch(query);
        if (query.length() > 0)
            searchItem.collapseActionView();
        searchPois(query);
    }

    private boolean openMap() {
        super.startActivity(new Intent(this, ActivityMap.class));
        super.overridePendingTransition(R.anim.fore_left, R.anim.fore_right);
        return true;
    }

    private boolean openAdventures() {
        super.startActivity(new Intent(this, ActivityAdventures.class));
        super.overridePendingTransition(R.anim.fore_left, R.anim.fore_right);
        return true;
    }

    private boolean openAppInfo() {
        // An intent from the app services is preferred; ActivityAppInfo is the fallback when none
        // is created.
        Intent intent = AppBase.getInstance().getServices().createIntent(this, Shared.AppConfig.getApplicationTag());

        if (intent == null)
            super.startActivity(new Intent(this, ActivityAppInfo.class));
        else
            super.startActivity(intent);
        super.overridePendingTransition(R.anim.fore_left, R.anim.fore_right);
        return true;
    }

    private void updateSuggestions(String newText) {
        searchView.setSuggestionsAdapter(searchHistory.search(this, newText));
    }

    @Override
    public void onHeadingChanged(final float heading) {
        if (poiAdapter == null)
            return;
        // Adapter updates are posted with runOnUiThread, so the heading callback can come from any
        // thread.
        super.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                poiAdapter.setBearing(heading);
                if (displayedAdapter != null && displayedAdapter != poiAdapter)
                    displayedAdapter.setBearing(heading);
            }
        });
    }

    private void refreshFavoriteState() {
        // Nothing to do when no POI was opened or the list has not been loaded.
        if (selectedPoiId == 0 || poiAdapter == null)
            return;
        // The current favorite state is read from a Poi built from the id and copied into the base
        // adapter.
        Poi item = new Poi(selectedPoiId);

        poiAdapter.setFavorite(selectedPoiId, item.isFavorite());
    }

    private void registerAdapterListener() {
        // Applies to whichever adapter is currently shown.
        displayedAdapter.setListener(this);
    }

    @Override
    public void onFavoriteAdded(long poiId) {
        // The favorite flag is stored in the pois table of the secondary app database, opened and
        // closed for each change.
        RetryingDatabase db = DatabaseManager.getAppSecondary();

        db.execSql("update pois set favorite = 1 where _id = " + poiId);
        db.close();
    }

    @Override
    public void onFavoriteRemoved(long poiId) {
        RetryingDatabase db = DatabaseManager.getAppSecondary();

        db.execSql("update pois set favorite = 0 where _id = " + poiId);
        db.close();
    }

    @Override
    public void onPoiCentered(Poi item) {
        if (item == null)
            return;
        Intent intent = new Intent(this, ActivityMap.class);

        // The map receives the POI id under ADVENTURES_POI; this screen finishes and leaves the
        // ActionQueue.
        intent.putExtra("ADVENTURES_POI", item.getId());
        super.startActivity(intent);
        super.finish();
        ActionQueue.remove(this);
    }

    @Override
    public void onPoiNavigate(Poi item) {
        if (item == null)
            return;
        RouteDialogFragment dlg = new RouteDialogFragment();

        dlg.setPoi(item);
        // The dialog reports the chosen route back through onRouteSelected.
        dlg.show(super.getFragmentManager(), "Routes");
    }

    @Override
    public void onRouteSelected(final Route route) {
        // A null route shows a message and stays here; with the tile download service active the
        // map opens directly; otherwise the user is asked whether to download tiles along the
        // route.
        if (route == null)
            super.showMessageRes(R.string.msg_no_routes);
        else if (AdventureTileDownloadService.isActive())
            openMapForRoute(route);
        else {
            LayoutInflater inflater = super.getLayoutInflater();
            View titleView = DialogTitles.createTitleView(inflater, R.drawable.ic_launcher, super.getString(R.string.app_name));

            // The message is padded with a newline on each side inside the dialog.
            new AlertDialog.Builder(this)
                    .setMessage("\n" + super.getString(R.string.msg_download_tiles_from_route) + "\n")
                    .setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            startRoute(route);
                        }
                    })
                    .setNegativeButton(R.string.label_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            openMapForRoute(route);
                        }
                    })
                    .setCustomTitle(titleView)
                    .show();
        }
    }

    private void startRoute(Route route) {
        // The download is started before openMapForRoute, which finishes this activity.
        route.startTileDownload(this);
        openMapForRoute(route);
    }

    private void openMapForRoute(Route route) {
        Intent intent = new Intent(this, ActivityMap.class);

        // The map receives the route id under ROUTE_COMMAND.
        intent.putExtra("ROUTE_COMMAND", route.getId());
        super.startActivity(intent);
        super.finish();
        ActionQueue.remove(this);
    }

    @Override
    public void onStatusMessage(String message) {
        Intent intent = new Intent(this, ActivityMap.class);

        // The message is handed to the map under BOUNDARY_COMMAND before this screen finishes.
        intent.putExtra("BOUNDARY_COMMAND", message);
        super.startActivity(intent);
        super.finish();
        ActionQueue.remove(this);
    }
}
