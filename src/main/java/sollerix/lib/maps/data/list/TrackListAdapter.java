/*
 * Binds a TrackList to list rows, showing each track's type icon, name, rounded distance and
 * duration, and in the full layout its check, visibility, color and favorite controls. getView
 * builds or reuses a row through a TrackViewHolder kept in the view's tag, then wires click
 * listeners that route into the private toggle and dispatch helpers. Check and visibility changes
 * are handed to the TrackListener to apply. Favorite changes and the bulk select methods write the
 * new flag straight to the tracks table. Each of these paths ends in notifyDataSetChanged so the
 * rows redraw. The adapter keeps the caller's TrackList reference, so removals made here change
 * that same list.
 */
package sollerix.lib.maps.data.list;

import sollerix.lib.DebugFlags;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackList;
import sollerix.lib.utils.LocaleDefaults;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.text.NumberFormat;

// adapter for a list of tracks
public class TrackListAdapter extends BaseAdapter
{
    /**
     * The list being shown; getTracks hands back this same object, and getCount, getItem,
     * getItemId and getView all index into it.
     */
    private TrackList tracks;
    private Context context;
    private LayoutInflater inflater;
    private String lengthLabel;
    private String durationLabel;
    /**
     * Locale-aware format with no fraction digits, used for distances and the debug id text; a
     * distance of 1234.6 prints as 1235, plus any grouping the locale adds.
     */
    private NumberFormat numberFormat;
    private String addFavoriteLabel;
    private String removeFavoriteLabel;
    private String gotoAdventureLabel;
    private Resources resources;
    private TrackListener listener;
    private String packageName;
    /**
     * When true, rows use the simple layout and the holder never looks up the check, color,
     * favorite, menu, view or id views, so those fields stay null.
     */
    private boolean compact;
    private int layoutId;

    public interface TrackListener
    {
        void onTrackInfo(Track track, int position);
        void onCheckToggled(Track track);
        void onVisibilityToggled(Track track);
        void onFavoriteToggled(Track track);
    }

    /**
     * Every label and the number format are prepared once here, so getView does no resource
     * lookups for them per row.
     */
    public TrackListAdapter(Context context, TrackList tracks, boolean compact)
    {
        this.context = context;
        this.resources = context.getResources();
        this.packageName = context.getPackageName();
        inflater = LayoutInflater.from(context);
        lengthLabel = context.getString(R.string.label_length);
        durationLabel = context.getString(R.string.label_duration_time);
        numberFormat = NumberFormat.getInstance(LocaleDefaults.getDefaultLocale());
        numberFormat.setMinimumFractionDigits(0);
        numberFormat.setMaximumFractionDigits(0);
        addFavoriteLabel = context.getString(R.string.action_favorites_add);
        removeFavoriteLabel = context.getString(R.string.action_favorites_remove);
        gotoAdventureLabel = context.getString(R.string.menu_goto_adventure);
        this.tracks = tracks;
        this.compact = compact;
        layoutId = compact ? R.layout.list_item_track_simple : R.layout.list_item_track;
    }

    public TrackList getTracks()
    {
        return tracks;
    }

    public void setListener(TrackListener listener)
    {
        this.listener = listener;
    }

    // select/unselect tracks of a particular color
    public void selectByColor(int color)
    {
        // One database handle serves the whole loop and is closed after it. Every track is
        // rewritten: matching tracks become checked and all others unchecked, so this replaces the
        // selection rather than adding to it.
        RetryingDatabase db = DatabaseManager.getAppSecondary();
        for (Track track : tracks)
        {
            track.setChecked(track.getColor() == color);
            saveChecked(db, track);
        }
        db.close();
        notifyDataSetChanged();
    }

    // select/unselect tracks of a particular type
    public void selectByType(int trackType)
    {
        RetryingDatabase db = DatabaseManager.getAppSecondary();
        for (Track track : tracks)
        {
            // Matches on the activity type, in the same replace-all manner as selectByColor.
            track.setChecked(track.getActType() == trackType);
            saveChecked(db, track);
        }
        db.close();
        notifyDataSetChanged();
    }

    // select/unselect tracks of a particular category
    public void selectByCategory(int category)
    {
        RetryingDatabase db = DatabaseManager.getAppSecondary();
        for (Track track : tracks)
        {
            // The category is compared with getTrackType, not getActType, so this and selectByType
            // filter on different fields.
            track.setChecked(track.getTrackType() == category);
            saveChecked(db, track);
        }
        db.close();
        notifyDataSetChanged();
    }

