/*
 * Fills a work summary page in two asynchronous steps. reload starts a WorkLoader that creates a
 * TrackWorkAdapter in the background and binds it on the main thread. Binding then starts a
 * WorkDetailLoader, which builds TrackWorkStats from the track list for pageId and hands them to
 * the adapter through updateWork. The stats step is started only from bindWorkAdapter, so
 * workAdapter is always assigned before updateWork reads it. No selection, visibility or delete
 * actions are supported.
 */
package sollerix.lib.maps.data.list;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.TrackWorkStats;
import sollerix.lib.signs.data.TrackWorkAdapter;
import sollerix.lib.tracking.TrackList;

import android.app.Activity;
import android.os.AsyncTask;

public class WorkListFragment extends BasePageFragment
{
    private String listPrefKey;

    /**
     * Assigned only in bindWorkAdapter; null until the first load finishes.
     */
    private TrackWorkAdapter workAdapter;

    public WorkListFragment()
    {
        super();

        listPrefKey = AppBase.getInstance().recordClassName(this);
    }

    private class WorkLoader extends AsyncTask<Void, Void, TrackWorkAdapter>
    {
        private Activity activity;
        private WorkListFragment owner;

        public WorkLoader(Activity activity, WorkListFragment owner)
        {
            this.activity = activity;
            this.owner = owner;
        }

        @Override
        protected TrackWorkAdapter doInBackground(Void... workIds)
        {
            return loadWorks(workIds);
        }

        @Override
        protected void onPostExecute(TrackWorkAdapter workAdapter)
        {
            onWorksLoaded(workAdapter);
        }

        /**
         * Runs on the worker thread, so the adapter is constructed off the main thread.
         */
        protected TrackWorkAdapter loadWorks(Void... workIds)
        {
            return new TrackWorkAdapter(activity);
        }

        protected void onWorksLoaded(TrackWorkAdapter workAdapter)
        {
            owner.bindWorkAdapter(workAdapter);
        }
    }

    /**
     * Expects a group id as its first argument: loadWorkDetail unboxes workIds[0], so execute
     * needs at least one non-null Long.
     */
    private class WorkDetailLoader extends AsyncTask<Long, Void, TrackWorkStats>
    {
        private Activity activity;
        private WorkListFragment owner;

        public WorkDetailLoader(Activity activity, WorkListFragment owner)
        {
            this.activity = activity;
            this.owner = owner;
        }

        @Override
        protected TrackWorkStats doInBackground(Long... workIds)
        {
            return loadWorkDetail(workIds);
        }

        @Override
        protected void onPostExecute(TrackWorkStats workStats)
        {
            onWorkDetailLoaded(workStats);
        }

        protected TrackWorkStats loadWorkDetail(Long... workIds)
        {
            long groupId = workIds[0];

            TrackList trackList = new TrackList(groupId);

            // The stats are built on the worker thread from the track list for that group.
            return new TrackWorkStats(trackList);
        }

        protected void onWorkDetailLoaded(TrackWorkStats workStats)
        {
            owner.updateWork(workStats);
        }
    }

    /**
     * Attaches the adapter, restores the saved position and hides the loading indicator before
     * starting the stats load, so the list is usable before the statistics arrive.
     */
    private void bindWorkAdapter(TrackWorkAdapter workAdapter)
    {
        this.workAdapter = workAdapter;

        super.getListView().setAdapter(workAdapter);
        super.getListView().setSelection(Preferences.getInstance().getListItemIndex(listPrefKey));

        super.notifyRefresh();

        super.showLoading(false);

        // Started only after workAdapter is set, so updateWork always has an adapter to fill.
        WorkDetailLoader groupLoader = new WorkDetailLoader(getActivity(), this);
        groupLoader.execute(pageId);
    }

    /**
     * Called on the main thread from onPostExecute; the stats replace whatever the adapter held.
     */
    private void updateWork(TrackWorkStats workData)
    {
        workAdapter.setStats(workData);
    }

    @Override
    protected void initView()
    {
        // No click listener is installed; this page only displays data.
        reload();
    }

    @Override
    public void setAllChecked(boolean checked)
    {
        // unused
    }

    @Override
    public boolean isAllChecked(boolean checked)
    {
        // unused

        return false;
    }

    @Override
    public void checkAll()
    {
        // unused
    }

    @Override
    public void setAllVisible(boolean visible)
    {
        // unused
    }

    @Override
    public boolean hasChecked()
    {
        // unused

        return false;
    }

    @Override
    public boolean isAllVisible(boolean visible)
    {
        // unused

        return false;
    }

    @Override
    public void showAll()
    {
        // unused
    }

    @Override
    public boolean canDelete()
    {
        return false;
    }

    @Override
    public int getDeleteMessage()
    {
        return 0;
    }

    @Override
    public void deleteChecked()
    {
        // unused
    }

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes"})
    public void reload()
    {
        // Each reload also refreshes the statistics, because binding the new adapter starts a new
        // WorkDetailLoader.
        super.showLoading(true);

        WorkLoader workLoader = new WorkLoader(getActivity(), this);
        workLoader.execute();
    }

    @Override
    public String getTitle()
    {
        return super.getHostContext().getString(R.string.label_data_works);
    }

    @Override
    public boolean hasItems()
    {
        // False before the first load binds an adapter.
        if (workAdapter == null)
            return false;

        return (workAdapter.getCount() > 0);
    }
}
