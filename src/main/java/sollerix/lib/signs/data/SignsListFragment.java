/*
 * Shows one page's signs and works as a list. reload shows the loading indicator and runs a
 * background task that builds SignsData and a SignsAdapter. showAdapter then installs the adapter
 * on the UI thread, restores the saved scroll index and reports the refresh. A tap, from either
 * the adapter's row listener or the list's item-click listener, records the position, passes the
 * entry id to notifySelected and stores the position under this class's preference key. Bulk
 * checking, visibility and deletion do nothing here.
 */
package sollerix.lib.signs.data;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.maps.data.list.BasePageFragment;
import sollerix.lib.settings.Preferences;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;

/**
 * Список знаков
 */
public class SignsListFragment extends BasePageFragment {
    private String prefKey;
    /**
     * Position of the last tapped row. It is set before onSignSelected runs, so the saved index
     * matches the reported entry.
     */
    private int selection;
    private SignsAdapter adapter;

    public SignsListFragment() {
        prefKey = AppBase.getInstance().recordClassName(this);
    }

    private class LoadSignsTask extends AsyncTask<Long, Integer, SignsAdapter> {
        private Activity activity;
        private SignsListFragment owner;

        public LoadSignsTask(Activity pActivity, SignsListFragment pOwner) {
            activity = pActivity;
            owner = pOwner;
        }

        protected SignsAdapter loadSigns(Long... params) {
            SignsData data = new SignsData(params[0]);
            return new SignsAdapter(activity, data);
        }

        protected void deliverAdapter(SignsAdapter adapter) {
            owner.showAdapter(adapter);
        }

        @Override protected SignsAdapter doInBackground(Long... params) {
            return loadSigns(params); }

        @Override protected void onPostExecute(SignsAdapter result) {
            deliverAdapter(result);
        }

    }

    /**
     * For a work entry, the id passed on is negative because SignsData negates work ids.
     */
    private void onSignSelected(SignsData.Entry sign) {
        super.notifySelected(sign.getId());
        Preferences.getInstance().setListItemIndex(prefKey, selection);
    }

    /**
     * The field is assigned before the list gets the adapter. This lets the item-click listener
     * from initView, which reads the field, find it.
     */
    private void showAdapter(final SignsAdapter pAdapter) {
        adapter = pAdapter;
        // Row views set their own click listeners inside SignsAdapter, so taps can arrive here as
        // well as through the list's item-click listener. Both paths do the same work: set the
        // selection, then report the entry.
        adapter.setListener(new SignsAdapter.OnSignClickListener() {
            @Override
            public void onSignClick(int position) {
                selection = position;
                onSignSelected((SignsData.Entry)pAdapter.getItem(position)); }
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
                onSignSelected((SignsData.Entry)adapter.getItem(position)); }});
        reload();
    }

    @Override public void reload() {
        super.showLoading(true);
        // pageId must already be set through setPageId. The task builds the data from it in the
        // background.
        new LoadSignsTask(getActivity(), this).execute(pageId);
    }

    @Override public String getTitle() {
        return super.getHostContext().getString(R.string.label_signs_fragment);
    }
}
