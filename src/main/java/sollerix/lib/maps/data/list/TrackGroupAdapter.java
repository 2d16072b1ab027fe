/*
 * Presents works as expandable groups and each work's tracks as their children, with icons for
 * checked, visible and favorite state and either direct icons or a popup menu for info and
 * favorites. The constructor keeps only works that have at least one track, so group positions
 * index that filtered list. Favorite changes and the bulk select methods write to the tracks table
 * of the secondary app database. Checked and visibility taps are handed entirely to the optional
 * TrackListener, which also hears favorite changes and info requests. Each change ends with
 * notifyDataSetChanged so the list redraws.
 */
package sollerix.lib.maps.data.list;

import sollerix.lib.DebugFlags;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.signs.Work;
import sollerix.lib.signs.WorkList;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackList;
import sollerix.lib.utils.LocaleDefaults;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.BaseColumns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.text.NumberFormat;

public class TrackGroupAdapter extends BaseExpandableListAdapter {
    private Context context;
    private LayoutInflater inflater;
    private String lengthLabel;
    private String durationLabel;
    /**
     * Uses the locale from LocaleDefaults and no fraction digits, so a distance of 1234.6 shows as
     * 1235 plus the locale's grouping; also formats debug ids.
     */
    private NumberFormat numberFormat;
    private WorkList works = null;
    /**
     * While null, check and visibility taps and info requests do nothing, but favorites still
     * toggle and persist.
     */
    private TrackListAdapter.TrackListener listener;
    private String addFavoriteLabel;
    private String removeFavoriteLabel;
    private String gotoAdventureLabel;

    public TrackGroupAdapter(final Context context, final WorkList works) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        lengthLabel = context.getString(R.string.label_length);
        durationLabel = context.getString(R.string.label_duration_time);
        numberFormat = NumberFormat.getInstance(LocaleDefaults.getDefaultLocale());
        numberFormat.setMinimumFractionDigits(0);
        numberFormat.setMaximumFractionDigits(0);
        addFavoriteLabel = context.getString(R.string.action_favorites_add);
        removeFavoriteLabel = context.getString(R.string.action_favorites_remove);
        gotoAdventureLabel = context.getString(R.string.menu_goto_adventure);

