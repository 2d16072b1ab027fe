/*
 * Binds a TripList to rows showing each trip's display name, formatted distance and total time,
 * with a popup menu on each row to rename or delete the trip. getView reuses a recycled view only
 * when its TripViewHolder tag carries the trip's id; otherwise it inflates a new row. Renaming
 * goes through an EditNameDialog into applyTripName, which saves through the TripRecord. Deleting
 * asks for confirmation, then removes the trips table row and the list entry. Both paths end in
 * notifyDataSetChanged.
 */
package sollerix.lib.maps.data.list;

import sollerix.lib.R;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.maps.data.adventures.TripList;
import sollerix.lib.maps.data.adventures.TripRecord;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.utils.DialogTitles;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

public class TripListAdapter extends BaseAdapter
{

    /**
     * The caller's list; deleteTrip removes entries from this same object.
     */
    private TripList trips;
    private Context context;
    private LayoutInflater inflater;
    private String durationLabel;

    public TripListAdapter(Context context, TripList trips)
    {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.trips = trips;
        durationLabel = context.getString(R.string.label_duration_time);
    }

    @Override
    public int getCount()
    {
        return trips.size();
    }

    @Override
    public Object getItem(int index)
    {
        return trips.get(index);
    }

    @Override
    public long getItemId(int index)
    {
        return trips.get(index).getId();
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent)
    {
        final TripRecord trip = trips.get(position);
        TripViewHolder holder = null;
        if (view != null)
        {
            // A holder whose trip id differs marks the view as belonging to another trip, so it is
            // discarded.
            holder = (TripViewHolder) view.getTag();
            if (holder != null)
            {
                // must be a separate item if not matching trip id
                if (holder.tripId != trip.getId()) view = null;
            }
        }
        // Covers three cases: no recycled view, a view for another trip, and a view without a
        // holder tag. Each one gets a fresh row and holder.
        if (view == null || view.getTag() == null)
        {
            view = inflater.inflate(R.layout.list_item_trip, null);
            holder = new TripViewHolder();
            holder.tripId = trip.getId();
            holder.nameText = (TextView) view.findViewById(R.id.txtName);
            holder.lengthText = (TextView) view.findViewById(R.id.txtLength);
            holder.timeText = (TextView) view.findViewById(R.id.txtTime);
            holder.menuIcon = (ImageView) view.findViewById(R.id.imgMenu);
        }
        holder.nameText.setText(trip.getDisplayName());
        holder.lengthText.setText(TrackingData.formatDistanceLabel(trip.getDistance(), false));
        holder.timeText.setText(formatDuration(trip.getTotalTime()));
        // The click listener is reattached on every bind so that it captures the trip and position
        // now shown in this row.
        holder.menuIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                PopupMenu popup = new PopupMenu(context, view);
                popup.getMenu().add(0, R.id.action_edit, 0, R.string.action_edit);
                popup.getMenu().add(0, R.id.action_delete, 0, R.string.action_delete);
                popup.show();
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem)
                    {
                        int menuId = menuItem.getItemId();
                        if (menuId == R.id.action_edit) {
                            showRenameDialog(trip);
                        } else if (menuId == R.id.action_delete) {
                            confirmDelete(trip, position);
                        }
                        return true;
                    }
                });
            }
        });
        return (view);
    }

    /**
     * The context must be a FragmentActivity for the fragment manager cast. The name is applied
     * only when the dialog reports one through onNameEntered.
     */
    private void showRenameDialog(final TripRecord trip)
    {
        sollerix.lib.activities.EditNameDialog dialog = new sollerix.lib.activities.EditNameDialog();
        dialog.setup(trip.getDisplayName(), new sollerix.lib.activities.EditNameDialog.NameListener()
        {
            @Override
            public void onNameEntered(String name)
            {
                applyTripName(trip, name);
            }
        });
        dialog.show(((FragmentActivity) context).getSupportFragmentManager(), "EditTripName");
    }

    /**
     * The message is padded with a blank line above and below. Only the yes button deletes; no
     * just closes the dialog.
     */
    private void confirmDelete(final TripRecord trip, final int position)
    {
        String msg = "\n" + context.getString(R.string.msg_delete_trip) + "\n";
        View dialogTitle = DialogTitles.createTitleView(inflater, R.drawable.ic_launcher, context.getString(R.string.app_name));
        new AlertDialog.Builder(context)
            .setMessage(msg)
            .setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    deleteTrip(trip, position);
                }
            })
            .setNegativeButton(R.string.label_no, null)
            .setCustomTitle(dialogTitle)
            .show();
    }

    /**
     * Persistence is left to TripRecord.save; the redraw then shows the new display name.
     */
    private void applyTripName(TripRecord trip, String name)
    {
        trip.setName(name);
        trip.save();
        notifyDataSetChanged();
    }

    /**
     * The database row is removed by trip id, but the list entry is removed by the position
     * captured when the row was bound, so that position must still point at this trip.
     */
    private void deleteTrip(TripRecord trip, int position)
    {
        RetryingDatabase db = DatabaseManager.getAppSecondary();
        db.execSql("delete from trips where _id = " + trip.getId());
        db.close();
        trips.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Same split as a plain divide, but the remainder is subtracted before each division; 7384
     * gives 4 seconds, then 123 minutes gives 3 minutes and 2 hours.
     */
    private String formatDuration(long time)
    {
        int seconds = (int) (time % 60);
        time = (time - seconds) / 60;
        int minutes = (int) (time % 60);
        time = (time - minutes) / 60;
        int hours = (int) time;
        return String.format(durationLabel, hours, minutes, seconds);
    }

    private class TripViewHolder
    {
        /**
         * Id of the trip the row was built for, checked in getView before the row is reused.
         */
        long tripId;
        TextView nameText;
        TextView lengthText;
        TextView timeText;
        ImageView menuIcon;
    }

}
