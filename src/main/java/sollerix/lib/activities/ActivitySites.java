/*
 * Shows a grid of tiles, one per region or one per site category, and opens the sites list for the
 * tile tapped. On create, a SitesLoader background task loads the regions and categories and
 * attaches their icons and labels. It then hands both lists to applyData on the UI thread, which
 * builds the tiles and hides the wait frame. The sort type from preferences decides in
 * buildSiteButtons whether regions or categories become tiles, and a change rebuilds them only
 * once both lists are loaded. Which tile is marked visible is saved to preferences by onSiteClick
 * and read back on every rebuild, and the static instance lets refreshSites restart loading from
 * outside.
 */
package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.controls.SiteButton;
import sollerix.lib.download.DataImporter;
import sollerix.lib.download.DownloadDialog;
import sollerix.lib.download.DownloadType;
import sollerix.lib.storage.StorageDirs;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.navigation.ActionQueue;
import sollerix.lib.settings.Preferences;
import sollerix.lib.sites.Region2;
import sollerix.lib.sites.RegionList;
import sollerix.lib.sites.SiteCategory;
import sollerix.lib.sites.SiteEntryList;
import sollerix.lib.sites.SiteIconCache;
import sollerix.lib.utils.LocaleDefaults;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;

public class ActivitySites
        extends BaseActivity
        implements ActionQueue.Action, SiteButton.SiteClickListener, DownloadDialog.DownloadListener {

    /**
     * Set in onCreate and cleared in execute. While it is null, refreshSites does nothing.
     */
    private static ActivitySites instance;

    /**
     * Runs loadSitesInBackground on a worker thread and passes the region list to applyData on the
     * UI thread. The category registry travels in the groups field: it is written in the
     * background and read in onPostExecute.
     */
    private class SitesLoader extends AsyncTask<Void, Integer, RegionList> {

        private ActivitySites activity;
        private SiteEntryList groups;

        SitesLoader(ActivitySites activity) {
            this.activity = activity;
        }

        protected RegionList loadSitesInBackground(Void... params) {
            SiteIconCache.clearAll();
            RegionList regions = RegionList.loadAll();
            if (regions.size() > 0) {
                Resources res = activity.getResources();
                String pkg = activity.getPackageName();
                Drawable icon;
                for (Region2 region : regions) {
                    // Looks up a drawable named after the region id; for example, id 7 gives
                    // "region_7". getIdentifier returns 0 when no such drawable exists, which
                    // leaves the region with a null icon.
                    int iconId = res.getIdentifier("region_" + region.getId(), "drawable", pkg);
                    icon = (iconId == 0) ? null : res.getDrawable(iconId);
                    region.setIcon(icon);
                }
                // The extra entry is appended only when there are at least two regions, so a
                // single region never gets it. An empty list skips icons and the extra entry, but
                // the categories below are still read and labelled.
                if (regions.size() > 1) {
                    // Extra entry with id 1002 that stands for all sites
                    Region2 region = new Region2();
                    region.setId(1002);
                    int iconId = res.getIdentifier("region_" + region.getId(), "drawable", pkg);
                    icon = (iconId == 0) ? null : res.getDrawable(iconId);
                    region.setIcon(icon);
                    region.setNameEn(activity.getString(R.string.site_all));
                    regions.add(region);
                }
            }
            groups = regions.getRegistry();
            for (SiteCategory group : groups) {
                // Null slots in the registry are skipped. A title resource id of 0 keeps the
                // existing label, and any other id replaces it with that string resource.
                if (group == null) continue;
                int resourceId = group.getTitleRes();
                group.setLabel((resourceId == 0) ? group.getLabel() : activity.getString(resourceId));
            }
            groups.sort();
            // The icon cache is cleared again here, as well as at the start of the load.
            SiteIconCache.clearAll();
            return regions;
        }

        protected void showSites(RegionList regions) {
            activity.applyData(regions, groups);
        }

        @Override
        protected RegionList doInBackground(Void... params) {
            return loadSitesInBackground(params);
        }

        @Override
        protected void onPostExecute(RegionList result) {
            showSites(result);
        }
    }

    private LinearLayout sitesLayout;
    private FrameLayout waitFrame;
    private MenuItem regionSortItem;
    private MenuItem typeSortItem;
    private RegionList regions;
    private SiteEntryList groups;
    private ArrayList<SiteButton> siteButtons;
    private int sortMode;
    private Adventure.SortType sortType;
    private long visibleRegion;
    private long visibleType;

    /**
     * Finds the region by id in the loaded list and does nothing if none matches. The all-sites
     * entry 1002 is sent as type_id, so ActivitySitesList loads it by category id 1002; any other
     * id is sent as region_id.
     */
    private void openRegion(long regionId) {
        Region2 region = null;
        for (Region2 entry : regions) {
            if (entry.getId() == regionId) {
                region = entry;
                break;
            }
        }
        if (region == null) return;
        Intent intent = new Intent(this, ActivitySitesList.class);
        intent.putExtra(regionId == 1002 ? "type_id" : "region_id", regionId);
        intent.putExtra("name", region.getNameGr());
        super.startActivity(intent);
    }

    /**
     * Sends the category id widened to long, because ActivitySitesList reads type_id with
     * getLongExtra and loads by type for any id other than 0.
     */
    private void openSiteEntry(SiteCategory group, View view) {
        int typeId = group.getId();
        String name = group.getLabel();
        Intent intent = new Intent(this, ActivitySitesList.class);
        intent.putExtra("type_id", (long) typeId);
        intent.putExtra("name", name);
        super.startActivity(intent);
    }

    /**
     * Called from SitesLoader.onPostExecute on the UI thread. It stores both lists before
     * buildSiteButtons reads them, and only then hides the wait frame.
     */
    private void applyData(RegionList regions, SiteEntryList groups) {
        this.regions = regions;
        this.groups = groups;
        buildSiteButtons();
        waitFrame.setVisibility(View.GONE);
    }

    /**
     * Can be called from any thread, because it posts loadSites to the activity's UI thread. It
     * returns quietly when no instance is set.
     */
    public static void refreshSites() {
        if (instance == null) return;
        try {
            instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    instance.loadSites();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the wait frame and starts a fresh SitesLoader; applyData hides the frame again when
     * loading ends.
     */
    private void loadSites() {
        waitFrame.setVisibility(View.VISIBLE);
        new SitesLoader(this).execute();
    }

    /**
     * Rebuilds every tile from scratch: it clears the button list and the layout, then fills rows
     * of tilesPerRow buttons. Each button has width 0 and weight 1, so the row's weight sum splits
     * the width evenly. The Type sort builds one tile per category, and any other sort builds one
     * tile per region. The stored visible region and type both default to 1002.
     */
    private void buildSiteButtons() {
        Preferences prefs = Preferences.getInstance();
        visibleRegion = prefs.getLong("prefs_site_visible_region", 1002);
        visibleType = prefs.getLong("prefs_site_visible_type", 1002);
        siteButtons.clear();
        sitesLayout.removeAllViews();
        int tilesPerRow = super.getResources().getInteger(R.integer.site_tiles);
        LinearLayout siteLayout = null;
        // A rowCount of 0 means a new row must be started, and siteCount counts the tiles in the
        // current row. With tilesPerRow 3, the third tile resets both counters, so the fourth tile
        // opens a second row.
        int rowCount = 0;
        int siteCount = 0;
        if (sortType == Adventure.SortType.Type) {
            sortMode = 1;
            for (SiteCategory group : groups) {
                if (rowCount == 0) {
                    siteLayout = new LinearLayout(this);
                    siteLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    siteLayout.setWeightSum(tilesPerRow);
                    sitesLayout.addView(siteLayout);
                    rowCount = 1;
                }
                siteCount++;
                final SiteButton button = new SiteButton(this);
                button.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
                button.setValue(group);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openSiteEntry(group, button);
                    }
                });
                button.setSiteButtonEventListener(this);
                siteLayout.addView(button);
                // Marks the category tile whose id matches the stored visible type; with the
                // default of 1002, only the tile with id 1002 is marked.
                if (group.getId() == visibleType || (group.getId() == 1002 && visibleType == 1002)) {
                    button.setVisible(true);
                }
                siteButtons.add(button);
                if (siteCount >= tilesPerRow) {
                    rowCount = 0;
                    siteCount = 0;
                }
            }
            // This return keeps the region loop below from also running.
            return;
        }
        sortMode = 0;
        for (final Region2 region : regions) {
            // Skip empty regions, but always show the "all" entry
            if (region.getId() != 1002 && region.getSites().size() == 0) {
                continue;
            }
            if (rowCount == 0) {
                siteLayout = new LinearLayout(this);
                siteLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                siteLayout.setWeightSum(tilesPerRow);
                sitesLayout.addView(siteLayout);
                rowCount = 1;
            }
            siteCount++;
            final SiteButton button = new SiteButton(this);
            button.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
            button.setValue(region);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openRegion(region.getId());
                }
            });
            button.setSiteButtonEventListener(this);
            siteLayout.addView(button);
            if (region.getId() == visibleRegion || (region.getId() == 1002 && visibleRegion == 1002)) {
                button.setVisible(true);
            }
            siteButtons.add(button);
            if (siteCount >= tilesPerRow) {
                rowCount = 0;
                siteCount = 0;
            }
        }
    }

    /**
     * Both menu items are null until onCreateOptionsMenu has run, so each is checked before use.
     * At most one of the two ends up checked.
     */
    private void updateSortMenu() {
        if (regionSortItem != null) {
            regionSortItem.setChecked(sortType == Adventure.SortType.Region);
        }
        if (typeSortItem != null) {
            typeSortItem.setChecked(sortType == Adventure.SortType.Type);
        }
    }

    /**
     * Saves the new sort to preferences, then rebuilds the tiles only if loading has finished.
     * Otherwise applyData rebuilds later and picks up the new sortType at that point. It always
     * returns true, so the menu item counts as handled.
     */
    public boolean setSortType(Adventure.SortType sortType) {
        this.sortType = sortType;
        Preferences.getInstance().setSitesSortType(sortType);
        if (regions != null && groups != null) {
            buildSiteButtons();
        }
        updateSortMenu();
        return true;
    }

    /**
     * When preferences deny network use, it does nothing but still reports the item as handled.
     */
    private boolean downloadAdventures() {
        Preferences prefs = Preferences.getInstance();
        if (!prefs.canUseNetwork()) {
            return true;
        }
        // Deletes any existing file at the target path; if there is none, it creates the parent
        // directory when that is missing.
        File file = StorageDirs.getDirectory("adventures");
        if (file.exists()) {
            file.delete();
        } else if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        // Describes an adventure download to the path above, labelled with the downloading message
        // and tagged with the default locale's language code.
        DownloadType downloadType = new DownloadType(DownloadType.Type.Adventure,
                                                     super.getString(R.string.label_downloading_adventures),
                                                     file.getAbsolutePath(),
                                                     0,
                                                     LocaleDefaults.getDefaultLocale().getLanguage());
        // The orientation stays locked while the dialog is up. installDownload and
        // disablePermanentMenuKey unlock it.
        Shared.lockOrientation(this);
        DownloadDialog dlg = new DownloadDialog();
        dlg.setDownloadType(downloadType);
        dlg.show(super.getSupportFragmentManager(), "DownloadAdventures");
        return true;
    }

    /**
     * Marking a tile unmarks every tile first and then marks it. The all-sites id 1002 is stored
     * as both region and type; any other tile's id is stored as the region when the button is
     * checked and as the type when it is not. For example, a checked tile with local id 5 stores
     * region 5 and type 0. Unmarking resets both to 0. Both values are saved and the map header is
     * refreshed.
     */
    @Override
    public void onSiteClick(SiteButton button, boolean visible) {
        if (!visible) {
            button.setVisible(false);
            visibleType = visibleRegion = 0;
        } else {
            for (SiteButton siteButton : siteButtons) {
                siteButton.setVisible(false);
            }
            button.setVisible(visible);
            if (button.getLocalId() == 1002) {
                visibleRegion = visibleType = 1002;
            } else {
                if (button.isChecked()) {
                    visibleRegion = button.getLocalId();
                    visibleType = 0;
                } else {
                    visibleRegion = 0;
                    visibleType = button.getLocalId();
                }
            }
        }
        Preferences prefs = Preferences.getInstance();
        prefs.putLong("prefs_site_visible_region", visibleRegion);
        prefs.putLong("prefs_site_visible_type", visibleType);
        ActivityMap.refreshHeader();
    }

    /**
     * Installs the finished download with the update flag false.
     */
    @Override
    public void onDownloadComplete(DownloadType downloadType) {
        installDownload(downloadType, false);
    }

    @Override
    public void onDownloadError(String result) {
        showMessage(result);
    }

    /**
     * Unlocks the orientation first, so it is released even when the file is missing and the
     * method returns early. Otherwise it imports the file and toggles the map service on with an
     * intent built from type.pending.
     */
    public void installDownload(DownloadType type, boolean update) {
        Shared.unlockOrientation(this);
        File file = new File(type.sortKey);
        if (!file.exists()) {
            return;
        }
        DataImporter.importFile(file);
        AppBase.toggleService(AppBase.getInstance().createMapIntent(type.pending), true);
    }

    @Override
    protected boolean interceptBackPressed() {
        return false;
    }

    @Override
    public void disablePermanentMenuKey() {
        Shared.unlockOrientation(this);
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    /**
     * Runs as the ActionQueue action pushed in onCreate. It clears the static instance, so
     * refreshSites stops reaching this screen, and then finishes.
     */
    @Override
    public void execute() {
        instance = null;
        super.finish();
    }

    /**
     * siteButtons is created and instance is set before the loader starts, and sortType is read
     * from preferences before the first tile build.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        siteButtons = new ArrayList<>();
        instance = this;
        sortType = Preferences.getInstance().getSitesSortType();
        setContentView(R.layout.activity_sites);
        super.setTitle(R.string.app_name);
        setHomeButtonEnabled(true);
        sitesLayout = (LinearLayout) findViewById(R.id.frameSites);
        waitFrame = (FrameLayout) findViewById(R.id.frameWait);
        new SitesLoader(this).execute();
        ActionQueue.push(this);
    }

    /**
     * Keeps both sort items so that updateSortMenu can tick the one matching the current sortType.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = super.getMenuInflater();
        inflater.inflate(R.menu.sites, menu);
        regionSortItem = menu.findItem(R.id.action_sort_region);
        typeSortItem = menu.findItem(R.id.action_sort_type);
        updateSortMenu();
        return true;
    }

    /**
     * Each handled item returns its helper's result; anything else goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            return finishActivity();
        } else if (itemId == R.id.action_sort_type) {
            return setSortType(Adventure.SortType.Type);
        } else if (itemId == R.id.action_sort_region) {
            return setSortType(Adventure.SortType.Region);
        } else if (itemId == R.id.actions_adventures_download) {
            return downloadAdventures();
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
