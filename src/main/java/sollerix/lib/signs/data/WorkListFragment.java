/*
 * Shows one page's constructions or repairs, chosen with setRepairs. That call must come before
 * the page loads, because reload passes the flag to the task and getTitle picks the title from it.
 * reload shows the loading indicator and queries WorkItemList in the background. showAdapter then
 * installs the adapter, restores the saved index, reports the refresh and hides the indicator. A
 * tap records the position, reports the work's id through notifySelected and saves the position
 * under this class's preference key. Bulk checking, visibility and deletion do nothing here.
 */
package sollerix.lib.signs.data;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.maps.data.list.BasePageFragment;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.work.WorkItem;
import sollerix.lib.signs.work.WorkItemList;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;

/**
 * Список построек или ремонтов
 */
public class WorkListFragment extends BasePageFragment {
    private String prefKey;
    /**
     * Position of the last tapped row. It is set before onWorkSelected runs, so the saved index
     * matches the reported work.
     */
    private int selection;
    private WorkAdapter adapter;

    /**
     * False lists constructions and true lists repairs. SignsPagerAdapter sets it once, before the
     * pages are shown.
     */
    private boolean repairs;

    public WorkListFragment() {
        prefKey = AppBase.getInstance().recordClassName(this);
    }

    private class LoadWorkTask extends AsyncTask<Long, Integer, WorkAdapter> {
        private Activity activity;
        private WorkListFragment owner;
        /**
         * The task keeps its own copy of the flag, so a setRepairs call made during a load does
         * not change that load.
         */
        private boolean repairs;

        public LoadWorkTask(Activity pActivity, WorkListFragment pOwner, boolean pRepairs) {
            activity = pActivity;
            owner = pOwner;
            repairs = pRepairs;
        }

        protected WorkAdapter loadWork(Long... params) {
            // The repairs flag picks which kind of work the query returns for this page id.
            WorkItemList workList = WorkItemList.queryByProject(params[0], false, repairs);
            return new WorkAdapter(activity, workList);
        }

        protected void deliverAdapter(WorkAdapter adapter) {
            owner.showAdapter(adapter);
        }

        @Override protected WorkAdapter doInBackground(Long... params) {
            return loadWork(params); }

        @Override protected void onPostExecute(WorkAdapter result) {
            deliverAdapter(result);
        }

    }

    /**
     * The id reported is the work's own id. It is not negated as it is in SignsData.
     */
    private void onWorkSelected(WorkItem sign) {
        super.notifySelected(sign.getId());
        Preferences.getInstance().setListItemIndex(prefKey, selection);
    }

    /**
     * The field is assigned before the list gets the adapter, because the item-click listener from
     * initView reads the field.
     */
    private void showAdapter(final WorkAdapter pAdapter) {
        adapter = pAdapter;
        // Rows handle their own clicks inside WorkAdapter, so taps can come here as well as
        // through the list's item-click listener. Both paths set the selection and then report the
        // work.
        adapter.setListener(new WorkAdapter.OnWorkClickListener() {
            @Override
            public void onWorkClick(int position) {
                selection = position;
                onWorkSelected((WorkItem)pAdapter.getItem(position)); }
        });
        super.getListView().setAdapter(pAdapter);
        super.getListView().setSelection(Preferences.getInstance().getListItemIndex(prefKey));
        super.notifyRefresh();
        super.showLoading(false);
    }

    @Override public boolean hasItems() { return false; }
    @Override public void setAllChecked(boolean pChecked) { }
    @Override public boolean isAllChecked(boolean pChecked) {
        return false;
    }
    @Override public void checkAll() { }
    @Override public void setAllVisible(boolean pVisible) { }
    @Override public boolean isAllVisible(boolean pVisible) {
        return false;
    }
    @Override public void showAll() { }
    @Override public boolean hasChecked() {
        return false;
    }
    @Override public boolean canDelete() {
        return false;
    }
    @Override public int getDeleteMessage() {
        return 0;
    }
    @Override public void deleteChecked() { }

    @Override protected void initView() {
        super.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                selection = position;
                onWorkSelected((WorkItem)adapter.getItem(position)); }});
        reload();
    }

    @Override public void reload() {
        super.showLoading(true);
        // pageId must already be set through setPageId. The flag passed here is the one in force
        // when reload is called.
        new LoadWorkTask(getActivity(), this, repairs).execute(pageId);
    }

    @Override public String getTitle() {
        // The title is chosen on every call, so it follows the current repairs flag.
        return super.getHostContext().getString(
                repairs ? R.string.label_repairs : R.string.label_constructions_u);
    }

    public void setRepairs(boolean pRepairs) {
        repairs = pRepairs;
    }
}
