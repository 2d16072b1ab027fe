/*
 * Feeds a ListView with a mixed list of header rows, a no-favorites placeholder and favorite items
 * (points of interest, tracks, waypoints, adventures, routes and sites) held in a NearbyItems
 * collection. getView picks a builder by entry kind. Each builder inflates its layout, caches the
 * child views in a holder stored as the view tag, and binds the item's fields. Tapping a favorite
 * control flips the item's flag, writes it to the matching database table and calls
 * notifyDataSetChanged so the rows rebind. setLocation and setBearing feed the distance text and
 * arrow rotation, while updatePoiFavorite and updateAdventureFavorite change flags in memory only.
 */
package sollerix.lib.maps.data.adapters;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.routing.Route;
import sollerix.lib.sites.Site;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.tracking.TrailSignCache;
import sollerix.lib.tracking.WayPoint;
import sollerix.lib.tracking.WayPointIcons;
import sollerix.lib.utils.LocaleDefaults;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Iterator;

public class FavoritesAdapter extends BaseAdapter {

    /**
     * Source of all rows: getCount, getItem, getItemId and getView all index into it, and
     * setLocation refreshes its bearings.
     */
    private NearbyItems items;
    private LayoutInflater inflater;
    /**
     * Stays null until setLocation is called with a non-null point, because the constructor hands
     * its location only to NearbyItems. While it is null, site and POI rows hide distance and
     * bearing.
     */
    private TrackPoint location;
    /**
     * Device heading subtracted from each item's bearing to rotate the arrows; it is 0 until
     * setBearing stores a value.
     */
    private float bearing;
    private Context context;
    private String addFavoriteLabel;
    private String removeFavoriteLabel;
    private String showOnMapLabel;
    private String lengthLabel;
    private String durationLabel;
    private String ascentLabel;
    /**
     * Built in the constructor with zero fraction digits, so track distances print as whole
     * numbers.
     */
    private NumberFormat numberFormat;
    /**
     * Optional; POI show-on-map actions do nothing while it is null.
     */
    private PoiActionListener listener;

    private WayPointIcons waypointIcons;

