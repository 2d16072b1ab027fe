/*
 * Binds a flat list of waypoints to rows in one of two layouts: a simple one with icon, name,
 * comment and an info button, or a full one adding visibility, check and favorite icons and, when
 * the layout has it, an overflow menu. The adapter keeps the reference to the list it was given,
 * so removePointById also changes the caller's list. Visibility, check and info clicks go to the
 * PointActionListener set through setListener, while favorite toggles are handled here and stored
 * in the secondary database. State-changing actions then call notifyDataSetChanged so the rows
 * rebind.
 */
package sollerix.lib.maps.data.list;

import sollerix.lib.DebugFlags;
import sollerix.lib.R;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.tracking.WayPoint;
import sollerix.lib.tracking.WayPointIcons;
import sollerix.lib.tracking.WayPointList;
import sollerix.lib.utils.LocaleDefaults;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.text.NumberFormat;

public class PointAdapter extends BaseAdapter {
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
    // interface
    public interface PointActionListener {
        public void onVisibilityToggled(WayPoint point);
        public void onCheckToggled(WayPoint point);
        public void onInfoRequested(WayPoint point, int adapterId);
    }
    // internal
    private Context context;
    private NumberFormat numberFormat;
    private WayPointList points;
    private WayPointIcons iconResolver;
    private LayoutInflater inflater;
    private PointActionListener listener;
    /**
     * Chosen once from simple, so every row this adapter inflates uses the same layout.
     */
    private int layoutId;
    private String addFavoriteLabel;
    private String removeFavoriteLabel;
    private String infoLabel ;
    /**
     * When true, getView neither looks up nor binds the toggle, favorite, menu or id views.
     */
    private boolean simple;
    public PointAdapter(Context context, WayPointList points, boolean simple) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.numberFormat = NumberFormat.getInstance(LocaleDefaults.getDefaultLocale());
        this.numberFormat.setMinimumFractionDigits(0);
        this.numberFormat.setMaximumFractionDigits(0);
        this.addFavoriteLabel = context.getString(R.string.action_favorites_add);
        this.removeFavoriteLabel = context.getString(R.string.action_favorites_remove);
        this.infoLabel = context.getString(R.string.action_info);
        this.points = points;
        this.iconResolver = new WayPointIcons(context, false);
        this.simple = simple;
        this.layoutId = simple ? R.layout.list_item_point_simple : R.layout.list_item_point;
    }
    /**
     * Writes 0 or 1 from the already flipped flag, e.g. unmarking point 7 runs "update wpoints set
     * favorite = 0 where _id = 7", then closes the handle and refreshes so the favorite icon
     * follows.
     */
    private void toggleFavorite(WayPoint point) {
        point.setFavorite(!point.isFavorite());
        RetryingDatabase secondary = DatabaseManager.getAppSecondary();
        secondary.execSql("update wpoints set favorite = " + (point.isFavorite() ? "1" : "0") + " where _id = " + point.getId() );
        secondary.close();
        super.notifyDataSetChanged();
    }
    private void notifyInfoRequested(WayPoint point, int position) {
        if (this.listener == null) return;
        this.listener.onInfoRequested(point, position);
    }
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
    public WayPointList getPoints() {
        return this.points;
    }
    // modificators
    public void removePointById(long pid) {
        int index = -1;
        for (int i=0; i<this.points.size(); i++) {
            if ( this.points.get(i).getId() == pid ) {
                index = i;
                break;
            }
        }
        if (index < 0) return;
        this.points.remove(index);
        super.notifyDataSetChanged();
    }
    public void setListener(PointActionListener value) {
        this.listener = value;
    }
    // implementation
    @Override
    public int getCount() {
        return this.points.size();
    }
    @Override
    public Object getItem(int i) {
        return this.points.get(i);
    }
    @Override
    public long getItemId(int i) {
        // Item ids are database ids, whereas the callbacks bound in getView report positions.
        return this.points.get(i).getId();
    }
    @Override
    public View getView(final int position, View view, ViewGroup container) {
        // bind data to view holder
        final WayPoint point = this.points.get(position);
        PointViewHolder holder = null;
        // A recycled row is kept only if it was built for this same point id; otherwise a new row
        // is inflated, which keeps holder fields tied to one point.
        if (view != null) {
            holder = (PointViewHolder)view.getTag();
            if (holder.pointId != point.getId()) { view = null; holder = null; }
        }
        if (view == null) {
            view = this.inflater.inflate(this.layoutId, null);
            holder = new PointViewHolder();
            holder.typeIcon = (ImageView)view.findViewById(R.id.imgType);
            holder.nameView = (TextView)view.findViewById(R.id.txtName);
            holder.commentView = (TextView)view.findViewById(R.id.txtComment);
            holder.infoIcon = (ImageView)view.findViewById(R.id.imgInfo);
            // Simple rows get just the four basic views.
            if ( !this.simple ) {
                holder.checkedIcon = (ImageView)view.findViewById(R.id.imgChecked);
                holder.viewIcon = (ImageView)view.findViewById(R.id.imgView);
                holder.favoriteIcon = (ImageView)view.findViewById(R.id.imgFavorite);
                holder.menuIcon = (ImageView)view.findViewById(R.id.imgMenu);
                if ( DebugFlags.isDebug() ) holder.idView = (TextView)view.findViewById(R.id.txtId);
            }
            holder.pointId = point.getId();
            view.setTag(holder);
        }
        int iconId = this.iconResolver.getDrawable(point.getSymbol());
        // A zero drawable id leaves whatever icon the view already shows.
        if (iconId != 0) holder.typeIcon.setImageResource( iconId );
        holder.nameView.setText( point.getName() );
        holder.commentView.setText( point.getComment() );
        // In simple mode the info icon is the only click target bound.
        if ( this.simple ) {
            holder.infoIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    notifyInfoRequested(point, position);
                }
            });
        } else {
            holder.viewIcon.setImageResource(point.isVisible() ? R.drawable.ic_btn_show : R.drawable.ic_btn_hide);
            holder.viewIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    notifyVisibilityToggled(point);
                }
            });
            holder.checkedIcon.setImageResource(point.isChecked() ? R.drawable.ic_btn_check_on : R.drawable.ic_btn_check_off);
            holder.checkedIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    notifyCheckToggled(point);
                }
            });
            holder.favoriteIcon.setImageResource(point.isFavorite() ? R.drawable.ic_favorite_on_big : R.drawable.ic_favorite_off_big);
            // Without an overflow icon, info and favorite are direct click targets; with it, both
            // move into a popup menu.
            if (holder.menuIcon == null) {
                holder.infoIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        notifyInfoRequested(point, position);
                    }
                });
                holder.favoriteIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggleFavorite(point);
                    }
                });
            } else {
                holder.menuIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Built on each click: the info entry reuses the location-center id, and
                        // the single favorite entry shows add or remove from the current flag;
                        // both favorite ids lead to toggleFavorite.
                        PopupMenu menu = new PopupMenu(context, view);
                        menu.getMenu().add(0, R.id.action_location_center, 0, infoLabel);
                        if (point.isFavorite())
                            menu.getMenu().add(0, R.id.action_favorites_remove, 0, removeFavoriteLabel);
                        else menu.getMenu().add(0, R.id.action_favorites_add, 0, addFavoriteLabel);
                        menu.show();
                        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                int action = menuItem.getItemId();
                                if (action == R.id.action_favorites_add || action == R.id.action_favorites_remove)
                                    toggleFavorite(point);
                                else if (action == R.id.action_location_center)
                                    notifyInfoRequested(point, position);
                                // Every menu item click is reported as handled.
                                return true;
                            }
                        });
                    }
                });
            }
            // Sits inside the full-layout branch, matching the lookup above, so idView is set only
            // where it was looked up.
            if ( DebugFlags.isDebug() ) holder.idView.setText(this.numberFormat.format(point.getId()));
        }
        return view;
    }
}
