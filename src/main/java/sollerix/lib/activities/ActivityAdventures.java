/*
 * Shows a list of adventures, loaded on a background task and narrowed by activity types and by
 * kids and swim flags. A second background task groups and sorts the narrowed list. The result is
 * shown as a flat sectioned list when there is at most one group, and as an expandable list
 * otherwise. The fields adventures, activityTypes, kidsFilter, swimFilter and sortType are shared
 * state, and every rebuild is computed from them. The options menu drives sorting, filtering and
 * downloads; a finished download comes back through the DownloadDialog listener to applyDownload,
 * which imports the file and reloads. The screen registers with ActionQueue so the queue can later
 * close it.
 */
package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.BaseActivity;
import sollerix.lib.DebugFlags;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.download.AdventureTileDownloadService;
import sollerix.lib.download.BoundingBox;
import sollerix.lib.download.DataImporter;
import sollerix.lib.download.DownloadDialog;
import sollerix.lib.download.DownloadType;
import sollerix.lib.help.ActivityAppInfo;
import sollerix.lib.storage.StorageDirs;
import sollerix.lib.maps.data.adapters.AdventureGroupAdapter;
import sollerix.lib.maps.data.adapters.AdventureListAdapter;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureGroup;
import sollerix.lib.maps.data.adventures.AdventureGroupList;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.maps.data.adventures.AdventureListItem;
import sollerix.lib.maps.data.adventures.SectionedAdventureList;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.navigation.ActionQueue;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.utils.DialogTitles;
import sollerix.lib.utils.LocaleDefaults;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * Acts as an ActionQueue action, so the queue can finish it, and as the download listener for the
 * DownloadDialog opened by startDownload.
 */
public class ActivityAdventures extends BaseActivity  implements ActionQueue.Action, DownloadDialog.DownloadListener  {

    /**
     * Read from preferences in onCreate and saved by setSortType; BuildSummaryTask reads it at the
     * moment it groups.
     */
    private Adventure.SortType sortType;
    /**
     * The full list as loaded, before any filter; null until LoadAdventuresTask delivers it.
     */
    private AdventureList adventures;
    private ListView listView;
    private ExpandableListView expandableListView;
    /**
     * Set only when the flat list is shown and null in grouped mode; openDetails relies on that
     * null to pick which adapter supplies the navigation ids.
     */
    private AdventureListAdapter listAdapter;
    private AdventureGroupAdapter expandableAdapter;
    /**
     * Key under which the last list position is saved and later restored with setSelection.
     */
    private String preferenceKey;
    /**
     * Id of the adventure last opened in details; onActivityResult uses it to refresh that
     * adventure's favorite mark.
     */
    private long selectedAdventureId;
    private FrameLayout waitFrame;
    private LinearLayout filterFrame;
    private HorizontalScrollView filterScroll;
    private LayoutInflater inflater;
    /**
     * Selected activity types; when null or empty, setAdventures replaces them with every type the
     * loaded list has.
     */
    private Adventure.ActivityType[] activityTypes;
    /**
     * Becomes true the first time applyActivityTypes runs, and is passed on to the map and to the
     * result of navigateUp.
     */
    private boolean filterEnabled;
    /**
     * Area taken from the intent extras; when absent, startDownload fills it from the stored
     * adventure boundary.
     */
    private sollerix.lib.download.BoundingBox bounds;
    private MenuItem sortRegionItem;
    private MenuItem sortRegionNameItem;
    private MenuItem sortDistanceItem;
    private MenuItem sortDifficultyItem;
    private MenuItem  filterItem;
    private MenuItem  filterAllItem;
    private MenuItem  filterKidsItem;
    private MenuItem  filterSwimItem;
    /**
     * Set and cleared from the menu; setFilterItemsVisible clears them when the shown adventures
     * have no such entries.
     */
    private boolean kidsFilter;
    private boolean swimFilter;
    private String adventuresLabel;
    private String adventureLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sort order and type selection must be in place before the first load, because the tasks
        // read them.
        sortType = Preferences.getInstance().getAdventuresSortType();
        preferenceKey = AppBase.getInstance().recordClassName(this);
        setContentView(R.layout.activity_adventures);

