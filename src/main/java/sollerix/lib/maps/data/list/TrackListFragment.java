/*
 * Shows stored tracks either as a flat list or, when the app configuration supports signs, as an
 * expandable list of Work groups with their tracks. It applies check, visibility, save and delete
 * actions both to the loaded objects and to the tracks tables. grouped is assigned only in
 * getLayoutId, and initView, reload and the mode-dependent methods branch on it. In grouped mode a
 * TrackGroupLoader binds groupAdapter; otherwise a TrackLoader for pageId binds trackAdapter. Both
 * loaders read in the background and bind on the main thread, so each adapter field stays null
 * until its load completes.
 */
package sollerix.lib.maps.data.list;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.activities.TrackEditDialog;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.Work;
import sollerix.lib.signs.WorkList;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackList;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;

public class TrackListFragment extends BasePageFragment
    implements TrackEditDialog.TrackEditListener, TrackListAdapter.TrackListener
{
    /**
     * Set by showTrackDialog; grouped child clicks pass 0, so in grouped mode the stored list
     * position is 0 after any dialog.
     */
    private int savedPosition;
    private String listPrefKey;
    /**
     * Assigned only in getLayoutId from Shared.AppConfig.isSupportsSigns; false until that has
     * run.
     */
    private boolean grouped;
    /**
     * Bound by bindTrackAdapter after a flat load; null otherwise.
     */
    private TrackListAdapter trackAdapter;
    /**
     * Bound by bindGroupAdapter after a grouped load; null otherwise.
     */
    private TrackGroupAdapter groupAdapter;

    public TrackListFragment()
    {
        super();

        listPrefKey = AppBase.getInstance().recordClassName(this);
    }

    /**
     * Loads the tracks of one group id: execute needs at least one Long, because loadTracks reads
     * ids[0].
     */
    private class TrackLoader extends AsyncTask<Long, Void, TrackListAdapter>
    {
        private Activity activity;
        private TrackListFragment owner;

        public TrackLoader(Activity activity, TrackListFragment owner)
        {
            this.activity = activity;
            this.owner = owner;
        }

        @Override
        protected TrackListAdapter doInBackground(Long... ids)
        {
            return loadTracks(ids);
        }

        @Override
        protected void onPostExecute(TrackListAdapter trackAdapter)
        {
            onTracksLoaded(trackAdapter);
        }

        protected TrackListAdapter loadTracks(Long... ids)
        {
            // Unboxing fails with NullPointerException if ids[0] is null; reload passes pageId.
            long groupId = ids[0];

            TrackList trackList = new TrackList(groupId);

            // The flag is true only for a positive group id: 7 gives true, while 0 or -1 give
            // false.
            return new TrackListAdapter(activity, trackList, (groupId > 0));
        }

        protected void onTracksLoaded(TrackListAdapter trackAdapter)
        {
            owner.bindTrackAdapter(trackAdapter);
        }
    }

    /**
     * Its ids argument is not read. It loads every Work, and on the worker thread each group's
     * tracks through one primary database handle that is closed after the loop.
     */
    private class TrackGroupLoader extends AsyncTask<Long, Void, TrackGroupAdapter>
    {
        private Activity activity;
        private TrackListFragment owner;

        public TrackGroupLoader(Activity activity, TrackListFragment owner)
        {
            this.activity = activity;
            this.owner = owner;
        }

        @Override
        protected TrackGroupAdapter doInBackground(Long... ids)
        {
            return loadGroups(ids);
        }

        @Override
        protected void onPostExecute(TrackGroupAdapter groupAdapter)
        {
            onGroupsLoaded(groupAdapter);
        }

        protected TrackGroupAdapter loadGroups(Long... ids)
        {
            WorkList groupList = WorkList.loadAll();

            RetryingDatabase db = DatabaseManager.getAppPrimary();
            for (Work group : groupList)
            {
                group.loadTracks(db, true, false);
            }
            db.close();

            return new TrackGroupAdapter(activity, groupList);
        }

        protected void onGroupsLoaded(TrackGroupAdapter groupAdapter)
        {
            owner.bindGroupAdapter(groupAdapter);
        }
    }

    /**
     * Main-thread end of a grouped load; the cast needs the list view from the grouped layout to
     * be an ExpandableListView, or it throws ClassCastException.
     */
    private void bindGroupAdapter(TrackGroupAdapter groupAdapter)
    {
        this.groupAdapter = groupAdapter;

        this.groupAdapter.setListener(this);

        ((ExpandableListView)super.getListView()).setAdapter(groupAdapter);
        // Restores the index last stored under listPrefKey by onTrackSelected.
        super.getListView().setSelection(Preferences.getInstance().getListItemIndex(listPrefKey));

        super.notifyRefresh();

        super.showLoading(false);
    }

    /**
     * Main-thread end of a flat load; registers this fragment so adapter callbacks such as
     * onCheckToggled reach it.
     */
    private void bindTrackAdapter(TrackListAdapter trackAdapter)
    {
        this.trackAdapter = trackAdapter;

        this.trackAdapter.setListener(this);

        super.getListView().setAdapter(trackAdapter);
        super.getListView().setSelection(Preferences.getInstance().getListItemIndex(listPrefKey));

        super.notifyRefresh();

        super.showLoading(false);
    }

    @Override
    protected void initView()
    {
        // The listener installed depends on grouped when initView runs. A grouped child opens the
        // dialog with position 0, and returning true marks the child click as handled.
        ListView listView = super.getListView();

        if (grouped)
        {
            ((ExpandableListView)listView).setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

                @Override
                public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id)
                {
                    Track track = (Track)groupAdapter.getChild(groupPosition, childPosition);

                    showTrackDialog(track, 0);

                    return true;
                }
            });
        }
        else
        {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // trackAdapter is read at click time, so the most recently bound adapter
                    // supplies the track.
                    Track track = (Track)trackAdapter.getItem(position);

                    showTrackDialog(track, position);
                }
            }
            );
        }

        reload();
    }

    /**
     * The three page callbacks pass their value to the current mode's adapter: position to
     * selectByType here, scroll position to selectByColor, scroll state to selectByCategory.
     * Before an adapter is bound they do nothing.
     */
    @Override
    public void onPageSelected(int position)
    {
        if (grouped)
        {
            if (groupAdapter == null)
                return;

            groupAdapter.selectByType(position);
        }
        else
        {
            if (trackAdapter == null)
                return;

            trackAdapter.selectByType(position);
        }
    }

    @Override
    public void onPageScrolled(int position)
    {
        if (grouped)
        {
            if (groupAdapter == null)
                return;

            groupAdapter.selectByColor(position);
        }
        else
        {
            if (trackAdapter == null)
                return;

            trackAdapter.selectByColor(position);
        }
    }

    @Override
    public void onPageStateChanged(int state)
    {
        if (grouped)
        {
            if (groupAdapter == null)
                return;

            groupAdapter.selectByCategory(state);
        }
        else
        {
            if (trackAdapter == null)
                return;

            trackAdapter.selectByCategory(state);
        }
    }

    @Override
    public void onTrackSelected(Track track)
    {
        // Persists the position from the last showTrackDialog, not this track's own row.
        super.notifySelected(track.getId());

        Preferences.getInstance().setListItemIndex(listPrefKey, savedPosition);
    }

    @Override
    public void onTrackResumed(Track track)
    {
        // unused
    }

    @Override
    public void onTrackInfo(Track track, int index)
    {
        // An info request is handled as a selection rather than opening the edit dialog.
        onTrackSelected(track);
    }

    /**
     * Records the position for onTrackSelected, then shows the edit dialog with this fragment as
     * listener, so its results arrive in the TrackEditListener callbacks.
     */
    public void showTrackDialog(Track track, int position)
    {
        savedPosition = position;

        TrackEditDialog trackDialog = new TrackEditDialog();

        trackDialog.setTrack(track, false);
        trackDialog.setListener(this);

        trackDialog.show(super.getFragmentManager(), "Track");
    }

    @Override
    public void onTrackSaved(Track track, boolean isNew)
    {
        // Saves through a new secondary handle, then redraws the current mode's adapter from the
        // in-memory track without reloading; that adapter must already be bound.
        RetryingDatabase db = DatabaseManager.getAppSecondary();
        track.save(db);
        db.close();

        if (grouped)
            groupAdapter.notifyDataSetChanged();
        else
            trackAdapter.notifyDataSetChanged();

        super.notifyEdit();
    }

    @Override
    public void onTrackCancelled(Track track)
    {
        // nothing extra to do        
    }

    @Override
    public void onTrackDeleted(Track track)
    {
        // Deletes the track row and its trackpoints by id, informs the host, then removes only
        // that track from the current mode's adapter.
        RetryingDatabase db = DatabaseManager.getAppSecondary();
        db.execSql("delete from tracks where _id = " + track.getId());
        db.execSql("delete from trackpoints where track_id = " + track.getId());
        db.close();

        super.notifyEdit();

        if (grouped)
            groupAdapter.removeTrackById(track.getId());
        else
            trackAdapter.removeTrackById(track.getId());
    }

    @Override
    public void onVisibilityToggled(Track track)
    {
        // Flips visibility in memory before writing it, so the stored column gets the new value;
        // no adapter is redrawn here.
        track.toggleVisible();

        RetryingDatabase db = DatabaseManager.getAppSecondary();
        db.execSql("update tracks set visible = " + (track.isVisible() ? 1 : 0) + " where _id = " + track.getId());
        db.close();

        super.notifyEdit();
    }

    @Override
    public void onFavoriteToggled(Track track)
    {
        // Only informs the host; nothing is written here.
        super.notifyEdit();
    }

    /**
     * Sets one value on every loaded track, first all tracks of each Work in groupAdapter, then
     * each track in trackAdapter. A pass is skipped when its adapter is null, and each pass uses
     * its own secondary handle.
     */
    @Override
    public void setAllChecked(boolean checked)
    {
        if (groupAdapter != null)
        {
            RetryingDatabase db = DatabaseManager.getAppSecondary();
            for (Work group : groupAdapter.getWorks())
            {
                for (Track track : group.getTracks())
                {
                    track.setChecked(checked);
                    db.execSql("UPDATE tracks SET checked = " + (checked ? 1 : 0) + " WHERE _id = " + track.getId());
                }
            }
            groupAdapter.notifyDataSetChanged();
            db.close();
        }

        if (trackAdapter == null)
            return;

        RetryingDatabase db = DatabaseManager.getAppSecondary();
        if (db == null)
            return;

        for (Track track : trackAdapter.getTracks())
        {
            track.setChecked(checked);
            db.execSql("UPDATE tracks SET checked = " + (checked ? 1 : 0) + " WHERE _id = " + track.getId());
        }
        db.close();

        trackAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean isAllChecked(boolean checked)
    {
        // True only if an adapter is loaded and every track in the loaded adapters matches. Any
        // mismatch returns false at once.
        if (groupAdapter != null)
        {
            for (Work group : groupAdapter.getWorks())
            {
                for (Track track : group.getTracks())
                {
                    if (track.isChecked() != checked)
                        return false;
                }
            }
        }

        // Reaching here with only groupAdapter loaded means every grouped track matched, so the
        // result is true; with neither adapter loaded it is false.
        if (trackAdapter == null)
            return (groupAdapter != null);

        for (Track track : trackAdapter.getTracks())
        {
            if (track.isChecked() != checked)
                return false;
        }
        return true;
    }

    /**
     * Toggles rather than sets: a checked track becomes unchecked and an unchecked one checked,
     * and each new value is written to its row.
     */
    @Override
    public void checkAll()
    {
        if (groupAdapter != null)
        {
            RetryingDatabase db = DatabaseManager.getAppSecondary();
            for (Work group : groupAdapter.getWorks())
            {
                for (Track track : group.getTracks())
                {
                    track.toggleChecked();
                    db.execSql("UPDATE tracks SET checked = " + (track.isChecked() ? 1 : 0) + " WHERE _id = " + track.getId());
                }
            }
            groupAdapter.notifyDataSetChanged();
            db.close();
        }

        if (trackAdapter == null)
            return;

        RetryingDatabase db = DatabaseManager.getAppSecondary();
        if (db == null)
            return;

        for (Track track : trackAdapter.getTracks())
        {
            track.toggleChecked();
            db.execSql("UPDATE tracks SET checked = " + (track.isChecked() ? 1 : 0) + " WHERE _id = " + track.getId());
        }
        db.close();

        trackAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean hasChecked()
    {
        // True at the first checked track, grouped ones first; false when no loaded track is
        // checked or neither adapter is loaded.
        if (groupAdapter != null)
        {
            for (Work group : groupAdapter.getWorks())
            {
                for (Track track : group.getTracks())
                {
                    if (track.isChecked())
                        return true;
                }
            }
        }

        if (trackAdapter == null)
            return false;

        for (Track track : trackAdapter.getTracks())
        {
            if (track.isChecked())
                return true;
        }

        return false;
    }

    /**
     * Same two-pass pattern as setAllChecked, writing the visible column instead.
     */
    @Override
    public void setAllVisible(boolean visible)
    {
        if (groupAdapter != null)
        {
            RetryingDatabase db = DatabaseManager.getAppSecondary();
            for (Work group : groupAdapter.getWorks())
            {
                for (Track track : group.getTracks())
                {
                    track.setVisible(visible);
                    db.execSql("UPDATE tracks SET visible = " + (visible ? 1 : 0) + " WHERE _id = " + track.getId());
                }
            }
            groupAdapter.notifyDataSetChanged();
            db.close();
        }

        if (trackAdapter == null)
            return;

        RetryingDatabase db = DatabaseManager.getAppSecondary();
        if (db == null)
            return;

        for (Track track : trackAdapter.getTracks())
        {
            track.setVisible(visible);
            db.execSql("UPDATE tracks SET visible = " + (visible ? 1 : 0) + " WHERE _id = " + track.getId());
        }
        db.close();

        trackAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean isAllVisible(boolean visible)
    {
        if (groupAdapter != null)
        {
            for (Work group : groupAdapter.getWorks())
            {
                for (Track track : group.getTracks())
                {
                    if (track.isVisible() != visible)
                        return false;
                }
            }
        }

        // Same rule as isAllChecked: true here only when groupAdapter was loaded and every grouped
        // track matched.
        if (trackAdapter == null)
            return (groupAdapter != null);

        for (Track track : trackAdapter.getTracks())
        {
            if (track.isVisible() != visible)
                return false;
        }

        return true;
    }

    /**
     * Toggles each loaded track's visibility individually, so visible, hidden becomes hidden,
     * visible; each new value is stored in its row.
     */
    @Override
    public void showAll()
    {
        if (groupAdapter != null)
        {
            RetryingDatabase db = DatabaseManager.getAppSecondary();
            for (Work group : groupAdapter.getWorks())
            {
                for (Track track : group.getTracks())
                {
                    track.toggleVisible();
                    db.execSql("UPDATE tracks SET visible = " + (track.isVisible() ? 1 : 0) + " WHERE _id = " + track.getId());
                }
            }
            groupAdapter.notifyDataSetChanged();
            db.close();
        }

        if (trackAdapter == null)
            return;

        RetryingDatabase db = DatabaseManager.getAppSecondary();
        if (db == null)
            return;

        for (Track track : trackAdapter.getTracks())
        {
            track.toggleVisible();
            db.execSql("UPDATE tracks SET visible = " + (track.isVisible() ? 1 : 0) + " WHERE _id = " + track.getId());
        }
        db.close();

        trackAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean canDelete()
    {
        return true;
    }

    @Override
    public int getDeleteMessage()
    {
        return R.string.menu_delete_data_msg_tracks;
    }

    /**
     * Flips and stores one track's checked flag, then calls notifyDelete, where the other toggles
     * in this class call notifyEdit.
     */
    @Override
    public void onCheckToggled(Track track)
    {
        track.toggleChecked();

        RetryingDatabase db = DatabaseManager.getAppSecondary();
        db.execSql("update tracks set checked = " + (track.isChecked() ? 1 : 0) + " where _id = " + track.getId());
        db.close();

        super.notifyDelete();
    }

    /**
     * For each loaded adapter, deletes every checked track and its points, then reloads from the
     * database in the background, resumes the map and informs the host. With both adapters loaded
     * this sequence runs twice.
     */
    @Override
    public void deleteChecked()
    {
        if (groupAdapter != null)
        {

            RetryingDatabase db = DatabaseManager.getAppSecondary();
            for (Work group : groupAdapter.getWorks())
            {
                for (Track track : group.getTracks())
                {
                    if (track.isChecked())
                    {
                        db.execSql("DELETE FROM tracks WHERE _id = " + track.getId());
                        db.execSql("DELETE FROM trackpoints WHERE track_id = " + track.getId());
                    }
                }
            }
            db.close();

            /////////////////////////////
            // reload track list
            /////////////////////////////

            reload();

            ActivityMap.resumeMap();

            super.notifyEdit();
        }

        if (trackAdapter == null)
            return;

        RetryingDatabase db = DatabaseManager.getAppSecondary();
        if (db == null)
            return;

        for (Track track : trackAdapter.getTracks())
        {
            if (track.isChecked())
            {
                db.execSql("DELETE FROM tracks WHERE _id = " + track.getId());
                db.execSql("DELETE FROM trackpoints WHERE track_id = " + track.getId());
            }
        }
        db.close();

        /////////////////////////////
        // reload track list
        /////////////////////////////

        reload();

        ActivityMap.resumeMap();

        super.notifyEdit();
    }

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes"})
    public void reload()
    {
        // The loader is chosen by grouped; pageId is passed in both modes, though only TrackLoader
        // reads it.
        super.showLoading(true);

        if (grouped)
        {
            TrackGroupLoader groupLoader = new TrackGroupLoader(getActivity(), this);
            groupLoader.execute(pageId);
        }
        else
        {
            TrackLoader trackLoader = new TrackLoader(getActivity(), this);
            trackLoader.execute(pageId);
        }
    }

    @Override
    public String getTitle()
    {
        return super.getHostContext().getString(R.string.label_data_tracks);
    }

    @Override
    public boolean hasItems()
    {
        if (grouped)
        {
            if (groupAdapter == null)
                return false;

            // In grouped mode groups are counted, not tracks.
            return (groupAdapter.getGroupCount() > 0);
        }
        else
        {
            if (trackAdapter == null)
                return false;

            return (trackAdapter.getCount() > 0);
        }
    }

    @Override
    public boolean hasOptions()
    {
        return true;
    }

    @Override
    protected int getLayoutId()
    {
        // grouped is set here as a side effect, so the mode follows the same config check that
        // picks the layout; the grouped layout must supply an ExpandableListView for the casts
        // elsewhere.
        grouped = Shared.AppConfig.isSupportsSigns();
        if (grouped)
            return R.layout.activity_pois;
        else
            return super.getLayoutId();
    }
}
