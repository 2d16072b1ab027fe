/*
 * Shows the saved routes in a list page, loading them off the main thread and writing check marks,
 * edits and deletions straight to the secondary app database. reload starts a RouteLoader. Its
 * background step builds a RouteAdapter from RouteList.loadAll, and its main-thread step hands
 * that adapter to bindAdapter. Until then routeAdapter is null, which is why the bulk check and
 * query methods return early on null. The row position recorded when a details dialog opens is
 * written to preferences under listPrefKey when a route is selected, and bindAdapter restores it
 * on the next load.
 */
package sollerix.lib.maps.data.list;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.activities.RouteDetailsDialog;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.routing.Route;
import sollerix.lib.routing.RouteList;
import sollerix.lib.settings.Preferences;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;

public class RouteListFragment extends BasePageFragment
    implements RouteDetailsDialog.RouteListener, RouteAdapter.RouteChangeListener
{
    /**
     * Row index recorded by showRouteDialog and persisted by onRouteSelected; it stays 0 until a
     * dialog has been shown.
     */
    private int savedPosition;
    /**
     * Preferences key for the restored list position, taken from AppBase.recordClassName for this
     * instance in the constructor.
     */
    private String listPrefKey;
    /**
     * Assigned only by bindAdapter on the main thread; null until the first load finishes.
     */
    private RouteAdapter routeAdapter;

    public RouteListFragment()
    {
        super();

        listPrefKey = AppBase.getInstance().recordClassName(this);
    }

    /**
     * Reads routes in doInBackground and binds them in onPostExecute, so the database read stays
     * off the main thread while all view work stays on it; the Void arguments are never read.
     */
    private class RouteLoader extends AsyncTask<Void, Void, RouteAdapter>
    {
        private Activity activity;
        private RouteListFragment owner;

        public RouteLoader(Activity activity, RouteListFragment owner)
        {
            this.activity = activity;
            this.owner = owner;
        }

        @Override
        protected RouteAdapter doInBackground(Void... routes)
        {
            return loadRoutes(routes);
        }

        @Override
        protected void onPostExecute(RouteAdapter routeAdapter)
        {
            onRoutesLoaded(routeAdapter);
        }

        protected RouteAdapter loadRoutes(Void... routes)
        {
            // Runs on the worker thread, and the adapter is built here as well, so bindAdapter
            // only has to attach it.
            RouteList routeList = RouteList.loadAll();

            return new RouteAdapter(activity, routeList);
        }

        protected void onRoutesLoaded(RouteAdapter routeAdapter)
        {
            owner.bindAdapter(routeAdapter);
        }
    }

    /**
     * Main-thread end of a load: installs the new adapter and registers this fragment for its
     * route change callbacks. It then restores the stored position, signals a refresh and hides
     * the loading indicator.
     */
    private void bindAdapter(RouteAdapter routeAdapter)
    {
        this.routeAdapter = routeAdapter;

        this.routeAdapter.setListener(this);

        super.getListView().setAdapter(routeAdapter);
        // The index is whatever onRouteSelected last stored under listPrefKey.
        super.getListView().setSelection(Preferences.getInstance().getListItemIndex(listPrefKey));

        super.notifyRefresh();

        super.showLoading(false);
    }

    @Override
    protected void initView()
    {
        // routeAdapter is read at click time, so the tapped row resolves against the most recently
        // bound adapter.
        super.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Route route = (Route)routeAdapter.getItem(position);

                onRouteSelected(route);
            }
        });

        // Starts the first asynchronous load; routeAdapter stays null until it completes.
        reload();
    }

    @Override
    public void onRouteSelected(Route route)
    {
        route.setVisible(true); //make the selected route visible

        super.notifySelected(route.getId());

        // Stores the position from the last showRouteDialog call, not the clicked row; after
        // showRouteDialog(route, 5), selecting any route stores 5.
        Preferences.getInstance().setListItemIndex(listPrefKey, savedPosition);
    }

    /**
     * Records the row before showing the dialog so a later onRouteSelected can persist it; the
     * dialog reports back through the RouteListener methods here.
     */
    public void showRouteDialog(Route route, int position)
    {
        savedPosition = position;

        RouteDetailsDialog routeDialog = new RouteDetailsDialog();

        routeDialog.setRoute(route);
        routeDialog.setListener(this);

        routeDialog.show(super.getFragmentManager(), "Route");
    }

    @Override
    public void onRouteSaved(Route route, boolean isNew)
    {
        // Writes the edited route through a new secondary handle, then redraws from the in-memory
        // route objects instead of reloading, and tells the host the data changed.
        RetryingDatabase db = DatabaseManager.getAppSecondary();
        route.save(db, false);
        db.close();

        routeAdapter.notifyDataSetChanged();

        super.notifyEdit();
    }

    @Override
    public void onRouteCancelled(Route route)
    {
        // nothing extra to do        
    }

    @Override
    public void setAllChecked(boolean checked)
    {
        if (routeAdapter == null)
            return;

        RetryingDatabase db = DatabaseManager.getAppSecondary();
        if (db == null)
            return;

        // Each route is changed in memory and in its routes row, one statement per route, with
        // checked stored as 1 or 0.
        for (Route route: routeAdapter.getRoutes())
        {
            route.setChecked(checked);
            db.execSql("UPDATE routes SET checked = " + (checked ? 1 : 0) + " WHERE _id = " + route.getId());
        }
        db.close();

        routeAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean isAllChecked(boolean checked)
    {
        // With no adapter the answer is false; with an empty route list the loop never runs and
        // the answer is true.
        if (routeAdapter == null)
            return false;

        for (Route route: routeAdapter.getRoutes())
        {
            if (route.isChecked() != checked)
            {
                return false;
            }
        }
        
        return true;
    }

    /**
     * Flips each route's flag individually: checked, unchecked, checked becomes unchecked,
     * checked, unchecked, and each new value is written to its row.
     */
    @Override
    public void checkAll()
    {
        if (routeAdapter == null)
            return;

        RetryingDatabase db = DatabaseManager.getAppSecondary();
        if (db == null)
            return;

        for (Route route: routeAdapter.getRoutes())
        {
            route.toggleChecked();
            db.execSql("UPDATE routes SET checked = " + (route.isChecked() ? 1 : 0) + " WHERE _id = " + route.getId());
        }
        db.close();

        routeAdapter.notifyDataSetChanged();
    }

    @Override
    public void setAllVisible(boolean visible)
    {
        // unused
    }

    @Override
    public boolean hasChecked()
    {
        // Stops at the first checked route; false when nothing is loaded or no route is checked.
        if (routeAdapter == null)
            return false;

        for (Route route: routeAdapter.getRoutes())
        {
            if (route.isChecked())
                return true;
        }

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
        return R.string.menu_delete_data_msg_tracks;
    }

    @Override
    public void deleteChecked()
    {
        // Removes each checked route and its points, then rebuilds the list with a new RouteLoader
        // instead of editing the adapter, so the rows come from a fresh RouteList.loadAll.
        if (routeAdapter == null)
            return;

        RetryingDatabase db = DatabaseManager.getAppSecondary();
        if (db == null)
            return;

        for (Route route: routeAdapter.getRoutes())
        {
            if (route.isChecked())
            {
                // The route row and its routepoints rows are removed by the same id, so no points
                // remain for a deleted route.
                db.execSql("DELETE FROM routes WHERE _id = " + route.getId());
                db.execSql("delete from routepoints where route_id = " + route.getId());
            }
        }
        db.close();

        // The indicator stays up until the loader's bindAdapter call hides it.
        super.showLoading(true);

        /////////////////////////////
        // reload route list
        /////////////////////////////

        RouteLoader loader = new RouteLoader(getActivity(), this);
        loader.execute();

        // Runs right after the loader starts, before the reloaded list is bound.
        ActivityMap.refreshAfterDataChange();
    }

    @Override
    public void reload()
    {
        // Each call starts a new loader; if loads overlap, the adapter bound by the last
        // onPostExecute is the one that stays.
        super.showLoading(true);

        RouteLoader loader = new RouteLoader(getActivity(), this);
        loader.execute();
    }

    @Override
    public String getTitle()
    {
        return super.getHostContext().getString(R.string.label_routes);
    }

    @Override
    public boolean hasItems()
    {
        if (routeAdapter == null)
            return false;

        return (routeAdapter.getCount() > 0);
    }

    @Override
    public void onRouteDeleted(Route route)
    {
        // Deletes the route and its points, notifies the host, then drops only that route from the
        // adapter by id rather than reloading the list.
        RetryingDatabase db = DatabaseManager.getAppSecondary();
        db.execSql("delete from routes where _id = " + route.getId());
        db.execSql("delete from routepoints where route_id = " + route.getId());
        db.close();

        super.notifyEdit();

        routeAdapter.removeRouteById(route.getId());
    }

    @Override
    public void onRouteInfo(Route route, int indexOf)
    {
        // The index passed in becomes savedPosition through showRouteDialog.
        showRouteDialog(route, indexOf);
    }
}
