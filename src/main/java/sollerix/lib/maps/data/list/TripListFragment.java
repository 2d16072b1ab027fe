/*
 * Lists recorded trips and opens the trip computer for the trip tapped; checking, visibility and
 * deletion are not supported. reload starts a TripLoader, which builds a TripList and its adapter
 * in the background. The loader then binds the adapter on the main thread and restores the list
 * position stored under listPrefKey. tripAdapter is null until that first bind.
 */
package sollerix.lib.maps.data.list;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.activities.ActivityTripComputer;
import sollerix.lib.maps.data.adventures.TripList;
import sollerix.lib.maps.data.adventures.TripRecord;
import sollerix.lib.settings.Preferences;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;

public class TripListFragment extends BasePageFragment
{
    private TripListAdapter tripAdapter;
    private String listPrefKey;

    public TripListFragment()
    {
        super();

        listPrefKey = AppBase.getInstance().recordClassName(this);
    }

    /**
     * The Void arguments are not read; loadTrips runs on the worker thread, so constructing the
     * TripList happens off the main thread.
     */
    private class TripLoader extends AsyncTask<Void, Void, TripListAdapter>
    {
        private Activity activity;
        private TripListFragment owner;

        public TripLoader(Activity activity, TripListFragment owner)
        {
            this.activity = activity;
            this.owner = owner;
        }

        @Override
        protected TripListAdapter doInBackground(Void... tripIds)
        {
            return loadTrips(tripIds);
        }

        @Override
        protected void onPostExecute(TripListAdapter tripAdapter)
        {
            onTripsLoaded(tripAdapter);
        }

        protected TripListAdapter loadTrips(Void... tripIds)
        {
            TripList tripList = new TripList();

            return new TripListAdapter(activity, tripList);
        }

        protected void onTripsLoaded(TripListAdapter tripAdapter)
        {
            owner.bindTripAdapter(tripAdapter);
        }
    }

    /**
     * No listener is set on this adapter; taps are handled only by the list click listener from
     * initView.
     */
    private void bindTripAdapter(TripListAdapter tripAdapter)
    {
        this.tripAdapter = tripAdapter;

        super.getListView().setAdapter(tripAdapter);
        // This class only reads the position preference; nothing here writes it.
        super.getListView().setSelection(Preferences.getInstance().getListItemIndex(listPrefKey));

        super.notifyRefresh();

        super.showLoading(false);
    }

    @Override
    protected void initView()
    {
        // tripAdapter is read at click time, and rows exist only once an adapter is bound.
        super.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                TripRecord trip = (TripRecord)tripAdapter.getItem(position);
                
                openTripComputer(trip);
            }
        }
        );

        reload();
    }

    /**
     * Passes the trip id under the cmd_trip extra; getActivity is non-null only while the fragment
     * is attached.
     */
    private void openTripComputer(TripRecord trip)
    {
        Activity activity = super.getActivity();

        Intent intent = new Intent(activity, ActivityTripComputer.class);
        intent.putExtra("cmd_trip", trip.getId());

        activity.startActivity(intent);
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
        // Returns 0, not a resource id; this page reports canDelete as false.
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
        // Each call starts a new loader, and the last one to finish binds the adapter that stays.
        super.showLoading(true);

        TripLoader tripLoader = new TripLoader(getActivity(), this);
        tripLoader.execute();
    }

    @Override
    public String getTitle()
    {
        return super.getHostContext().getString(R.string.label_trips);
    }

    @Override
    public boolean hasItems()
    {
        // False before the first load binds an adapter.
        if (tripAdapter == null)
            return false;

        return (tripAdapter.getCount() > 0);
    }
}
