/*
 * Shows the waypoints of a page, either as a flat list or grouped by Work in an expandable list.
 * The mode comes from Shared.AppConfig.isSupportsSigns() inside getLayoutId(), which the base
 * onCreateView calls before initView(). reload() shows the wait frame and starts an AsyncTask that
 * builds the adapter off the UI thread; onPostExecute installs it through showAdapter or
 * showGroupAdapter. The bulk check, visibility and delete methods change each point in memory and
 * write it to the wpoints table through DatabaseManager.getAppSecondary(), then refresh the list.
 * Dialog and adapter callbacks report to the page listener.
 */
package sollerix.lib.maps.data.list;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.activities.PointDialogFragment;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.Work;
import sollerix.lib.signs.WorkList;
import sollerix.lib.tracking.WayPoint;
import sollerix.lib.tracking.WayPointList;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;

import java.util.List;

public class WaypointsFragment extends BasePageFragment implements PointDialogFragment.PointListener, PointAdapter.PointActionListener {

    /**
     * Set only by LoadPointsTask; stays null in grouped mode and until the first flat load
     * finishes.
     */
    private PointAdapter pointAdapter;
    /**
     * Set only by LoadGroupsTask; stays null in flat mode.
     */
    private GroupedPointAdapter groupAdapter;
    /**
     * Preferences key under which saveSelection stores the list position that the show methods
     * read back.
     */
    private String prefKey = AppBase.getInstance().recordClassName(this);
    /**
     * Written in getLayoutId(), so initView() and reload() both see the value that picked the
     * layout.
     */
    private boolean useExpandable;


    /**
     * Runs on the UI thread from onPostExecute. It registers this fragment as the adapter's action
     * listener, so taps come back to the on... callbacks, and it scrolls to the stored position
     * before hiding the wait frame.
     */
    private void showAdapter(PointAdapter adapter) {
        this.pointAdapter = adapter;
        pointAdapter.setListener(this);
        super.getListView().setAdapter(adapter);
        super.getListView().setSelection(Preferences.getInstance().getListItemIndex(prefKey));
        super.notifyRefresh();
        super.showLoading(false);
    }

    private void showGroupAdapter(GroupedPointAdapter adapter) {
        this.groupAdapter = adapter;
        groupAdapter.setListener(this);
        ((ExpandableListView) super.getListView()).setAdapter(adapter);
        super.getListView().setSelection(Preferences.getInstance().getListItemIndex(prefKey));
        super.notifyRefresh();
        super.showLoading(false);
    }