        // Works without tracks are dropped here and later removals never re-filter, so this list
        // fixes the group count.
        this.works = WorkList.create();
        for (final Work work: works) {
            if (work.getTracks().size() > 0)
                this.works.add(work);
        }
    }

    /**
     * Writes the track's current checked flag as 1 or 0 to its row; the caller owns the database
     * handle and closes it.
     */
    private void saveChecked(final RetryingDatabase db, final Track track) {
        db.execSql("update tracks set checked = " + (track.isChecked() ? "1" : "0")  +
                   " where " + BaseColumns._ID + " = " + track.getId());
    }

    /**
     * Flips, persists, then tells the listener before redrawing, so the listener already sees the
     * new favorite value.
     */
    private void toggleFavorite(final Track track) {
        track.setFavorite(!track.isFavorite());
        final RetryingDatabase db = DatabaseManager.getAppSecondary();
        db.execSql("update tracks set favorite = " + (track.isFavorite() ? "1" : "0") +
                   " where " + BaseColumns._ID + " = " + track.getId());
        db.close();

        if (listener != null)
            listener.onFavoriteToggled(track);

        super.notifyDataSetChanged();
    }

    /**
     * groupId is compared in getGroupView against a work's id to decide whether a recycled header
     * can be reused.
     */
    private class GroupHolder {
        public long groupId;
        public TextView nameText;
        public ImageView expandImage;
    }

    /**
     * trackId records which track a row was built for, so a recycled row is reused only for that
     * same track.
     */
    private class ChildHolder {
        public long trackId;
        public TextView nameText;
        public ImageView typeImage;
        public TextView lengthText;
        public ImageView timeImage;
        public TextView ascentText;
        public ImageView infoImage;
        public ImageView menuImage;
        public ImageView checkedImage;
        public ImageView colorImage;
        public ImageView favoriteImage;
        public ImageView viewImage;
        public TextView idText;
    }

    /**
     * childPosition is passed as the index, so it counts within the group, not across the whole
     * list.
     */
    private void dispatchTrackInfo(final Track track, final int index) {
        if (listener == null)
            return;

        listener.onTrackInfo(track, index);
    }

    /**
     * Splits seconds into hours, minutes and seconds: 3725 gives 1, 2 and 5 for the duration
     * format string.
     */
    private String formatDuration(final long duration) {
        final int seconds = (int)(duration % 60);
        final int minutes = (int)((duration / 60) % 60);
        final int hours = (int)((duration / 60) / 60);

        return String.format(durationLabel, hours, minutes, seconds);
    }

    /**
     * The adapter does not change the track itself; the listener does, and without one the redraw
     * is skipped too.
     */
    private void toggleChecked(final Track track) {
        if (listener == null)
            return;

        listener.onCheckToggled(track);
        super.notifyDataSetChanged();
    }

    /**
     * Visibility follows the same rule as checking: the listener does the change, and nothing
     * happens without one.
     */
    private void toggleVisibility(final Track track) {
        if (listener == null)
            return;

        listener.onVisibilityToggled(track);
        super.notifyDataSetChanged();
    }

    public WorkList getWorks() {
        return this.works;
    }

    /**
     * Checks exactly the tracks of the given color and unchecks all others, writing every track's
     * flag, changed or not, through one handle that is closed after the loop.
     */
    public void selectByColor(final int color) {
        final RetryingDatabase db = DatabaseManager.getAppSecondary();
        for (final Work work: works) {
            for (final Track track: work.getTracks()) {
                track.setChecked(track.getColor() == color);
                saveChecked(db, track);
            }
        }
        db.close();

        super.notifyDataSetChanged();
    }

    /**
     * The break leaves only the inner loop, so the scan goes on through later works and the last
     * work holding the id is the one edited; an unknown id changes nothing. A work emptied this
     * way stays as a group with no children.
     */
    public void removeTrackById(final long id) {
        TrackList tracks;
        int index = -1;
        Work tmpWork = null;

        for (final Work work: works) {
            tracks = work.getTracks();
            for (int i = 0; i < tracks.size(); i++) {
                if (tracks.get(i).getId() == id) {
                    tmpWork = work;
                    index = i;
                    break;
                }
            }
        }

        if (index < 0) return;
        tmpWork.getTracks().remove(index);
        super.notifyDataSetChanged();
    }

    public void setListener(final TrackListAdapter.TrackListener listener) {
        this.listener = listener;
    }

    /**
     * Same as selectByColor but matches the activity type.
     */
    public void selectByType(final int type) {
        final RetryingDatabase db = DatabaseManager.getAppSecondary();
        for (final Work work: works) {
            for (final Track track: work.getTracks()) {
                track.setChecked(track.getActType() == type);
                saveChecked(db, track);
            }
        }
        db.close();

        super.notifyDataSetChanged();
    }

    /**
     * Same as selectByColor but matches the track type.
     */
    public void selectByCategory(final int category) {
        final RetryingDatabase db = DatabaseManager.getAppSecondary();
        for (final Work work: works) {
            for (final Track track: work.getTracks()) {
                track.setChecked(track.getTrackType() == category);
                saveChecked(db, track);
            }
        }
        db.close();

        super.notifyDataSetChanged();
    }

    @Override
    public Object getChild(final int groupPosition, final int childPosition) {
        return works.get(groupPosition).getTracks().get(childPosition);
    }

    @Override
    public long getChildId(final int groupPosition, final int childPosition) {
        return (works.get(groupPosition).getTracks().get(childPosition)).getId();
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, final View view, final ViewGroup viewGroup) {
        ChildHolder holder = null;
        final Track track = works.get(groupPosition).getTracks().get(childPosition);

        View view2 = view;
        // A recycled row must carry a ChildHolder tag; it is reused only for the same track id,
        // otherwise a fresh row is inflated below.
        if (view != null) {
            holder = (ChildHolder) view.getTag();
            if (holder.trackId != track.getId()) {
                view2 = null;
                holder = null;
            }
        }

        if (view2 == null) {
            view2 = inflater.inflate(R.layout.list_item_track, null);
            holder = new ChildHolder();
            holder.typeImage = (ImageView)view2.findViewById(R.id.imgType);
            holder.nameText = (TextView)view2.findViewById(R.id.txtName);
            holder.lengthText = (TextView)view2.findViewById(R.id.txtLength);
            holder.timeImage = (ImageView)view2.findViewById(R.id.imgTime);
            holder.ascentText = (TextView)view2.findViewById(R.id.txtAscent);
            holder.infoImage = (ImageView)view2.findViewById(R.id.imgInfo);
            holder.checkedImage = (ImageView)view2.findViewById(R.id.imgChecked);
            holder.colorImage = (ImageView)view2.findViewById(R.id.imgColor);
            holder.favoriteImage = (ImageView)view2.findViewById(R.id.imgFavorite);
            holder.menuImage = (ImageView)view2.findViewById(R.id.imgMenu);
            holder.viewImage = (ImageView)view2.findViewById(R.id.imgView);
            // The id field is looked up only when DebugFlags reports debug, matching the guarded
            // write at the end of this method.
            if (DebugFlags.isDebug())
                holder.idText = (TextView)view2.findViewById(R.id.txtId);

            holder.trackId = track.getId();
            view2.setTag(holder);
        }

        // The adventure type picks the icon, falling back to the activity type when it is 0; a
        // difficulty of 0 is drawn as 1.
        int type = track.getAdvType();
        if (type == 0)
            type = track.getActType();
        int difficulty = track.getTrackTypeDif();
        if (difficulty == 0)
            difficulty = 1;
        final Bitmap bmp = SvgBitmap.adventureBitmap(type, difficulty);
        holder.typeImage.setImageBitmap(bmp);

        holder.nameText.setText(track.getName());

        // The distance is rounded to a whole number by numberFormat and then placed into the
        // length format string.
        holder.lengthText.setText(String.format(lengthLabel, numberFormat.format(track.getDistance())));

        long duration = track.getDuration();
        // A zero duration hides both the time icon and its text instead of showing a zero time.
        if (duration == 0) {
            holder.timeImage.setVisibility(View.GONE);
            holder.ascentText.setVisibility(View.GONE);
        } else {
            holder.ascentText.setText(formatDuration(duration));
        }

        // Handlers capture this track object, so taps act on it even if the list shifts before
        // they fire.
        holder.viewImage.setImageResource(track.isVisible() ? R.drawable.ic_btn_show : R.drawable.ic_btn_hide);
        holder.viewImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                toggleVisibility(track);
            }
        });

        holder.checkedImage.setImageResource(track.isChecked() ? R.drawable.ic_btn_check_on : R.drawable.ic_btn_check_off);
        holder.checkedImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                toggleChecked(track);
            }
        });

        holder.favoriteImage.setImageResource(track.isFavorite() ? R.drawable.ic_favorite_on_big : R.drawable.ic_favorite_off_big);

        // Solid tracks show their single color; any other color style shows the color ramp
        // drawable.
        if (track.getColorStyle() == Shared.TrackColor.Solid)
            holder.colorImage.setBackgroundColor(track.getColor());
        else
            holder.colorImage.setBackgroundResource(R.drawable.color_ramp);

        if (holder.menuImage == null) { // no menu button: info and favorite icons act directly
            holder.infoImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    dispatchTrackInfo(track, childPosition);
                }
            });

            holder.favoriteImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    toggleFavorite(track);
                }
            });
        } else {
            holder.menuImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The popup is rebuilt on every tap, so its favorite entry matches the track's
                    // current flag; the go-to-adventure entry uses the action_location_center id
                    // that the handler maps to dispatchTrackInfo.
                    final PopupMenu popup = new PopupMenu(context, v);
                    popup.getMenu().add(Menu.NONE, R.id.action_location_center, Menu.NONE, gotoAdventureLabel);
                    if (track.isFavorite())
                        popup.getMenu().add(Menu.NONE, R.id.action_favorites_remove, Menu.NONE, removeFavoriteLabel);
                    else
                        popup.getMenu().add(Menu.NONE, R.id.action_favorites_add, Menu.NONE, addFavoriteLabel);

                    popup.show();
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(final MenuItem item) {
                            final int menuItem = item.getItemId();
                            // Either favorite id toggles the flag; every item is reported as
                            // handled by returning true.
                            if (menuItem == R.id.action_favorites_add || menuItem == R.id.action_favorites_remove)
                                toggleFavorite(track);
                            else if (menuItem == R.id.action_location_center)
                                dispatchTrackInfo(track, childPosition);

                            return true;
                        }
                    });
                }
            });
        }

        // Only set when DebugFlags reports debug, the case in which idText was looked up.
        if (DebugFlags.isDebug())
            holder.idText.setText(numberFormat.format(track.getId()));

        return view2;
    }

    @Override
    public int getChildrenCount(final int groupPosition) {
        return works.get(groupPosition).getTracks().size();
    }

    @Override
    public Object getGroup(final int groupPosition) {
        return works.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        // Counts only the works that passed the constructor's non-empty filter.
        return works.size();
    }

    @Override
    public long getGroupId(final int groupPosition) {
        // Group ids are work ids, as child ids are track ids.
        return works.get(groupPosition).getId();
    }

    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, final View view, final ViewGroup viewGroup) {
        GroupHolder holder = null;
        Work work = works.get(groupPosition);

        View view2 = view;
        // A recycled header is reused only when its holder's groupId equals this work's id;
        // otherwise a new header is inflated.
        if (view != null) {
            holder = (GroupHolder) view.getTag();
            if (holder.groupId != work.getId()) {
                view2 = null;
                holder = null;
            }
        }

        if (view2 == null) {
            view2 = inflater.inflate(R.layout.list_item_header_track, null);
            holder = new GroupHolder();
            holder.groupId = groupPosition;
            holder.nameText = (TextView)view2.findViewById(R.id.txtName);
            holder.expandImage = (ImageView)view2.findViewById(R.id.imgExpand);
            view2.setTag(holder);
        }
        holder.nameText.setText(work.getName());
        // The expand icon follows isExpanded on every bind.
        holder.expandImage.setImageResource(isExpanded ? R.drawable.ic_list_expand_on : R.drawable.ic_list_expand_off);

        return view2;
    }

    @Override
    public boolean hasStableIds() {
        // Declares that group and child ids are not stable across data changes.
        return false;
    }

    @Override
    public boolean isChildSelectable(final int groupPosition, final int childPosition) {
        // Every track row can be selected.
        return true;
    }
}
