/*
 * Shows one page's certification items as a list. reload shows the loading indicator and starts a
 * background task that builds a WorkPointAdapter for the page id. On the UI thread, applyAdapter
 * installs that adapter, scrolls to the index stored under this class's preference key, reports
 * the refresh and hides the indicator. Checking, visibility and deletion are not supported here,
 * so those overrides do nothing or return false or zero.
 */
package sollerix.lib.signs.data;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.maps.data.list.BasePageFragment;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.work.WorkPointAdapter;

import android.app.Activity;
import android.os.AsyncTask;

/**
 * Страница знаков сертификации
 */
public class CertificationSignsFragment extends BasePageFragment {
    /**
     * Key under which Preferences keeps this list's scroll index. It is taken from recordClassName
     * in the constructor, so it is set before any load.
     */
    private String prefKey;

    private WorkPointAdapter adapter;

    public CertificationSignsFragment() {
        prefKey = AppBase.getInstance().recordClassName(this);
    }

    /**
     * A new task is created on every reload because an AsyncTask runs only once. The adapter is
     * built in doInBackground, off the UI thread, and only onPostExecute touches the list.
     */
    private class LoadCertificationTask extends AsyncTask<Long, Integer, WorkPointAdapter> {
        private Activity activity;
        private CertificationSignsFragment owner;

        public LoadCertificationTask(Activity pActivity, CertificationSignsFragment pOwner) {
            activity = pActivity;
            owner = pOwner;
        }

        protected WorkPointAdapter loadSigns(Long... params) {
            return new WorkPointAdapter(activity, params[0]);
        }

        protected void deliverAdapter(WorkPointAdapter adapter) {
            owner.applyAdapter(adapter);
        }

        @Override protected WorkPointAdapter doInBackground(Long... params) {
            return loadSigns(params); }

        @Override protected void onPostExecute(WorkPointAdapter result) {
            deliverAdapter(result);
        }

    }

    private void applyAdapter(WorkPointAdapter pAdapter) {
        adapter = pAdapter;
        super.getListView().setAdapter(adapter);
        // Restores the index saved under prefKey. This fragment reads that index but never writes
        // it.
        super.getListView().setSelection(Preferences.getInstance().getListItemIndex(prefKey));
        super.notifyRefresh();
        super.showLoading(false);
    }

    @Override public String getTitle() {
        return super.getHostContext().getString(R.string.sign_lqt_certicication);
    }
    @Override public boolean hasItems() {
        return false;
    }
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
        reload();
    }

    @Override public void reload() {
        super.showLoading(true);
        // pageId is inherited and must be set through setPageId before initView calls reload.
        new LoadCertificationTask(getActivity(), this).execute(pageId);
    }
}