    // removes a track from the list
    public void removeTrackById(long trackId)
    {
        // Linear search that stops at the first track with this id; an unknown id leaves the list
        // unchanged and skips the redraw.
        int pos = -1;
        for (int index = 0; index < tracks.size(); index++)
        {
            if (tracks.get(index).getId() == trackId)
            {
                pos = index;
                break;
            }
        }
        if (pos < 0) return;
        tracks.remove(pos);
        notifyDataSetChanged();
    }

    /**
     * Writes the checked flag as 1 or 0 to the tracks row whose _id matches; the caller opens and
     * closes the database around a batch of these calls.
     */
    private void saveChecked(RetryingDatabase db, Track track)
    {
        db.execSql("update tracks set checked = " + (track.isChecked() ? "1" : "0") +
            " where " + "_id" + " = " + track.getId());
    }

    @Override
    public int getCount()
    {
        return tracks.size();
    }

    @Override
    public Object getItem(int index)
    {
        return tracks.get(index);
    }

    @Override
    public long getItemId(int index)
    {
        return tracks.get(index).getId();
    }

    // creates a view for an item at a given position and setup as a holder
    @Override
    public View getView(final int position, View view, ViewGroup parent)
    {
        // A recycled row is reused only when it was built for this same track id; otherwise it is
        // dropped and a fresh one is inflated and tagged.
        final Track track = tracks.get(position);
        TrackViewHolder holder = null;
        if (view != null)
        {
            holder = (TrackViewHolder) view.getTag();
            // rebuild the row if it belonged to another track
            if (holder.trackId != track.getId())
            {
                view = null;
                holder = null;
            }
        }
        if (view == null)
        {
            // Inflated with no parent, so the row is not attached here; the list view attaches the
            // returned view.
            view = inflater.inflate(layoutId, null);
            holder = new TrackViewHolder();
            holder.typeIcon = (ImageView) view.findViewById(R.id.imgType);
            holder.nameText = (TextView) view.findViewById(R.id.txtName);
            holder.lengthText = (TextView) view.findViewById(R.id.txtLength);
            holder.timeIcon = (ImageView) view.findViewById(R.id.imgTime);
            holder.ascentText = (TextView) view.findViewById(R.id.txtAscent);
            holder.infoIcon = (ImageView) view.findViewById(R.id.imgInfo);
            if (!compact)
            {
                holder.checkedIcon = (ImageView) view.findViewById(R.id.imgChecked);
                holder.colorIcon = (ImageView) view.findViewById(R.id.imgColor);
                holder.favoriteIcon = (ImageView) view.findViewById(R.id.imgFavorite);
                holder.menuIcon = (ImageView) view.findViewById(R.id.imgMenu);
                holder.viewIcon = (ImageView) view.findViewById(R.id.imgView);
                // The id text view is looked up only in debug builds, and the debug text is later
                // set under the same check.
                if (DebugFlags.isDebug()) holder.idText = (TextView)view.findViewById(R.id.txtId);
            }
            holder.trackId = track.getId();
            view.setTag(holder);
        }
        // The icon uses the adventure type, falling back to the activity type when that is 0, and
        // a difficulty of 0 is raised to 1; advType 0, actType 3 and difficulty 0 draw
        // adventureBitmap(3, 1).
        int type = track.getAdvType();
        if (type == 0) type = track.getActType();
        int difficulty = track.getTrackTypeDif();
        if (difficulty == 0) difficulty = 1;
        holder.typeIcon.setImageBitmap(SvgBitmap.adventureBitmap(type, difficulty));
        holder.nameText.setText(track.getName());
        // lengthLabel is a format string with one slot, filled with the rounded distance text.
        holder.lengthText.setText(String.format(lengthLabel, numberFormat.format(track.getDistance())));
        long time = track.getDuration();
        // A duration of 0 means no time is recorded, so both the clock icon and the time text are
        // hidden.
        if (time == 0)
        {
            // hide duration if not set
            holder.timeIcon.setVisibility(View.GONE);
            holder.ascentText.setVisibility(View.GONE);
        }
        else
        {
            holder.ascentText.setText(formatDuration(time));
        }
        // Compact rows only react to the info icon; full rows also get visibility, check, favorite
        // and menu handling.
        if (compact)
        {
            holder.infoIcon.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    dispatchTrackInfo(track, position);
                }
            });
        }
        else
        {
            holder.viewIcon.setImageResource(track.isVisible() ? R.drawable.ic_btn_show : R.drawable.ic_btn_hide);
            holder.viewIcon.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view) { toggleVisibility(track); }
            });
            holder.checkedIcon.setImageResource(track.isChecked() ? R.drawable.ic_btn_check_on : R.drawable.ic_btn_check_off);
            holder.checkedIcon.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    toggleChecked(track);
                }
            });
            holder.favoriteIcon.setImageResource(track.isFavorite() ? R.drawable.ic_favorite_on_big : R.drawable.ic_favorite_off_big);
            // A solid color style paints the track's own color; any other style shows the color
            // ramp drawable instead.
            if (track.getColorStyle() == Shared.TrackColor.Solid)
            {
                holder.colorIcon.setBackgroundColor(track.getColor());
            }
            else
            {
                holder.colorIcon.setBackgroundResource(R.drawable.color_ramp);
            }
            // Layouts without a menu icon bind the info and favorite icons directly; layouts with
            // one route those actions through a popup.
            if (holder.menuIcon == null)
            {
                // no menu in this layout - info and favorite icons act directly
                holder.infoIcon.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        dispatchTrackInfo(track, position);
                    }
                });
                holder.favoriteIcon.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        toggleFavorite(track);
                    }
                });
            }
            else
            {
                holder.menuIcon.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // The popup is built on each click, so its favorite entry reflects the
                        // track's state at that moment: remove when already a favorite, add
                        // otherwise.
                        PopupMenu popup = new PopupMenu(context, view);
                        popup.getMenu().add(0, R.id.action_location_center, 0, gotoAdventureLabel);
                        if (track.isFavorite()) popup.getMenu().add(0, R.id.action_favorites_remove, 0, removeFavoriteLabel);
                        else popup.getMenu().add(0, R.id.action_favorites_add, 0, addFavoriteLabel);
                        popup.show();
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                        {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem)
                            {
                                int menuId = menuItem.getItemId();
                                // Both favorite entries flip the flag through toggleFavorite, and
                                // the go-to entry reports through onTrackInfo just as the info
                                // icon does.
                                if (menuId == R.id.action_favorites_add || menuId == R.id.action_favorites_remove) toggleFavorite(track);
                                else if (menuId == R.id.action_location_center) dispatchTrackInfo(track, position);
                                return true;
                            }
                        });
                    }
                });
            }
            if (DebugFlags.isDebug()) holder.idText.setText(numberFormat.format(track.getId()));
        }
        return view;
    }

    /**
     * With no listener set, info clicks do nothing.
     */
    private void dispatchTrackInfo(Track track, int index)
    {
        if (listener == null) return;
        listener.onTrackInfo(track, index);
    }

    /**
     * Splits a count of seconds into hours, minutes and seconds for durationLabel; 3725 gives 5
     * seconds, then 62 minutes gives 2 minutes and 1 hour.
     */
    private String formatDuration(long time)
    {
        int seconds = (int) (time % 60);
        time /= 60;
        int minutes = (int) (time % 60);
        time /= 60;
        int hours = (int) time;
        return String.format(durationLabel, hours, minutes, seconds);
    }

    /**
     * The adapter does not change the track itself; the listener is expected to do so. Without a
     * listener nothing changes and no redraw happens.
     */
    private void toggleChecked(Track track)
    {
        if (listener == null) return;
        listener.onCheckToggled(track);
        notifyDataSetChanged();
    }

    /**
     * Same delegation as toggleChecked: the visibility change is left to the listener.
     */
    private void toggleVisibility(Track track)
    {
        if (listener == null) return;
        listener.onVisibilityToggled(track);
        notifyDataSetChanged();
    }

    // toggle and save favorite status
    private void toggleFavorite(Track track)
    {
        // Unlike check and visibility, the favorite flag is flipped in memory and saved here even
        // without a listener. The listener is told only after the database write, and the redraw
        // follows.
        track.setFavorite(!track.isFavorite());
        RetryingDatabase db = DatabaseManager.getAppSecondary();
        db.execSql("update tracks set favorite = " + (track.isFavorite() ? "1" : "0") +
            " where " + "_id" + " = " + track.getId());
        db.close();
        if (listener != null) listener.onFavoriteToggled(track);
        notifyDataSetChanged();
    }

    // holds the views of an individual row in the list view
    private class TrackViewHolder
    {
        public TextView nameText;
        public ImageView typeIcon;
        public TextView lengthText;
        public ImageView timeIcon;
        public TextView ascentText;
        public ImageView checkedIcon;
        /**
         * Id of the track this row was built for, compared in getView to decide whether a recycled
         * row can be reused.
         */
        public long trackId;
        public ImageView viewIcon;
        public ImageView colorIcon;
        public ImageView favoriteIcon;
        public ImageView menuIcon;
        public ImageView infoIcon;
        public TextView idText;
    }
}