    /**
     * Reads all label strings once, so binding a row does no resource lookups for them. The
     * location and radiusMeters are used only to build the item list.
     */
    public FavoritesAdapter(Context context, TrackPoint location, int radiusMeters) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = new NearbyItems(context, location, radiusMeters);
        this.addFavoriteLabel = context.getString(R.string.action_favorites_add);
        this.removeFavoriteLabel = context.getString(R.string.action_favorites_remove);
        this.showOnMapLabel = context.getString(R.string.action_show_to_map);
        this.lengthLabel = context.getString(R.string.label_length);
        this.durationLabel = context.getString(R.string.label_duration_time);
        this.ascentLabel = context.getString(R.string.label_ascent_time);
        this.numberFormat = NumberFormat.getInstance(LocaleDefaults.getDefaultLocale());
        // With both fraction bounds at 0, format rounds to an integer: 1234.6 becomes 1235,
        // grouped per the default locale.
        this.numberFormat.setMinimumFractionDigits(0);
        this.numberFormat.setMaximumFractionDigits(0);
        this.waypointIcons = new WayPointIcons(context, false);
    }

    /**
     * Splits seconds into hours, minutes and seconds for durationLabel, which takes them in that
     * order: 3725 s gives 1, 2 and 5. Hours are not capped, so 90000 s gives 25 hours.
     */
    private String formatDuration(long totalSeconds) {
        int seconds = (int)(totalSeconds % 60);
        int minutes = (int)((totalSeconds / 60) % 60);
        int hours = (int)((totalSeconds / 60) / 60);
        return String.format(durationLabel, hours, minutes, seconds);
    }

    /**
     * Unlike formatDuration, minutes are not folded into hours: 3725 s gives 62 and 5 for
     * ascentLabel.
     */
    private String formatAscentTime(long totalSeconds) {
        int seconds = (int)(totalSeconds % 60);
        int minutes = (int)(totalSeconds / 60);
        return String.format(ascentLabel, minutes, seconds);
    }

    /**
     * Sets the flag before the database check. If no secondary database is returned, the POI stays
     * marked in memory, nothing is written and the list is not refreshed. Shared by the POI popup
     * menu and togglePoiFavorite.
     */
    private void addPoiFavorite(Poi poi) {
        poi.setFavorite(true);
        RetryingDatabase db = DatabaseManager.getAppSecondary();
        if (db == null) {
            return;
        }
        db.execSql("update pois set favorite = 1 where _id = " + poi.getId());
        db.close();
        super.notifyDataSetChanged();
    }

    /**
     * Mirror of addPoiFavorite that writes 0; the same early return applies when no database is
     * available.
     */
    private void removePoiFavorite(Poi poi) {
        poi.setFavorite(false);
        RetryingDatabase db = DatabaseManager.getAppSecondary();
        if (db == null) {
            return;
        }
        db.execSql("update pois set favorite = 0 where _id = " + poi.getId());
        db.close();
        super.notifyDataSetChanged();
    }

    /**
     * Persists with getDbId but reports to ActivityMap with getId, the id updateAdventureFavorite
     * matches on. The flag is flipped first, so a missing database leaves the new value in memory
     * with no write, no refresh and no map update.
     */
    private void toggleAdventureFavorite(Adventure adventure) {
        adventure.setFavorite(!adventure.isFavorite());
        RetryingDatabase db = DatabaseManager.getAppSecondary();

        if (db == null) {
            return;
        }

        // The flag was flipped above, so this writes the new value.
        db.execSql("update adventures" +
                " set favorite = " + (adventure.isFavorite() ? "1" : "0") +
                " where _id = " + adventure.getDbId());

        db.close();
        super.notifyDataSetChanged();
        // Runs only after the database write and refresh, and passes the new flag value.
        ActivityMap.setItemSelected(adventure.getId(), adventure.isFavorite());
    }

    /**
     * The flag flips before the database check, so with no database the route keeps the new value
     * unsaved and its row is not rebound.
     */
    private void toggleRouteFavorite(Route route) {
        route.setFavorite(!route.isFavorite());
        RetryingDatabase db = DatabaseManager.getAppSecondary();

        if (db == null) {
            return;
        }

        db.execSql("update routes" +
                " set favorite = " + (route.isFavorite() ? "1" : "0") +
                " where _id = " + route.getId());

        db.close();
        super.notifyDataSetChanged();
    }

    /**
     * Unlike the other toggles, this uses the sites database and row id. It changes the flag only
     * after the update is issued, so a missing database leaves the site unchanged.
     */
    private void toggleSiteFavorite(Site site) {
        RetryingDatabase db = DatabaseManager.getSitesSecondary();
        if (db == null) {
            return;
        }
        boolean newValue = !site.isFavorite();
        db.execSql("update sites" +
                " set favorite = " + (newValue ? "1" : "0") +
                " where _id = " + site.getRowId());
        site.setFavorite(newValue);
        super.notifyDataSetChanged();
    }

    /**
     * Same flow as toggleRouteFavorite against the tracks table, keyed by getId.
     */
    private void toggleTrackFavorite(Track track) {
        track.setFavorite(!track.isFavorite());
        RetryingDatabase db = DatabaseManager.getAppSecondary();

        if (db == null) {
            return;
        }

        db.execSql("update tracks" +
                " set favorite = " + (track.isFavorite() ? "1" : "0") +
                " where _id = " + track.getId());

        db.close();
        super.notifyDataSetChanged();
    }

    /**
     * Same flow against the wpoints table, keyed by getId.
     */
    private void toggleWaypointFavorite(WayPoint wayPoint) {
        wayPoint.setFavorite(!wayPoint.isFavorite());
        RetryingDatabase db = DatabaseManager.getAppSecondary();

        if (db == null) {
            return;
        }

        db.execSql("update wpoints" +
                " set favorite = " + (wayPoint.isFavorite() ? "1" : "0") +
                " where _id = " + wayPoint.getId());

        db.close();
        super.notifyDataSetChanged();
    }

    /**
     * Used by the layout with separate favorite and info buttons; picks add or remove from the
     * current flag.
     */
    private void togglePoiFavorite(Poi poi) {
        if (poi.isFavorite()) {
            removePoiFavorite(poi);
        } else {
            addPoiFavorite(poi);
        }
    }

    /**
     * Forwards to the listener and is ignored when none is set.
     */
    private void showPoiOnMap(Poi poi) {
        if (listener == null) {
            return;
        }
        listener.onShowOnMap(poi);
    }


    /**
     * Builds a site row. A new holder records the site's row id; a reused holder keeps the id it
     * was created with.
     */
    public View getSiteView(View convertView, final Site site) {
        final SiteHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_site, null);
            holder = new SiteHolder();
            holder.itemId = site.getRowId();
            holder.image = (ImageView) convertView.findViewById(R.id.imgSite);
            holder.name = (TextView) convertView.findViewById(R.id.txtName);
            holder.region = (TextView) convertView.findViewById(R.id.txtRegion);
            holder.bearing = (ImageView) convertView.findViewById(R.id.imgBearing);
            holder.distance = (TextView) convertView.findViewById(R.id.txtDistance);
            holder.favorite = (ImageView) convertView.findViewById(R.id.imgFavorite);
            convertView.setTag(holder);
        } else {
            holder = (SiteHolder) convertView.getTag();
        }

        holder.image.setImageDrawable(site.getArticleImage());
        holder.name.setText(site.getName());

        // Joins the region parts from last to first with ", ": parts A, B, C give "C, B, A", and
        // an empty array leaves an empty line.
        String region = "";
        String[] regions = site.getRegionParts();
        for (int i = regions.length - 1; i >= 0; i--) {
            if (region.length() > 0) {
                region += ", ";
            }
            region += regions[i];
        }
        holder.region.setText(region);

        holder.favorite.setImageResource(site.isFavorite() ? R.drawable.ic_favorite_on : R.drawable.ic_favorite_off);
        // A new listener is attached on every bind, so the click always targets the site this row
        // currently shows.
        holder.favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSiteFavorite(site);
            }
        });

        // GONE collapses the space these views take, while the POI row uses INVISIBLE.
        if (location == null) {
            holder.bearing.setVisibility(View.GONE);
            holder.distance.setVisibility(View.GONE);
        } else {
            float distance = site.getDistance();

            // Arrow colour by distance in metres, using strict greater-than tests: 150000 gets the
            // plain arrow, 75000 green, 5000 blue, and exactly 1000 falls through to red.
            if (distance > 100 * 1000) {
                holder.bearing.setImageResource(R.drawable.ic_bearing_arrow);
            } else if (distance > 50 * 1000) {
                holder.bearing.setImageResource(R.drawable.ic_bearing_arrow_green);
            } else if (distance > 1 * 1000) {
                holder.bearing.setImageResource(R.drawable.ic_bearing_arrow_blue);
            } else {
                holder.bearing.setImageResource(R.drawable.ic_bearing_arrow_red);
            }

            if (distance < 500) {
                holder.distance.setText(TrackingData.formatAltitude(distance));;
            } else {
                holder.distance.setText(TrackingData.formatDistanceLines(distance));
            }

            holder.distance.setVisibility(View.VISIBLE);
            // The arrow angle is the item's bearing relative to the device heading: a site at 90
            // with heading 30 rotates by 60.
            holder.bearing.setRotation(site.getBearing() - bearing);
            holder.bearing.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    /**
     * Builds an adventure row from its name, length, ascent time, type bitmap, trail sign and loop
     * icon.
     */
    public View getAdventureView(View convertView, final sollerix.lib.maps.data.adventures.Adventure adventure) {
        final AdventureHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_adventure_short, null);
            holder = new AdventureHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.imgType);
            holder.sign = (ImageView) convertView.findViewById(R.id.imgSign);
            holder.direction = (ImageView) convertView.findViewById(R.id.imgAdventureDirectionBig);
            holder.name = (TextView) convertView.findViewById(R.id.txtName);
            holder.length = (TextView) convertView.findViewById(R.id.txtLength);
            holder.time = (TextView) convertView.findViewById(R.id.txtTime);
            holder.ascent = (TextView) convertView.findViewById(R.id.txtAscent);
            holder.descent = (TextView) convertView.findViewById(R.id.txtDescent);
            holder.favorite = (ImageView) convertView.findViewById(R.id.imgFavorite);
            convertView.setTag(holder);
        } else {
            holder = (AdventureHolder) convertView.getTag();
        }


        holder.name.setText(adventure.getName());
        holder.length.setText(TrackingData.formatAltitude(adventure.getLength()));
        // Ascent time is shown in minutes and seconds, without an hours part.
        holder.time.setText(formatAscentTime(adventure.getAscentTime()));

        Bitmap bitmap = SvgBitmap.bitmapFor(adventure, SvgBitmap.ViewType.Big);
        holder.image.setImageBitmap(bitmap);

        Drawable drawable = TrailSignCache.getSign(adventure.getMarker());
        holder.sign.setImageDrawable(drawable);

        holder.direction.setImageResource(adventure.getLoop().getIconRes());

        // The layout may lack the ascent and descent views, so they are filled only when found.
        if (holder.ascent != null) {
            holder.ascent.setText(TrackingData.formatDistance(adventure.getAscent()));
        }
        if (holder.descent != null) {
            // Descent is passed as its absolute value, so a stored -250 shows as 250.
            holder.descent.setText(TrackingData.formatDistance(Math.abs(adventure.getDescent())));
        }

        // The icon comes from the adventure itself rather than from a fixed on/off pair.
        holder.favorite.setImageResource(adventure.getFavoriteIcon());
        holder.favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleAdventureFavorite(adventure);
            }
        });

        return convertView;
    }

    /**
     * Route row whose duration uses the minutes-and-seconds format, so a two-hour route reads as
     * 120 minutes.
     */
    public View getRouteView(View convertView, final Route route) {
        final RouteHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_route_fav, null);
            holder = new RouteHolder();
            holder.itemId = route.getId();
            holder.image = (ImageView) convertView.findViewById(R.id.imgType);
            holder.name = (TextView) convertView.findViewById(R.id.txtName);
            holder.length = (TextView) convertView.findViewById(R.id.txtLength);
            holder.time = (TextView) convertView.findViewById(R.id.txtTime);
            holder.color = (ImageView) convertView.findViewById(R.id.imgColor);
            holder.favorite = (ImageView) convertView.findViewById(R.id.imgFavorite);
            convertView.setTag(holder);
        } else {
            holder = (RouteHolder) convertView.getTag();
        }

        holder.image.setBackgroundResource(route.getType().getIconRes());
        holder.name.setText(route.getName());
        holder.color.setBackgroundColor(route.getColor());
        holder.length.setText(TrackingData.formatDistanceLines(route.getLength()));
        holder.time.setText(formatAscentTime(route.getDuration()));
        holder.favorite.setImageResource(route.isFavorite() ? R.drawable.ic_favorite_on_big : R.drawable.ic_favorite_off_big);
        holder.favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleRouteFavorite(route);
            }
        });
        return convertView;
    }

    /**
     * The layout decides the controls. If it has imgMenu, a popup menu carries the show-on-map and
     * favorite actions; otherwise separate favorite and info buttons do.
     */
    public View getPoiView(View convertView, final Poi poi) {
        final PoiHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_poi, null);
            holder = new PoiHolder();
            holder.itemId = poi.getId();
            holder.image = (ImageView) convertView.findViewById(R.id.imgType);
            holder.name = (TextView) convertView.findViewById(R.id.txtName);
            holder.bearing = (ImageView) convertView.findViewById(R.id.imgBearing);
            holder.distance = (TextView) convertView.findViewById(R.id.txtDistance);
            holder.menu = (ImageView) convertView.findViewById(R.id.imgMenu);
            holder.favorite = (ImageView) convertView.findViewById(R.id.imgFavorite);
            holder.info = (ImageView) convertView.findViewById(R.id.imgInfo);
            // The transparent button background goes only on the controls that take clicks in this
            // layout.
            if (holder.menu != null) {
                holder.menu.setBackgroundResource(R.drawable.button_background_transparent);
            } else {
                holder.favorite.setBackgroundResource(R.drawable.button_background_transparent);
                holder.info.setBackgroundResource(R.drawable.button_background_transparent);
            }
            convertView.setTag(holder);
        } else {
            holder = (PoiHolder) convertView.getTag();
        }

        holder.image.setImageResource(poi.getImage());
        holder.name.setText(poi.getName());

        // INVISIBLE keeps the space the arrow and distance occupy, unlike GONE in the site row.
        if (location == null) {
            holder.bearing.setVisibility(View.INVISIBLE);
            holder.distance.setVisibility(View.INVISIBLE);
        } else {
            float distance = poi.getDistance();

            // Same thresholds as the site row, but every distance here goes through
            // formatDistanceLines.
            if (distance > 100 * 1000) {
                holder.bearing.setImageResource(R.drawable.ic_bearing_arrow);
            } else if (distance > 50 * 1000) {
                holder.bearing.setImageResource(R.drawable.ic_bearing_arrow_green);
            } else if (distance > 1 * 1000) {
                holder.bearing.setImageResource(R.drawable.ic_bearing_arrow_blue);
            } else {
                holder.bearing.setImageResource(R.drawable.ic_bearing_arrow_red);
            }

            holder.distance.setText(TrackingData.formatDistanceLines(distance));
            holder.distance.setVisibility(View.VISIBLE);

            holder.bearing.setRotation(poi.getBearing() - bearing);
            holder.bearing.setVisibility(View.VISIBLE);
        }

        if (holder.menu != null) {
            // In menu mode the favorite icon only displays the state; the state is changed through
            // the menu.
            holder.favorite.setImageResource(poi.isFavorite() ? R.drawable.ic_favorite_on : R.drawable.ic_favorite_off);
            holder.menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The menu is rebuilt on each click so its entries match the POI's current
                    // flag; show-on-map appears only when hasInfo is true.
                    final PopupMenu menu = new PopupMenu(context, v);
                    if (poi.hasInfo()) {
                        menu.getMenu().add(Menu.NONE, R.id.action_location_center, Menu.NONE, showOnMapLabel);
                    }

                    if (poi.isFavorite()) {
                        menu.getMenu().add(Menu.NONE, R.id.action_favorites_remove, Menu.NONE, removeFavoriteLabel);
                    } else {
                        menu.getMenu().add(Menu.NONE, R.id.action_favorites_add, Menu.NONE, addFavoriteLabel);
                    }
                    menu.show();
                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            int itemId = item.getItemId();
                            if (itemId == R.id.action_favorites_add) {
                                addPoiFavorite(poi);
                            } else if (itemId == R.id.action_favorites_remove) {
                                removePoiFavorite(poi);
                            } else if (itemId == R.id.action_location_center) {
                                showPoiOnMap(poi);
                            }
                            // Returns true for every item, consuming the click even for ids it
                            // does not handle.
                            return true;
                        }
                    });
                }
            });
        } else {
            // Button mode uses the big icons. Each tap on the favorite button toggles the flag,
            // and the info button forwards to the listener.
            holder.favorite.setImageResource(poi.isFavorite() ? R.drawable.ic_favorite_on_big : R.drawable.ic_favorite_off_big);
            holder.favorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    togglePoiFavorite(poi);
                }
            });
            holder.info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPoiOnMap(poi);
                }
            });
        }
        return convertView;
    }

    /**
     * Track row in which the ascent view holds the track's duration in hours, minutes and seconds.
     */
    public View getTrackView(View convertView, final Track track) {
        final TrackHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_track_fav, null);
            holder = new TrackHolder();
            holder.image = (ImageView)convertView.findViewById(R.id.imgType);
            holder.name = (TextView)convertView.findViewById(R.id.txtName);
            holder.length = (TextView)convertView.findViewById(R.id.txtLength);
            holder.ascent = (TextView)convertView.findViewById(R.id.txtAscent);
            holder.color = (ImageView)convertView.findViewById(R.id.imgColor);
            holder.favorite = (ImageView)convertView.findViewById(R.id.imgFavorite);
            holder.favorite.setBackgroundResource(R.drawable.button_background_transparent);
            holder.itemId = track.getId();
            convertView.setTag(holder);
        } else {
            holder = (TrackHolder) convertView.getTag();
        }

        // An adventure type of 0 falls back to the activity type when choosing the icon.
        int type = track.getAdvType();
        if (type == 0) {
            type = track.getActType();
        }

        holder.image.setImageBitmap(SvgBitmap.adventureBitmap(type, track.getTrackTypeDif(), SvgBitmap.ViewType.Big));
        holder.name.setText(track.getName());
        // lengthLabel receives the distance already rounded to a whole number by numberFormat.
        holder.length.setText(String.format(lengthLabel, numberFormat.format(track.getDistance())));
        holder.ascent.setText(formatDuration(track.getDuration()));
        holder.favorite.setImageResource(track.isFavorite() ? R.drawable.ic_favorite_on_big : R.drawable.ic_favorite_off_big);
        holder.favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleTrackFavorite(track);
            }
        });
        holder.color.setBackgroundColor(track.getColor());
        return convertView;
    }

    /**
     * Waypoint row showing the symbol icon, name, comment and a favorite toggle.
     */
    public View getWaypointView(View convertView, final WayPoint wayPoint) {
        final WaypointHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_point_fav, null);
            holder = new WaypointHolder();
            holder.image = (ImageView)convertView.findViewById(R.id.imgType);
            holder.name = (TextView)convertView.findViewById(R.id.txtName);
            holder.comment = (TextView)convertView.findViewById(R.id.txtComment);
            holder.favorite = (ImageView)convertView.findViewById(R.id.imgFavorite);
            holder.favorite.setBackgroundResource(R.drawable.button_background_transparent);
            holder.itemId = wayPoint.getId();
            convertView.setTag(holder);
        } else {
            holder = (WaypointHolder)convertView.getTag();
        }

        // A symbol with no known icon yields 0, and the image is then left as it was.
        int drawable = waypointIcons.getDrawable(wayPoint.getSymbol());
        if (drawable != 0) {
            holder.image.setImageResource(drawable);
        }
        holder.name.setText(wayPoint.getName());
        holder.comment.setText(wayPoint.getComment());

        holder.favorite.setImageResource(wayPoint.isFavorite() ? R.drawable.ic_favorite_on_big : R.drawable.ic_favorite_off_big);
        holder.favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleWaypointFavorite(wayPoint);
            }
        });
        return convertView;
    }

    /**
     * A value equal to Float.MIN_VALUE, the smallest positive float, is ignored and the previous
     * heading is kept. Any other value rebinds all rows.
     */
    public void setBearing(float bearing) {
        if (bearing == Float.MIN_VALUE) {
            return;
        }
        this.bearing = bearing;
        super.notifyDataSetChanged();
    }

    /**
     * Null is ignored, so once a location is set the rows keep showing distances. The items'
     * bearings are recomputed from the new point before the rows rebind.
     */
    public void setLocation(TrackPoint location) {
        if (location == null) {
            return;
        }
        this.location = location;
        items.updateBearings(location);
        super.notifyDataSetChanged();
    }

    public void setListener(PoiActionListener listener) {
        this.listener = listener;
    }

    /**
     * Applies a POI flag changed elsewhere. Only the first POI with this id is updated, nothing is
     * written to the database, and with no match the list is not refreshed.
     */
    public void updatePoiFavorite(long id, boolean newValue) {
        Iterator<ListEntry> iterator = items.iterator();
        while (iterator.hasNext()) {
            ListEntry entry = iterator.next();
            if (!(entry.getItem() instanceof Poi)) {
                continue;
            }
            Poi poi = (Poi) entry.getItem();
            if (poi.getId() == id) {
                poi.setFavorite(newValue);
                super.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Matches on getId(), the same id passed to setItemSelected, not on the database id.
     * Nothing is persisted here.
     */
    public void updateAdventureFavorite(long id, boolean newValue) {
        Iterator<ListEntry> iterator = items.iterator();
        while (iterator.hasNext()) {
            ListEntry entry = iterator.next();
            if (!(entry.getItem() instanceof sollerix.lib.maps.data.adventures.Adventure)) {
                continue;
            }
            Adventure adventure = (Adventure) entry.getItem();
            // Stops at the first match; without a match no refresh happens.
            if (adventure.getId() == id) {
                adventure.setFavorite(newValue);
                super.notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the entry, the same value the holders store in itemId.
        return items.get(position).getId();
    }



    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ListEntry entry = items.get(position);

        // A holder can't be both kinds, so a recycled view never survives these checks
        if (convertView != null) {
            ItemHolder item = (ItemHolder)convertView.getTag();
            if (!(item instanceof HeaderHolder) || item.itemId != entry.getId()) {
                convertView = null;
            }
            if (!(item instanceof NoFavoritesHolder) || item.itemId != entry.getId()) {
                convertView = null;
            }
        }

        // Header and placeholder entries are tested before the item types, so they never reach the
        // item builders.
        if (entry.isHeader()) {
            HeaderHolder listHolder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_header, null);
                listHolder = new HeaderHolder();
                listHolder.itemId = entry.getId();
                listHolder.name = (TextView) convertView.findViewById(R.id.txtName);
                convertView.setTag(listHolder);
            } else {
                listHolder = (HeaderHolder) convertView.getTag();
            }

            // Headers and the placeholder show only the entry's text.
            listHolder.name.setText(entry.getText());
        } else if (entry.isNoFavorites()) {
            NoFavoritesHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_no_favorites, null);
                holder = new NoFavoritesHolder();
                holder.itemId = entry.getId();
                holder.title = (TextView) convertView.findViewById(R.id.txtTitle);
                convertView.setTag(holder);
            } else {
                holder = (NoFavoritesHolder) convertView.getTag();
            }
            holder.title.setText(entry.getText());
        } else if (entry.getItem() instanceof Poi) {
            convertView = getPoiView(convertView, (Poi) entry.getItem());
        } else if (entry.getItem() instanceof Track) {
            convertView = getTrackView(convertView, (Track)entry.getItem());
        } else if (entry.getItem() instanceof WayPoint) {
            convertView = getWaypointView(convertView, (WayPoint)entry.getItem());
        } else if (entry.getItem() instanceof sollerix.lib.maps.data.adventures.Adventure) {
            convertView = getAdventureView(convertView, (Adventure)entry.getItem());
        } else if (entry.getItem() instanceof sollerix.lib.routing.Route) {
            convertView = getRouteView(convertView, (Route)entry.getItem());
        } else if (entry.getItem() instanceof sollerix.lib.sites.Site) {
            convertView = getSiteView(convertView, (Site)entry.getItem());
        }
        return convertView;
    }

    /**
     * Base of every row holder. itemId is set once when the row is inflated and is compared
     * against the entry id in getView.
     */
    private abstract class ItemHolder {
        public long itemId;
    }

    private class HeaderHolder extends ItemHolder {
        public TextView name;
    }

    private class NoFavoritesHolder extends ItemHolder {
        public TextView title;
    }

    private class PoiHolder extends ItemHolder {
        public TextView name;
        public TextView distance;
        public ImageView image;
        public ImageView bearing;
        public ImageView menu;
        public ImageView favorite;
        public ImageView info;
    }

    private class TrackHolder extends ItemHolder {
        public ImageView image;
        public TextView name;
        public TextView length;
        public TextView ascent;
        public ImageView color;
        public ImageView favorite;
    }

    private class WaypointHolder extends ItemHolder {
        public ImageView image;
        public TextView name;
        public TextView comment;
        public ImageView favorite;
    }

    private class AdventureHolder extends ItemHolder {
        public ImageView image;
        public ImageView sign;
        public ImageView direction;
        public TextView name;
        public TextView length;
        public TextView time;
        public TextView ascent;
        public TextView descent;
        public ImageView favorite;
    }

    private class RouteHolder extends ItemHolder {
        ImageView image;
        TextView name;
        TextView length;
        TextView time;
        ImageView color;
        ImageView favorite;
    }

    private class SiteHolder extends ItemHolder {
        ImageView image;
        TextView name;
        TextView region;
        ImageView bearing;
        TextView distance;
        ImageView favorite;
    }


    /**
     * Callback for the POI show-on-map action, fired from the popup menu or the info button.
     */
    public interface PoiActionListener {
        void onShowOnMap(Poi poi);
    }
}
