/*
 * Presents work groups as an expandable list whose children are their waypoints, binding each
 * waypoint row with its icon, name, comment and clickable toggles. The constructor copies into its
 * own list just the groups holding at least one waypoint, so group positions index that filtered
 * list rather than the input. Favorite clicks are handled here and written to the secondary
 * database, while visibility, check and info clicks go to a PointAdapter.PointActionListener. Most
 * of these handlers then call notifyDataSetChanged so the rows rebind. Until setListener is
 * called, visibility, check and info clicks do nothing.
 */
package sollerix.lib.maps.data.list;

import sollerix.lib.DebugFlags;
import sollerix.lib.R;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.signs.Work;
import sollerix.lib.signs.WorkList;
import sollerix.lib.tracking.WayPoint;
import sollerix.lib.tracking.WayPointIcons;
import sollerix.lib.utils.LocaleDefaults;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.text.NumberFormat;

public class GroupedPointAdapter extends BaseExpandableListAdapter {
    // def
    private class PointViewHolder {
        public long pointId;
        public ImageView typeIcon;
        public TextView nameView;
        public TextView commentView;
        public ImageView checkedIcon;
        public ImageView viewIcon;
        public ImageView favoriteIcon;
        public TextView idView;
        public ImageView menuIcon;
        public ImageView infoIcon;
    }
    /**
     * Caches a group header's sub-views with the identifier that getGroupView compares against the
     * group before reusing the header.
     */
    private class GroupHolder {
        public long groupId;
        public TextView nameView;
        public ImageView expandIcon;
    }
    // internal
    private Context context;
    /**
     * Formats point ids as whole numbers in the app's default locale for the debug id label.
     */
    private NumberFormat numberFormat;
    /**
     * Filtered list owned by this adapter; every position-based lookup below indexes into it.
     */
    private WorkList groups;
    private WayPointIcons iconResolver;
    private LayoutInflater inflater;
    /**
     * May stay null; the notify helpers then return without calling anything and without
     * refreshing.
     */
    private PointAdapter.PointActionListener listener;
    private String addFavoriteLabel;
    private String removeFavoriteLabel;
    private String infoLabel ;
    public GroupedPointAdapter(Context context, WorkList all) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.numberFormat = NumberFormat.getInstance(LocaleDefaults.getDefaultLocale());
        // With both fraction limits at zero an id prints with no decimals, grouped per locale,
        // e.g. 12345 becomes 12,345 in an English locale.
        this.numberFormat.setMinimumFractionDigits(0);
        this.numberFormat.setMaximumFractionDigits(0);
        this.addFavoriteLabel = context.getString(R.string.action_favorites_add);
        this.removeFavoriteLabel = context.getString(R.string.action_favorites_remove);
        this.infoLabel = context.getString(R.string.action_info);
        // keep only groups that contain points
        this.groups = WorkList.create();
        for ( Work w : all ) {
            if (w.getWpoints().size() > 0) this.groups.add(w);
        }
        this.iconResolver = new WayPointIcons(context, false);
    }
    /**
     * The in-memory flag is flipped first so the SQL reads the new value: a non-favorite point
     * with id 42 produces "update wpoints set favorite = 1 where _id = 42". The handle is closed
     * right after, and the refresh redraws the favorite icon.
     */
    private void toggleFavorite(WayPoint point) {
        point.setFavorite(!point.isFavorite());
        RetryingDatabase secondary = DatabaseManager.getAppSecondary();
        secondary.execSql("update wpoints set favorite = " + (point.isFavorite() ? "1" : "0") + " where _id = " + point.getId() );
        secondary.close();
        super.notifyDataSetChanged();
    }
    /**
     * Unlike the other notify helpers this one does not refresh, since it changes no point state
     * itself.
     */
    private void notifyInfoRequested(WayPoint point, int position) {
        if (this.listener == null) return;
        this.listener.onInfoRequested(point, position);
    }
    /**
     * The listener is expected to change the checked state, and the refresh then redraws the check
     * icon; with no listener nothing happens, not even a refresh.
     */
    private void notifyCheckToggled(WayPoint point) {
        if (this.listener == null) return;
        this.listener.onCheckToggled(point);
        super.notifyDataSetChanged();
    }
    private void notifyVisibilityToggled(WayPoint point) {
        if (this.listener == null) return;
        this.listener.onVisibilityToggled(point);
        super.notifyDataSetChanged();
    }
    // accessors
    public WorkList getGroups() {
        return this.groups;
    }
    /**
     * Scans every group; the break leaves just the inner loop, so if the id occurs in more than
     * one group the match in the last such group is removed. An unknown id changes nothing and
     * sends no refresh. A group emptied here stays in the list, because the constructor's filter
     * is not applied again.
     */
    public void removePointById(long pid) {
        Work group = null;
        int index = -1;
        for (Work w : this.groups) {
            for (int i=0; i<w.getWpoints().size(); i++) {
                if ( w.getWpoints().get(i).getId() == pid ) {
                    group = w;
                    index = i;
                    break;
                }
            }
        }
        if (index < 0) return;
        group.getWpoints().remove(index);
        super.notifyDataSetChanged();
    }
    public void setListener(PointAdapter.PointActionListener value) {
        this.listener = value;
    }
    // implementation
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Positions index the filtered group list first, then that group's waypoint list.
        return this.groups.get(groupPosition).getWpoints().get(childPosition);
    }
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are the waypoint's database id, not its position.
        return this.groups.get(groupPosition).getWpoints().get(childPosition).getId();
    }
    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View view, ViewGroup container) {
        // bind data to view holder
        final WayPoint point = this.groups.get(groupPosition).getWpoints().get(childPosition);
        PointViewHolder holder = null;
        // A recycled view is kept only when its holder was built for this same point id; otherwise
        // it is dropped and a fresh row inflated, so holder fields never belong to another point.
        if (view != null) {
            holder = (PointViewHolder)view.getTag();
            if (holder.pointId != point.getId()) { view = null; holder = null; }
        }
        if (view == null) {
            view = this.inflater.inflate(R.layout.list_item_point, null);
            holder = new PointViewHolder();
            holder.typeIcon = (ImageView)view.findViewById(R.id.imgType);
            holder.nameView = (TextView)view.findViewById(R.id.txtName);
            holder.commentView = (TextView)view.findViewById(R.id.txtComment);
            holder.infoIcon = (ImageView)view.findViewById(R.id.imgInfo);
            holder.checkedIcon = (ImageView)view.findViewById(R.id.imgChecked);
            holder.viewIcon = (ImageView)view.findViewById(R.id.imgView);
            holder.favoriteIcon = (ImageView)view.findViewById(R.id.imgFavorite);
            holder.menuIcon = (ImageView)view.findViewById(R.id.imgMenu);
            // The id label is looked up only when DebugFlags reports debug, and is written under
            // the same check at the end of this method.
            if ( DebugFlags.isDebug() ) holder.idView = (TextView)view.findViewById(R.id.txtId);
            holder.pointId = point.getId();
            view.setTag(holder);
        }
        int iconId = this.iconResolver.getDrawable(point.getSymbol());
        // A zero drawable id means no icon for the symbol, and the image already in the view is
        // left unchanged.
        if (iconId != 0) holder.typeIcon.setImageResource( iconId );
        holder.nameView.setText( point.getName() );
        holder.commentView.setText( point.getComment() );
        holder.viewIcon.setImageResource( point.isVisible() ? R.drawable.ic_btn_show : R.drawable.ic_btn_hide );
        // Listeners are replaced on every bind so each one captures the point currently shown.
        holder.viewIcon.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                notifyVisibilityToggled(point);
            }
        } );
        holder.checkedIcon.setImageResource( point.isChecked() ? R.drawable.ic_btn_check_on : R.drawable.ic_btn_check_off );
        holder.checkedIcon.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                notifyCheckToggled(point);
            }
        } );
        holder.favoriteIcon.setImageResource( point.isFavorite() ? R.drawable.ic_favorite_on_big : R.drawable.ic_favorite_off_big );
        // Layouts without the overflow icon get separate info and favorite click targets;
        // otherwise both actions go through a popup menu.
        if ( holder.menuIcon == null ) {
            holder.infoIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    notifyInfoRequested(point, childPosition);
                }
            } );
            holder.favoriteIcon.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleFavorite(point);
                }
            } );
        } else {
            holder.menuIcon.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The menu is rebuilt on each click: the info entry uses the location-center
                    // id, and a single favorite entry reads add or remove from the current flag.
                    // Either favorite id leads to the same toggle.
                    PopupMenu menu = new PopupMenu(context, view);
                    menu.getMenu().add(0, R.id.action_location_center, 0, infoLabel);
                    if (point.isFavorite()) menu.getMenu().add(0, R.id.action_favorites_remove, 0, removeFavoriteLabel);
                    else menu.getMenu().add(0, R.id.action_favorites_add, 0, addFavoriteLabel);
                    menu.show();
                    menu.setOnMenuItemClickListener( new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            int action = menuItem.getItemId();
                            if (action == R.id.action_favorites_add || action == R.id.action_favorites_remove) toggleFavorite(point);
                            else if (action == R.id.action_location_center) notifyInfoRequested(point, childPosition);
                            // Every menu item click is reported as handled.
                            return true;
                        }
                    } );
                }
            } );
        }
        if ( DebugFlags.isDebug() ) holder.idView.setText(this.numberFormat.format(point.getId()));
        return view;
    }
    @Override
    public int getChildrenCount(int groupPosition) {
        return this.groups.get(groupPosition).getWpoints().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.groups.get(groupPosition);
    }
    @Override
    public int getGroupCount() {
        return this.groups.size();
    }
    @Override
    public long getGroupId(int groupPosition) {
        // Group ids come from the work item, although hasStableIds reports false.
        return this.groups.get(groupPosition).getId();
    }
    @Override
    public View getGroupView(final int position, final boolean isExpanded, View view, ViewGroup container) {
        // bind data to view holder
        final Work group = this.groups.get(position);
        GroupHolder holder = null;
        // A recycled header is reused only when its stored identifier equals this group's id;
        // otherwise a new header is inflated.
        if (view != null) {
            holder = (GroupHolder)view.getTag();
            if (holder.groupId != group.getId()) { view = null; holder = null; }
        }
        if (view == null) {
            view = this.inflater.inflate(R.layout.list_item_header_track, null);
            holder = new GroupHolder();
            holder.groupId = position;
            holder.nameView = (TextView)view.findViewById(R.id.txtName);
            holder.expandIcon = (ImageView)view.findViewById(R.id.imgExpand);
            view.setTag(holder);
        }
        holder.nameView.setText( group.getName() );
        holder.expandIcon.setImageResource( isExpanded ? R.drawable.ic_list_expand_on : R.drawable.ic_list_expand_off );
        return view;
    }

    @Override
    public boolean hasStableIds() {
        // Reporting unstable ids tells the list view not to rely on ids to keep expansion or
        // selection across data changes.
        return false;
    }
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // All child rows are selectable, so clicks on waypoint rows reach the list's child click
        // handling.
        return true;
    }
}
