/*
 * Binds a RouteList to list rows, one per route, showing its type icon, name, color, length and
 * ascent time. Tapping a row's icons flips that route's checked, visible or favorite state and
 * then calls notifyDataSetChanged so the list redraws. Only the favorite flag is written to the
 * database, into the routes table of the secondary app database; checked and visible change only
 * the in-memory Route objects. Info requests go to an optional RouteChangeListener. When the row
 * layout has a menu button, info and favorite are offered through a popup menu; otherwise their
 * icons act directly.
 */
package sollerix.lib.maps.data.list;

import sollerix.lib.R;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.routing.Route;
import sollerix.lib.routing.RouteList;
import sollerix.lib.tracking.TrackingData;

import android.content.Context;
import android.provider.BaseColumns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

public class RouteAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private RouteList routes;
    /**
     * Format strings and menu titles are read from resources once, in the constructor, and reused
     * for every row.
     */
    private String ascentLabel;
    private String addFavoriteLabel;
    private String removeFavoriteLabel;
    private String infoLabel;
    /**
     * Optional; while null, info taps and info menu items do nothing.
     */
    private RouteChangeListener listener;

    /**
     * Receives the route and the row position captured when that row was bound.
     */
    public interface RouteChangeListener {
        void onRouteInfo(Route route, int position);
    }

    public RouteAdapter(final Context context, final RouteList routes) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.routes = routes;
        ascentLabel = context.getString(R.string.label_ascent_time);
        addFavoriteLabel = context.getString(R.string.action_favorites_add);
        removeFavoriteLabel = context.getString(R.string.action_favorites_remove);
        infoLabel = context.getString(R.string.action_info);
    }

    /**
     * Caches a row's child views; routeId records which route the row was built for, so getView
     * can tell whether a recycled row still matches.
     */
    private class RouteHolder {
        long routeId;
        ImageView typeImage;
        TextView nameText;
        TextView lengthText;
        TextView timeText;
        ImageView checkedImage;
        ImageView viewImage;
        ImageView colorImage;
        ImageView favoriteImage;
        ImageView menuImage;
        ImageView infoImage;
    }

    /**
     * Looks the route up by position at click time and flips only its in-memory checked flag;
     * nothing is persisted.
     */
    private void toggleChecked(final int position) {
        final Route route = routes.get(position);
        route.toggleChecked();

        super.notifyDataSetChanged();
    }

    /**
     * The flag is flipped first, then the new value is written as 1 or 0 to the routes row with
     * the same _ID, opening and closing the secondary database on each call.
     */
    private void toggleFavorite(final Route route) {
        route.setFavorite(!route.isFavorite());
        final RetryingDatabase db = DatabaseManager.getAppSecondary();
        db.execSql("update routes set favorite = " + (route.isFavorite() ? "1" : "0") +
                   " where " + BaseColumns._ID + " = " + route.getId());
        db.close();

        super.notifyDataSetChanged();
    }

    private void notifyInfo(final Route route, final int position) {
        if (listener == null)
            return;

        listener.onRouteInfo(route, position);
    }

    /**
     * Splits a count of seconds into minutes and remaining seconds with no hours part: 3725 gives
     * minutes 62 and seconds 5, both passed to the ascent format string.
     */
    private String formatDuration(final long duration) {
        final int seconds = (int)(duration % 60);
        final int minutes = (int)(duration / 60);

        return String.format(ascentLabel, minutes, seconds);
    }

    /**
     * Showing a hidden route first hides every route in the list, itself included, and the toggle
     * then makes it the only visible one; hiding a visible route touches only that route.
     */
    private void toggleVisible(final int position) {
        final Route route = routes.get(position);
        if (!route.isVisible()) {
            for (final Route routeItem: routes) {
                routeItem.setVisible(false);
            }
        }

        route.toggleVisible();
        super.notifyDataSetChanged();
    }

    public RouteList getRoutes() {
        return this.routes;
    }

    /**
     * Locks on the RouteList while searching and removing, so the index found is the one removed;
     * only the first route with the id goes, and an unknown id leaves the list and the view
     * unchanged.
     */
    public void removeRouteById(final long id) {
        synchronized (routes) {
            int index = -1;
            for (int i = 0; i < routes.size(); i++) {
                if (routes.get(i).getId() == id) {
                    index = i;
                    break;
                }
            }
            if (index < 0) return;

            routes.remove(index);
            super.notifyDataSetChanged();
        }
    }

    public void setListener(final RouteChangeListener changeListener) {
        listener = changeListener;
    }

    @Override
    public int getCount() {
        return routes.size();
    }

    @Override
    public Object getItem(final int position) {
        return routes.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // Row ids are route database ids, not positions.
        return routes.get(position).getId();
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        RouteHolder holder = null;
        final Route route = routes.get(position);

        // A recycled row is kept only if its holder was built for this same route; otherwise it is
        // dropped and a fresh row is inflated below.
        if (convertView != null) {
            holder = (RouteHolder)convertView.getTag();
            if (holder != null && holder.routeId != route.getId()) {
                convertView = null;
                holder = null;
            }
        }

        // Inflates whenever no row is left or the row carries no holder tag.
        if (convertView == null || convertView.getTag() == null) {
            convertView = inflater.inflate(R.layout.list_item_route_full, null);
            holder = new RouteHolder();
            holder.routeId = route.getId();

            holder.typeImage = (ImageView)convertView.findViewById(R.id.imgType);
            holder.nameText = (TextView)convertView.findViewById(R.id.txtName);
            holder.lengthText = (TextView)convertView.findViewById(R.id.txtLength);
            holder.timeText = (TextView)convertView.findViewById(R.id.txtTime);
            holder.checkedImage = (ImageView)convertView.findViewById(R.id.imgChecked);
            holder.viewImage = (ImageView)convertView.findViewById(R.id.imgView);
            holder.colorImage = (ImageView)convertView.findViewById(R.id.imgColor);
            holder.favoriteImage = (ImageView)convertView.findViewById(R.id.imgFavorite);
            holder.menuImage = (ImageView)convertView.findViewById(R.id.imgMenu);
            holder.infoImage = (ImageView)convertView.findViewById(R.id.imgInfo);
        }

        holder.typeImage.setBackgroundResource(route.getType().getIconRes());
        holder.nameText.setText(route.getName());
        holder.colorImage.setBackgroundColor(route.getColor());

        holder.lengthText.setText(TrackingData.formatDistanceLines(route.getLength()));

        holder.timeText.setText(formatDuration((long)route.getDuration()));

        holder.checkedImage.setImageResource(route.isChecked() ? R.drawable.ic_btn_check_on : R.drawable.ic_btn_check_off);
        // Handlers capture the position at bind time and look the route up again when tapped, so
        // they act on whatever route sits at that index then.
        holder.checkedImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                toggleChecked(position);
            }
        });

        holder.viewImage.setImageResource(route.isVisible() ? R.drawable.ic_btn_show : R.drawable.ic_btn_hide);
        holder.viewImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                toggleVisible(position);
            }
        });

        holder.favoriteImage.setImageResource(route.isFavorite() ? R.drawable.ic_favorite_on_big : R.drawable.ic_favorite_off_big);

        if (holder.menuImage == null) { // no menu button: info and favorite icons act directly
            holder.infoImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    notifyInfo(route, position);
                }
            });

            holder.favoriteImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    toggleFavorite(route);
                }
            });
        } else {
            // The popup is rebuilt on every tap, so its favorite entry matches the route's current
            // flag: remove when it is a favorite, add otherwise.
            holder.menuImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final PopupMenu popup = new PopupMenu(context, v);
                    // The info entry uses the action_location_center id, which the click handler
                    // below maps to notifyInfo.
                    popup.getMenu().add(Menu.NONE, R.id.action_location_center, Menu.NONE, infoLabel);
                    if (route.isFavorite())
                        popup.getMenu().add(Menu.NONE, R.id.action_favorites_remove, Menu.NONE, removeFavoriteLabel);
                    else
                        popup.getMenu().add(Menu.NONE, R.id.action_favorites_add, Menu.NONE, addFavoriteLabel);

                    popup.show();
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(final MenuItem item) {
                            final int menuItem = item.getItemId();
                            // Both favorite ids simply toggle, so either entry flips the flag;
                            // every item is reported as handled by returning true.
                            if (menuItem == R.id.action_favorites_add || menuItem == R.id.action_favorites_remove)
                                toggleFavorite(route);
                            else if (menuItem == R.id.action_location_center)
                                notifyInfo(route, position);

                            return true;
                        }
                    });
                }
            });
        }

        return convertView;
    }
}