        adventuresLabel = getString(R.string.label_adventures);
        adventureLabel = getString(R.string.label_adventure);
        String appname = Shared.AppConfig.getApplicationText();
        // An empty application text falls back to the app name resource as the title.
        if (appname.length() == 0) {
            setTitle(R.string.app_name);
        } else {
            setActionBarTitle(appname);
        }
        setSubtitle(adventuresLabel);
        enableHomeUp();
        Bundle bundle = getIntent().getExtras();
        // Built only when extras exist; a missing key reads as 0.
        if (bundle != null) {
            bounds = new sollerix.lib.download.BoundingBox(
                    bundle.getDouble("lat_min",0),
                    bundle.getDouble("lon_min",0),
                    bundle.getDouble("lat_max",0),
                    bundle.getDouble("lon_max",0)
            );
        }
        waitFrame = (FrameLayout) findViewById(R.id.frameWait);
        filterFrame = (LinearLayout) findViewById(R.id.frameFilter);
        filterScroll = (HorizontalScrollView) findViewById(R.id.scrollFilter);
        listView = (ListView) findViewById(R.id.list);
        // Flat-list clicks go by position through listAdapter.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openAdventureAt(position);
            }
        });
        expandableListView = (ExpandableListView) findViewById(R.id.list2);
        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                selectChild(groupPosition,childPosition);
                // Returning true marks the child click as handled.
                return true;
            }
        });
        activityTypes = Preferences.getInstance().getSelectedTypes();
        // Chain of work: this task loads, then setAdventures starts BuildSummaryTask, and its
        // result is shown by showAdventureList.
        new LoadAdventuresTask(this).execute();
        // The queue can later close this screen through execute.
        ActionQueue.push(this);
    }

    /**
     * Saves the group position rather than the child position, so the grouped view later restores
     * the group.
     */
    private void selectChild(int groupPosition, int childPosition) {
        Object obj = expandableAdapter.getChild(groupPosition,childPosition);
        openDetails((Adventure)obj );
        Preferences.getInstance().setListItemIndex(preferenceKey,groupPosition);
    }

    /**
     * Undoes the orientation lock that startDownload sets before showing the download dialog.
     */
    @Override
    public void disablePermanentMenuKey() {
        Shared.unlockOrientation(this);
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    /**
     * The items are cached so the sort and filter methods can check and hide them; until this runs
     * they are null, which is why updateSortChecks and setFilterItemsVisible test for null.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.adventures, menu);
        sortRegionItem = menu.findItem(R.id.action_sort_region);
        sortRegionNameItem = menu.findItem(R.id.action_sort_region_name);
        sortDistanceItem = menu.findItem(R.id.action_sort_distance);
        sortDifficultyItem = menu.findItem(R.id.action_sort_difficulty);
        filterItem = menu.findItem(R.id.actions_adventures_filter);
        filterAllItem = menu.findItem(R.id.actions_adventures_filter_all);
        filterKidsItem = menu.findItem(R.id.actions_adventures_filter_kids);
        filterSwimItem = menu.findItem(R.id.actions_adventures_filter_swimm);
        // App info shows for own-brand apps whose type code is below TopoNavigator's, or else when
        // the services can build an intent for the application tag.
        boolean showAppInfo =AppBase.isOwnBrand() && Shared.AppConfig.getAppType().getCode() < Shared.AppType.TopoNavigator.getCode();
        if (!showAppInfo) {
            showAppInfo = AppBase.getInstance().getServices().createIntent(this, Shared.AppConfig.getApplicationTag()) != null;
        }
        menu.findItem(R.id.action_app_info).setVisible(showAppInfo);
        menu.findItem(R.id.actions_adventures_download_debug).setVisible(DebugFlags.isDebug());
        // Menu creation can come after the list loads, so checks and filter visibility are applied
        // here as well.
        updateSortChecks();
        return true;
    }

    /**
     * Refuses with a message while the tile service is still running; otherwise asks yes or no,
     * and yes starts downloadTiles.
     */
    private void confirmTileDownload(final long id) {
        if (AdventureTileDownloadService.isActive()) {
            super.showMessageRes(R.string.msg_tile_downloading);
            return;
        }
        // The Adventure is created from the id only to put its name into the question.
        Adventure adventure = new Adventure(id);

        View titleView = DialogTitles.createTitleView(super.getLayoutInflater(), R.drawable.ic_launcher, super.getString(R.string.app_name));
        new AlertDialog.Builder(this)
                .setMessage("\n" + super.getString(R.string.msg_download_tiles,adventure.getName()) + "\n")

                .setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int which) {
                        downloadTiles(id);
                    }
                })
                .setNegativeButton(R.string.label_no, null)
                .setCustomTitle(titleView)
                .show();
    }

    /**
     * Opens the map on the given source and optional point, then finishes this screen and takes it
     * off ActionQueue since it is no longer open.
     */
    private void openMap(long source,String poiId) {
        Intent intent = new Intent(this, ActivityMap.class);
        intent.putExtra("ADVENTURES_SOURCE", source);
        // The point extra is added only when non-empty; onActivityResult passes an empty default,
        // so the map then gets no point.
        if (poiId != null && poiId.length() > 0) {
            intent.putExtra("ADVENTURES_POI", poiId);
        }
        intent.putExtra("ADVENTURES_FILTER",filterEnabled);
        startActivity(intent);
        finish();
        ActionQueue.remove(this);
    }

    /**
     * The file path travels in sortKey. An adventures file is parsed and its order saved when maps
     * are off and the app is not TopoNavigator; otherwise DataImporter takes it. Any other type is
     * an info file for an adventure already in the list. With dataOnly the work stops after the
     * import.
     */
    private void applyDownload(DownloadType downloadInfo,boolean dataOnly) {
        File downloadedFile = new File(downloadInfo.sortKey);
        if (!downloadedFile.exists()) {
            return;
        }
        if (downloadInfo.type == DownloadType.Type.Adventures) {
            if (!AppBase.getInstance().areMapsEnabled() && Shared.AppConfig.getAppType() != Shared.AppType.TopoNavigator) {
                AdventureList list = new AdventureList(downloadedFile);
                // An empty parsed list ends the call here, with no reload.
                if (list.size() == 0) {
                    return;
                }
                list.saveOrder(false);
            } else {
                DataImporter.importFile(downloadedFile);
            }
        } else { // info file
            // The adventure id is read from the size field of the download record.
            Adventure adventure = adventures.findById(downloadInfo.size);
            if (adventure == null) {
                return;
            }
            adventure.loadInfo(downloadedFile);
        }
        if (dataOnly) {
            return;
        }
        // The wait frame stays up until BuildSummaryTask finishes.
        setLoading(true);

        AppBase.toggleService(AppBase.getInstance().createMapIntent(downloadInfo.pending),true);

        // Reloads from storage so the imported data shows.
        new LoadAdventuresTask(this).execute();
        // Collect the combined bounds of all adventures for the map
        new Thread(new Runnable() {
            @Override
            public void run() {
                AdventureList list = new AdventureList();
                BoundingBox bounds = null;
                for (Adventure adventure : list) {
                    bounds = BoundingBox.extendWithAdventure(bounds,adventure);
                }
                if (bounds == null) {
                    return;
                }
                ActivityMap.zoomToBounds(bounds);
            }
        }).start();
    }

    @Override
    public void onDownloadError(String message) {
        showMessage(message);
    }

    @Override
    public void onDownloadComplete(DownloadType type) {
        // A finished download always takes the full path, including the reload.
        applyDownload(type,false);
    }

    /**
     * A null adventure is ignored. The details screen gets the chosen id and the comma-separated
     * ids of the shown list, so it can step through them; request code 1001 is handled in
     * onActivityResult.
     */
    private void openDetails(Adventure adventure) {
        if (adventure == null) {
            return;
        }
        selectedAdventureId = adventure.getId();
        Intent detailsIntent = new Intent(ActivityAdventures.this, ActivityAdventureDetails.class);
        detailsIntent.putExtra("adventure_id",selectedAdventureId);
        detailsIntent.putExtra("navigation_ids",
                listAdapter == null ? expandableAdapter.getAdventureIdsCsv() : listAdapter.getAdventureIdsCsv());
        startActivityForResult(detailsIntent, 1001);
    }

    /**
     * Called when the grouped adapter reports a change; unlike openMapScreen it finishes this
     * screen.
     */
    private void returnToMap() {
        Intent intent = new Intent(this, ActivityMap.class);
        startActivity(intent);
        finish();
    }

    /**
     * Keeps the loaded list and starts a summary build filtered by type only; the kids and swim
     * flags are applied only on later changes. Type buttons appear only when the list has more
     * than one type: with two types there are two buttons, with one the bar is hidden.
     */
    private void setAdventures(AdventureList adventures) {
        this.adventures = adventures;
        updateFilterMenu();
        Adventure.ActivityType[] availableTypes = this.adventures.getActivityTypes();

        if (activityTypes == null || activityTypes.length == 0) {
            activityTypes = availableTypes;
        }
        new BuildSummaryTask(this).execute(this.adventures.filterByTypes(activityTypes));
        if (availableTypes.length > 1) {
            filterScroll.setVisibility(View.VISIBLE);
            inflater = super.getLayoutInflater();
            // The buttons add their views to filterFrame as they are built; after that the list is
            // reached only through its listener.
            ActivityTypeButtons buttons = new ActivityTypeButtons(availableTypes, this.adventures);
            buttons.setTypesListener(new TypesListener() {
                @Override
                public void onTypesChanged(Adventure.ActivityType[] activityTypes) {
                    // Changing types from the buttons clears the kids and swim flags.
                    applyActivityTypes(activityTypes, true);
                }
            });
        } else {
            filterScroll.setVisibility(View.GONE);
        }
    }

    /**
     * The subtitle counts the adventures: 1 gives "1 adventure", 0 or 5 give the plural label.
     */
    private void showAdventureList(AdventureGroupList groups) {
        setFilterItemsVisible(groups.hasChildren(),groups.hasSwim());
        int count = groups.getAdventureCount();
        setSubtitle("" + count + " " + (count == 1 ? adventureLabel : adventuresLabel));
        if (groups.size() < 2) {
            // With no groups at all, the flat list is built from the full loaded list; with one
            // group, from that group's adventures.
            AdventureList sectionAdventures = groups.size() == 0 ? adventures : groups.get(0).getAdventures();
            SectionedAdventureList sectioned = new SectionedAdventureList(sectionAdventures, sortType);
            listAdapter = new AdventureListAdapter(this, sectioned);
            listView.setAdapter(listAdapter);
            // Restores the position saved by openAdventureAt.
            listView.setSelection(Preferences.getInstance().getListItemIndex(preferenceKey));
            listAdapter.setListener(new AdventureListAdapter.OnDownloadListener() {
                @Override
                public void onDownload(long id) {
                    confirmTileDownload(id);
                }
            });
            listView.setVisibility(View.VISIBLE);
            expandableListView.setVisibility(View.GONE);
        } else {
            // Cleared so that openDetails takes the navigation ids from the grouped adapter.
            listAdapter = null;
            expandableAdapter = new AdventureGroupAdapter(this, groups);
            expandableListView.setAdapter(expandableAdapter);
            expandableListView.setAdapter(expandableAdapter);
            expandableListView.setSelection(Preferences.getInstance().getListItemIndex(preferenceKey));
            expandableAdapter.setListener(new AdventureGroupAdapter.ExpandableListener() {
                @Override
                public void onChanged() {
                    returnToMap();
                }

                @Override
                public void onDownload(long id) {
                    confirmTileDownload(id);
                }
            });
            listView.setVisibility(View.GONE);
            expandableListView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The menu may not exist yet, hence the null tests; hiding a filter also clears its flag so a
     * hidden filter cannot keep narrowing the list.
     */
    private void setFilterItemsVisible(boolean haskids, boolean hasswim) {
        if (filterItem != null) {
            filterItem.setVisible(haskids || hasswim);
        }
        if (filterKidsItem != null) {
            filterKidsItem.setVisible(haskids);
            if (!haskids) {
                kidsFilter = false;
            }
        }
        if (filterSwimItem != null) {
            filterSwimItem.setVisible(hasswim);
            if (!hasswim) {
                swimFilter = false;
            }
        }
    }

    /**
     * With reset true, used by the type buttons, the kids and swim flags and their checks are
     * cleared first. The types are saved for later sessions and the list is rebuilt from type,
     * then kids and swim.
     */
    private void applyActivityTypes(Adventure.ActivityType[] types, boolean reset) {
        if (reset) {
            kidsFilter = false;
            swimFilter = false;
            updateFilterChecks();
        }
        filterEnabled = true;
        Preferences.getInstance().setSelectedTypes(types);
        activityTypes = types;
        AdventureList list = adventures.filterByTypes(activityTypes).filter(kidsFilter,swimFilter);
        new BuildSummaryTask(this).execute(list);
    }

    /**
     * Every path returns true, so the menu item counts as handled. Nothing happens without network
     * access. The list download goes to the adventures subfolder; an info download needs bounds
     * and an adventure, and targets that adventure's file.
     */
    private boolean startDownload(DownloadType.Type type, Adventure adventure) {
        if (!Preferences.getInstance().canUseNetwork()) {
            return true;
        }
        if (bounds == null) {
            bounds = Preferences.getInstance().getAdventureBoundary();
        }
        File file;
        long id = 0;
        if (type == DownloadType.Type.Adventures) {
            file = StorageDirs.getSubDirectory("adventures");
        } else {

            if (bounds == null) {
                return true;
            }
            id = adventure.getId();
            file = Adventure.getAdventureFile(id);
        }
        //noinspection ResultOfMethodCallIgnored
        if (file.exists()) {
            file.delete();
        } else {
            if (!file.getParentFile().exists()) {
                //noinspection ResultOfMethodCallIgnored
                file.getParentFile().mkdirs();
            }
        }
        // The record carries the label, target path, adventure id (0 for the list) and the default
        // locale's language.
        DownloadType dti = new DownloadType(
                type,
                super.getString(R.string.label_downloading_adventures),
                file.getAbsolutePath(),
                id, LocaleDefaults.getDefaultLocale().getLanguage()
        );
        // For the list download the adventure passed here is null.
        dti.setBounds(bounds,adventure);


        // Orientation stays locked while the dialog is shown; the result comes back through
        // onDownloadComplete or onDownloadError.
        Shared.lockOrientation(this);
        DownloadDialog dlg = new DownloadDialog();
        dlg.setDownloadType(dti);
        dlg.show(super.getSupportFragmentManager(), "DownloadAdventures");
        return true;
    }

    /**
     * Choosing the current sort again does nothing. Any other choice is saved and the list is
     * rebuilt from the type, kids and swim filters.
     */
    private boolean setSortType(Adventure.SortType type) {
        if (sortType == type) {
            return true;
        }
        sortType = type;
        Preferences.getInstance().setAdventuresSortType(type);
        AdventureList filtered = adventures.filterByTypes(activityTypes).filter(kidsFilter,swimFilter);
        new BuildSummaryTask(this).execute(filtered);
        // Also refreshes filter visibility through updateFilterMenu.
        updateSortChecks();
        return true;
    }

    private void downloadTiles(long id) {
        Intent tileIntent = new Intent(this, AdventureTileDownloadService.class);
        // The adventure id is sent as the adv_command extra.
        tileIntent.putExtra("adv_command", id);
        startServiceCompat(tileIntent, true);
    }

    private void setLoading(boolean busy) {
        waitFrame.setVisibility(busy ? View.VISIBLE : View.GONE);
    }

    /**
     * One toggle per type. It starts selected when its type is in activityTypes, inflates its view
     * with count and distance, and adds it to filterFrame at once. A click flips the state,
     * redraws and notifies.
     */
    private class ActivityTypeButton {
        private ToggleListener listener;
        private final Adventure.ActivityType type;
        private final ImageView imageButton;
        private boolean selected;

        public ActivityTypeButton(Adventure.ActivityType type, int count, String length) {
            // A linear scan; selected stays false when the type is not found.
            Adventure.ActivityType[] used = activityTypes;
            for (Adventure.ActivityType val : used) {
                if (type != val) {
                    continue;
                }
                selected = true;
                break;
            }
            this.type = type;
            View frame = inflater.inflate(R.layout.activity_type,null);
            imageButton = (ImageView) frame.findViewById(R.id.imgButton);
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggle();
                }
            });
            updateImage();
            TextView label = (TextView) frame.findViewById(R.id.txtCount);
            label.setText(Integer.toString(count));
            label = (TextView) frame.findViewById(R.id.txtDistance);
            label.setText(length);
            filterFrame.addView(frame);
        }

        private void notifyListener() {
            if (listener == null) {
                return;
            }
            listener.onToggle(this);
        }

        private void toggle() {
            selected = !selected;
            updateImage();
            notifyListener();
        }

        private void updateImage() {
            // The image name comes from state and type, e.g. a selected button loads
            // "adventures/switch_on_" followed by the type code.
            imageButton.setImageBitmap(SvgBitmap.loadBitmap(
                    "adventures/switch_" + (selected ? "on" : "off") + "_" + type.getCode(),
                    SvgBitmap.ViewType.Big)
            );
        }

        public void setListener(ToggleListener listener) {
            this.listener = listener;
        }

        public boolean isSelected() {
            return selected;
        }

        public Adventure.ActivityType getType() {
            return type;
        }
    }

    /**
     * Clears filterFrame first, so a later setAdventures replaces the old buttons instead of
     * adding to them.
     */
    private class ActivityTypeButtons extends ArrayList<ActivityTypeButton>  {
        private TypesListener typesListener;

        public ActivityTypeButtons(Adventure.ActivityType[] types, AdventureList adventures) {
            filterFrame.removeAllViews();
            NumberFormat format = NumberFormat.getInstance();
            format.setMinimumFractionDigits(0);
            format.setMaximumFractionDigits(0);
            for (final Adventure.ActivityType type : types) {
                // Length divided by 1000 and shown with no fraction digits, e.g. 12600 gives 12.6,
                // shown as "13" plus the long distance unit.
                double distance = adventures.lengthByType(type) / 1000.0;
                String distanceText = format.format(distance) + TrackingData.getLongDistanceUnit();
                final ActivityTypeButton button = new ActivityTypeButton(type,adventures.countByType(type),distanceText);
                button.setListener(new ToggleListener() {
                    @Override
                    public void onToggle(ActivityTypeButton typeButton) {
                        notifySelection();
                    }
                });
                super.add(button);
            }
        }

        /**
         * Gathers the selected types in button order. With every button off the array is empty,
         * and the next setAdventures replaces an empty selection with all types.
         */
        private void notifySelection() {
            if (typesListener == null) {
                return;
            }
            ArrayList<Adventure.ActivityType> types = new ArrayList<>();
            for (ActivityTypeButton button : this) {
                if (!button.isSelected()) {
                    continue;
                }
                types.add(button.getType());
            }
            Adventure.ActivityType[] selected = new Adventure.ActivityType[types.size()];
            for (int i = 0; i < selected.length; i++) {
                selected[i] = types.get(i);
            }
            typesListener.onTypesChanged(selected);
        }

        public void setTypesListener(TypesListener typesListener) {
            this.typesListener = typesListener;
        }

    }

    /**
     * Used only in flat mode; the position is saved so it can be restored.
     */
    private void openAdventureAt(int pos) {
        AdventureListItem item = (AdventureListItem) listAdapter.getItem(pos);
        openDetails(item.getAdventure());
        Preferences.getInstance().setListItemIndex(preferenceKey,pos);
    }

    /**
     * "All" is checked exactly when neither kids nor swim is on.
     */
    private void updateFilterChecks() {
        boolean filtering = kidsFilter || swimFilter;
        filterAllItem.setChecked(!filtering);
        filterKidsItem.setChecked(kidsFilter);
        filterSwimItem.setChecked(swimFilter);
    }

    /**
     * Clears both flags but keeps the type selection; applyActivityTypes runs with reset false.
     */
    private boolean selectAllFilter() {
        kidsFilter = false;
        swimFilter = false;
        updateFilterChecks();
        applyActivityTypes(activityTypes,false);
        return true;
    }

    /**
     * Flips only the kids flag and rebuilds with the current types.
     */
    private boolean toggleKidsFilter() {
        kidsFilter = !kidsFilter;
        updateFilterChecks();
        applyActivityTypes(activityTypes,false);
        return true;
    }

    /**
     * Flips only the swim flag and rebuilds with the current types.
     */
    private boolean toggleSwimFilter() {
        swimFilter = !swimFilter;
        updateFilterChecks();
        applyActivityTypes(activityTypes,false);
        return true;
    }

    /**
     * Only has an effect in grouped mode; still reports the item as handled.
     */
    private boolean toggleShowAll() {
        if (expandableAdapter != null ) {
            expandableAdapter.showAllGroups();
        }
        return true;
    }

    /**
     * Treats the dev folder under the base path as an adventures download with dataOnly, so no
     * reload follows; nothing happens if the folder is missing.
     */
    private boolean downloadDebugData() {
        File folder = new File(StorageDirs.getBasePath() + File.separator + "dev");
        if (!folder.exists()) {
            return true;
        }
        DownloadType dti = new DownloadType(
            DownloadType.Type.Adventures,
            "",
            folder.getAbsolutePath(),
            0, ""
        );
        applyDownload(dti,true);
        return true;
    }

    private interface ToggleListener {
        void onToggle(ActivityTypeButton button);
    }

    private interface TypesListener {
        void onTypesChanged(Adventure.ActivityType[] types);
    }

    /**
     * Builds the AdventureList in the background and hands it to setAdventures on the UI thread.
     */
    private static class LoadAdventuresTask extends AsyncTask<Void,Integer,AdventureList> {

        private final ActivityAdventures owner;

        public LoadAdventuresTask(ActivityAdventures activity) {
            owner = activity;
        }

        protected AdventureList loadAdventures(Void... params) {
            return new AdventureList();
        }

        protected void onAdventuresLoaded(AdventureList adventure) {
            owner.setAdventures(adventure);
        }

        @Override
        protected AdventureList doInBackground(Void... params) {
            return loadAdventures(params);
        }

        @Override
        protected void onPostExecute(AdventureList result) {
            onAdventuresLoaded(result);
        }
    }

    /**
     * Shows the wait frame when it is constructed, on the calling thread. It groups its first
     * argument in the background and, on finishing, shows the list and hides the wait frame.
     */
    private static class BuildSummaryTask extends AsyncTask<AdventureList,Integer,AdventureGroupList> {

        @SuppressLint("StaticFieldLeak")
        private ActivityAdventures owner;

        BuildSummaryTask(ActivityAdventures activity) {
            owner = activity;
            owner.setLoading(true);
        }

        protected AdventureGroupList buildSummary(AdventureList... adventures) {
            // The owner's sort order is read when the task runs, not when it is created.
            return new AdventureGroupList(adventures[0], owner.sortType);
        }

        protected void onSummaryBuilt(AdventureGroupList adventure) {
            owner.showAdventureList(adventure);
            owner.setLoading(false);
        }

        @Override
        protected AdventureGroupList doInBackground(AdventureList... params) {
            return buildSummary(params);
        }

        @Override
        protected void onPostExecute(AdventureGroupList result) {
            onSummaryBuilt(result);
        }
    }


    /**
     * After any type filtering, the screen finishes with RESULT_OK and the flag in the result;
     * otherwise it just finishes.
     */
    private boolean navigateUp() {
        if (filterEnabled) {
            Intent intent = new Intent(this, ActivityAdventureDetails.class);
            intent.putExtra("ADVENTURES_FILTER", filterEnabled);
            finishWithResult(RESULT_OK,intent);
        } else {
            finishActivity();
        }
        return true;
    }

    @Override
    protected boolean interceptBackPressed() {
        // Back follows the same path as the home button.
        navigateUp();
        return true;
    }

    @Override
    public void execute() {
        // Called by ActionQueue to close this screen.
        finish();
    }

    /**
     * At most one sort item is checked, the one matching sortType.
     */
    private void updateSortChecks() {
        if (sortRegionItem != null) {
            sortRegionItem.setChecked(sortType == Adventure.SortType.Region);
        }
        if (sortRegionNameItem != null) {
            sortRegionNameItem.setChecked(sortType == Adventure.SortType.RegionName);
        }
        if (sortDistanceItem != null) {
            sortDistanceItem.setChecked(sortType == Adventure.SortType.Distance);
        }
        if (sortDifficultyItem != null) {
            sortDifficultyItem.setChecked(sortType == Adventure.SortType.Difficulty);
        }
        updateFilterMenu();
    }

    /**
     * Before the list loads, both filter items are hidden.
     */
    private void updateFilterMenu() {
        if (adventures == null) {
            setFilterItemsVisible(false,false);
        } else {
            setFilterItemsVisible(adventures.hasChildren(),adventures.hasSwim());
        }
    }

    /**
     * Opens the map without finishing this screen.
     */
    private boolean openMapScreen() {
        startActivity(new Intent(this,ActivityMap.class));
        overridePendingTransition(R.anim.fore_left,R.anim.fore_right);
        return true;
    }

    private boolean openPois() {
        startActivity(new Intent(this,ActivityPois.class));
        overridePendingTransition(R.anim.fore_left,R.anim.fore_right);
        return true;
    }

    private boolean openAppInfo() {
        // Falls back to the built-in info screen when the services give no intent.
        Intent info = AppBase.getInstance().getServices().createIntent(this, Shared.AppConfig.getApplicationTag());
        if (info == null) {
            info = new Intent(this, ActivityAppInfo.class);
        }
        startActivity(info);
        overridePendingTransition(R.anim.fore_left, R.anim.fore_right);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each matched id returns true; unmatched ids go to the base class.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            return navigateUp();
        }
        if (id == R.id.actions_map) {
            return openMapScreen();
        }
        if (id == R.id.action_pois) {
            return openPois();
        }
        if (id == R.id.action_app_info) {
            return openAppInfo();
        }
        if (id == R.id.actions_adventures_download) {
            return startDownload(DownloadType.Type.Adventures,null);
        }
        if (id == R.id.actions_adventures_download_debug) {
            return downloadDebugData();
        }
        if (id == R.id.action_sort_region) {
            return setSortType(Adventure.SortType.Region);
        }
        if (id == R.id.action_sort_region_name) {
            return setSortType(Adventure.SortType.RegionName);
        }
        if (id == R.id.action_sort_distance) {
            return setSortType(Adventure.SortType.Distance);
        }
        if (id == R.id.action_sort_difficulty) {
            return setSortType(Adventure.SortType.Difficulty);
        }
        if (id == R.id.actions_adventures_showall) {
            return toggleShowAll();
        }
        if (id == R.id.actions_adventures_filter_all) {
            return selectAllFilter();
        }
        if (id == R.id.actions_adventures_filter_kids) {
            return toggleKidsFilter();
        }
        if (id == R.id.actions_adventures_filter_swimm) {
            return toggleSwimFilter();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1001 is the request code used by openDetails.
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK && data != null) {
                Bundle bundle = data.getExtras();
                if (bundle == null) {
                    return;
                }
                long source = bundle.getLong("ADVENTURES_SOURCE",0);
                // A source of 0 means the details screen asked for no map.
                if (source != 0) {
                    String poiId = bundle.getString("ADVENTURES_POI","");
                    openMap(source,poiId);
                }
            } else if (selectedAdventureId != 0 && expandableAdapter != null) {
                Adventure adventure = new Adventure(selectedAdventureId);
                expandableAdapter.setFavoriteById(selectedAdventureId,adventure.isFavorite());
            }
        }
    }

}