    @Override
    protected void initView() {
        ListView listView = super.getListView();
        // Grouped mode reacts to child clicks; flat mode reacts to item clicks. Both open the
        // point dialog.
        if (useExpandable) {
            ((ExpandableListView) listView).setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    WayPoint wp = (WayPoint) groupAdapter.getChild(groupPosition, childPosition);
                    onPointSelected(wp);
                    // Returning true marks the click as handled.
                    return true;
                }
            });
        } else {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    WayPoint wp = (WayPoint) pointAdapter.getItem(position);
                    onPointSelected(wp);
                }
            });
        }
        // Data is loaded anew every time the view is built.
        reload();
    }

    @Override
    protected int getLayoutId() {
        useExpandable = Shared.AppConfig.isSupportsSigns();
        if (useExpandable) {
            return R.layout.activity_pois;
        }
        return super.getLayoutId();
    }

    @Override
    public boolean canDelete() {
        return true;
    }

    @Override
    public boolean isAllChecked(boolean checked) {
        // Both adapters are checked in turn. A true result needs an adapter to be set and every
        // point in both to equal checked. An empty flat list with no mismatch gives true.
        if (groupAdapter != null) {
            List<Work> groups = groupAdapter.getGroups();
            for (Work work : groups) {
                List<WayPoint> points = work.getWpoints();
                for (WayPoint wayPoint : points) {
                    if (wayPoint.isChecked() != checked) {
                        return false;
                    }
                }
            }
        }
        // Without a flat adapter, the result is true only in grouped mode, and only after the
        // group loop found no mismatch.
        if (pointAdapter == null) {
            return groupAdapter != null;
        }
        List<WayPoint> points = pointAdapter.getPoints();
        for (WayPoint wp : points) {
            if (wp.isChecked() != checked) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void setAllChecked(boolean checked) {
        if (groupAdapter != null) {
            // One connection serves every update in the pass and is closed after the loop.
            RetryingDatabase db = DatabaseManager.getAppSecondary();
            List<Work> groups = groupAdapter.getGroups();
            for (Work work : groups) {
                List<WayPoint> points = work.getWpoints();
                for (WayPoint wayPoint : points) {
                    wayPoint.setChecked(checked);
                    // The flag is stored as 1 or 0 for the point's row.
                    String sql = "UPDATE wpoints SET checked = " + (checked ? 1 : 0) + " WHERE _id = " + wayPoint.getId();
                    db.execSql(sql);
                }
            }
            groupAdapter.notifyDataSetChanged();
            db.close();
        }
        // The flat branch runs separately from the grouped one. When no connection is available it
        // returns before any point changes.
        if (pointAdapter == null) {
            return;
        }
        RetryingDatabase db = DatabaseManager.getAppSecondary();
        if (db == null) {
            return;
        }
        List<WayPoint> points = pointAdapter.getPoints();
        for (WayPoint wp : points) {
            wp.setChecked(checked);
            String sql = "UPDATE wpoints SET checked = " + (checked ? 1 : 0) + " WHERE _id = " + wp.getId();
            db.execSql(sql);
        }
        db.close();
        pointAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean hasChecked() {
        // Grouped points are searched first, then flat ones. The first checked point gives true;
        // no adapter gives false.
        if (groupAdapter != null) {
            List<Work> groups = groupAdapter.getGroups();
            for (Work work : groups) {
                List<WayPoint> points = work.getWpoints();
                for (WayPoint wayPoint : points) {
                    if (wayPoint.isChecked()) {
                        return true;
                    }
                }
            }
        }
        if (pointAdapter == null) {
            return false;
        }
        List<WayPoint> points = pointAdapter.getPoints();
        for (WayPoint wp : points) {
            if (wp.isChecked()) {
                return true;
            }
        }
        return false;
    }

    // Toggles the checked state of every point.
    @Override
    public void checkAll() {
        // Each point flips on its own, so a mixed selection is inverted: with 2 of 5 checked, 3 of
        // 5 are checked afterwards.
        if (groupAdapter != null) {
            RetryingDatabase db = DatabaseManager.getAppSecondary();
            List<Work> groups = groupAdapter.getGroups();
            for (Work work : groups) {
                List<WayPoint> points = work.getWpoints();
                for (WayPoint wayPoint : points) {
                    wayPoint.toggleChecked();
                    // The value is read after the toggle, so the row gets the new state.
                    String sql = "UPDATE wpoints SET checked = " + (wayPoint.isChecked() ? 1 : 0) + " WHERE _id = " + wayPoint.getId();
                    db.execSql(sql);
                }
            }
            groupAdapter.notifyDataSetChanged();
            db.close();
        }
        if (pointAdapter == null) {
            return;
        }
        RetryingDatabase db = DatabaseManager.getAppSecondary();
        if (db == null) {
            return;
        }
        List<WayPoint> points = pointAdapter.getPoints();
        for (WayPoint wp : points) {
            wp.toggleChecked();
            String sql = "UPDATE wpoints SET checked = " + (wp.isChecked() ? 1 : 0) + " WHERE _id = " + wp.getId();
            db.execSql(sql);
        }
        db.close();
        pointAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean isAllVisible(boolean visible) {
        // Same rules as isAllChecked, applied to the visible flag.
        if (groupAdapter != null) {
            List<Work> groups = groupAdapter.getGroups();
            for (Work work : groups) {
                List<WayPoint> points = work.getWpoints();
                for (WayPoint wayPoint : points) {
                    if (wayPoint.isVisible() != visible) {
                        return false;
                    }
                }
            }
        }
        if (pointAdapter == null) {
            return groupAdapter != null;
        }
        List<WayPoint> points = pointAdapter.getPoints();
        for (WayPoint wp : points) {
            if (wp.isVisible() != visible) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void setAllVisible(boolean visible) {
        // Mirrors setAllChecked, writing the visible column instead of checked.
        if (groupAdapter != null) {
            RetryingDatabase db = DatabaseManager.getAppSecondary();
            List<Work> groups = groupAdapter.getGroups();
            for (Work work : groups) {
                List<WayPoint> points = work.getWpoints();
                for (WayPoint wayPoint : points) {
                    wayPoint.setVisible(visible);
                    String sql = "UPDATE wpoints SET visible = " + (visible ? 1 : 0) + " WHERE _id = " + wayPoint.getId();
                    db.execSql(sql);
                }
            }
            groupAdapter.notifyDataSetChanged();
            db.close();
        }
        if (pointAdapter == null) {
            return;
        }
        RetryingDatabase db = DatabaseManager.getAppSecondary();
        if (db == null) {
            return;
        }
        List<WayPoint> points = pointAdapter.getPoints();
        for (WayPoint wp : points) {
            wp.setVisible(visible);
            String sql = "UPDATE wpoints SET visible = " + (visible ? 1 : 0) + " WHERE _id = " + wp.getId();
            db.execSql(sql);
        }
        db.close();
        pointAdapter.notifyDataSetChanged();
    }

    // Toggles the visibility of every point.
    @Override
    public void showAll() {
        // Flips each point's visibility one by one, as checkAll does for the checked flag.
        if (groupAdapter != null) {
            RetryingDatabase db = DatabaseManager.getAppSecondary();
            List<Work> groups = groupAdapter.getGroups();
            for (Work work : groups) {
                List<WayPoint> points = work.getWpoints();
                for (WayPoint wayPoint : points) {
                    wayPoint.toggleVisible();
                    String sql = "UPDATE wpoints SET visible = " + (wayPoint.isVisible() ? 1 : 0) + " WHERE _id = " + wayPoint.getId();
                    db.execSql(sql);
                }
            }
            groupAdapter.notifyDataSetChanged();
            db.close();
        }
        if (pointAdapter == null) {
            return;
        }
        RetryingDatabase db = DatabaseManager.getAppSecondary();
        if (db == null) {
            return;
        }
        List<WayPoint> points = pointAdapter.getPoints();
        for (WayPoint wp : points) {
            wp.toggleVisible();
            String sql = "UPDATE wpoints SET visible = " + (wp.isVisible() ? 1 : 0) + " WHERE _id = " + wp.getId();
            db.execSql(sql);
        }
        db.close();
        pointAdapter.notifyDataSetChanged();
    }

    @Override
    public int getDeleteMessage() {
        return R.string.menu_delete_data_msg_pois;
    }

    @Override
    public void deleteChecked() {
        // Only checked points lose their rows. The list is then rebuilt from the database by
        // reload() instead of being trimmed in memory, and the map and the listener are told.
        if (groupAdapter != null) {
            RetryingDatabase db = DatabaseManager.getAppSecondary();
            List<Work> groups = groupAdapter.getGroups();
            for (Work work : groups) {
                List<WayPoint> points = work.getWpoints();
                for (WayPoint wayPoint : points) {
                    if (wayPoint.isChecked()) {
                        String sql = "DELETE FROM wpoints WHERE _id = " + wayPoint.getId();
                        db.execSql(sql);
                    }
                }
            }
            db.close();
            reload();
            ActivityMap.refreshIfCreated();
            super.notifyEdit();
        }
        if (pointAdapter == null) {
            return;
        }
        RetryingDatabase db = DatabaseManager.getAppSecondary();
        if (db == null) {
            return;
        }
        List<WayPoint> points = pointAdapter.getPoints();
        for (WayPoint wp : points) {
            if (wp.isChecked()) {
                String sql = "DELETE FROM wpoints WHERE _id = " + wp.getId();
                db.execSql(sql);
            }
        }
        db.close();
        reload();
        ActivityMap.refreshIfCreated();
        super.notifyEdit();
    }

    @Override
    public void reload() {
        // The list is hidden before the task starts, so stale rows are not shown while it loads.
        super.showLoading(true);
        if (useExpandable) {
            // pageId is the only parameter. LoadPointsTask uses it as the trip id; LoadGroupsTask
            // casts it and does not use it.
            new LoadGroupsTask(getActivity(), this).execute(new Long[]{pageId});
        } else {
            new LoadPointsTask(getActivity(), this).execute(new Long[]{pageId});
        }
    }

    @Override
    public boolean hasItems() {
        // Counts only the flat adapter; in grouped mode, where that adapter stays null, the result
        // is false.
        if (pointAdapter == null) return false;
        return pointAdapter.getCount() > 0;
    }

    @Override
    public void onInfoRequested(WayPoint wp, int position) {
        saveSelection(wp, position);
    }

    @Override
    public void onVisibilityToggled(WayPoint wp) {
        // The new state is persisted right after the toggle. Visibility changes go out as an edit,
        // while check changes below go out as a delete notice.
        wp.toggleVisible();
        RetryingDatabase db = DatabaseManager.getAppSecondary();
        db.execSql("update wpoints set visible = " + (wp.isVisible() ? 1 : 0) + " where _id = " + wp.getId());
        db.close();
        super.notifyEdit();
    }

    @Override
    public void onCheckToggled(WayPoint wp) {
        wp.toggleChecked();
        RetryingDatabase db = DatabaseManager.getAppSecondary();
        db.execSql("update wpoints set checked = " + (wp.isChecked() ? 1 : 0) + " where _id = " + wp.getId());
        db.close();
        super.notifyDelete();
    }

    @Override
    public void onPointSelected(WayPoint point) {
        // Opens the point dialog with a false flag and this fragment as its listener; the dialog's
        // save, delete and cancel results come back to the onPoint... methods.
        PointDialogFragment dialog = new PointDialogFragment();
        dialog.configure(point, false);
        dialog.setListener((PointDialogFragment.PointListener) this);
        dialog.show(super.getFragmentManager(), "Point");
    }

    /**
     * Reports the point's id and stores the position that the next showAdapter or showGroupAdapter
     * scrolls back to.
     */
    public void saveSelection(WayPoint point, int position) {
        super.notifySelected(point.getId());
        Preferences.getInstance().setListItemIndex(prefKey, position);
    }

    @Override
    public void onPointSaved(WayPoint wp, boolean removeAll) {
        // With no connection, nothing is saved and no one is notified. Otherwise the point is
        // written and the adapter for the current mode is refreshed.
        RetryingDatabase db = DatabaseManager.getAppSecondary();
        if (db == null) {
            return;
        }
        wp.save(db);
        db.close();
        if (useExpandable) {
            groupAdapter.notifyDataSetChanged();
        } else {
            pointAdapter.notifyDataSetChanged();
        }
        super.notifyEdit();
    }

    @Override
    public void onPointDeleted(WayPoint wp) {
        // Only the listener and the adapter are updated here; the database is not touched.
        super.notifyEdit();
        if (useExpandable) {
            groupAdapter.removePointById(wp.getId());
        } else {
            pointAdapter.removePointById(wp.getId());
        }
    }

    @Override
    public void onPointCancelled(WayPoint wp) {
    }

    @Override
    public String getTitle() {
        // Reads the context given through setContext, so it depends on the pager having set it
        // first.
        return super.getHostContext().getString(R.string.label_data_points);
    }

    /**
     * A raw AsyncTask. execute(new Long[]{pageId}) passes that Long[] as the varargs array itself,
     * so the cast in doInBackground succeeds.
     */
    private class LoadPointsTask extends AsyncTask {
        private Activity activity;
        private WaypointsFragment owner;

        public LoadPointsTask(Activity activity, WaypointsFragment host) {
            this.activity = activity;
            owner = host;
        }

        protected PointAdapter loadPoints(Long... values) {
            // A missing value gives trip id 0, and then the adapter's third argument is false.
            long tripId = values.length > 0 ? values[0] : 0;
            WayPointList points = new WayPointList(tripId);
            return new PointAdapter(activity, points, tripId > 0);
        }

        protected void deliverPoints(PointAdapter adapter) {
            owner.showAdapter(adapter);
        }

        @Override
        protected Object doInBackground(Object[] values) {
            return loadPoints((Long[]) values);
        }

        @Override
        protected void onPostExecute(Object value) {
            // Runs on the UI thread and hands the finished adapter to the fragment.
            deliverPoints((PointAdapter) value);
        }
    }

    private class LoadGroupsTask extends AsyncTask {
        private Activity activity;
        private WaypointsFragment owner;

        public LoadGroupsTask(Activity activity, WaypointsFragment host) {
            this.activity = activity;
            owner = host;
        }

        protected GroupedPointAdapter loadGroups(Long... values) {
            // Every Work is loaded, and each one loads its points through one primary connection
            // that is closed after the loop.
            WorkList works = WorkList.loadAll();
            RetryingDatabase db = DatabaseManager.getAppPrimary();
            for (Work work : works) {
                work.loadTracks(db, false, true);
            }
            db.close();
            return new GroupedPointAdapter(activity, works);
        }

        protected void deliverGroups(GroupedPointAdapter adapter) {
            owner.showGroupAdapter(adapter);
        }

        @Override
        protected Object doInBackground(Object[] values) {
            return loadGroups((Long[]) values);
        }

        @Override
        protected void onPostExecute(Object value) {
            // Runs on the UI thread and hands the grouped adapter to the fragment.
            deliverGroups((GroupedPointAdapter) value);
        }
    }
}
