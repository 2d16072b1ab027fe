/*
 * Represents a navigation route between two track points. It holds the route's type, measurements,
 * display flags and point list, and maps it to and from the routes and routepoints tables. Rows
 * are read through the Cursor or id constructors. saveWithProgress writes the route row first and
 * then, when asked, replaces the points, keyed by the row id it got back. export feeds received
 * route text to a RouteParser and stores the route with its points when the parse leaves any
 * points. The nested enums map stored integer codes back to route types and sources.
 */
package sollerix.lib.routing;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.download.AdventureTileDownloadService;
import sollerix.lib.download.BoundingBox;
import sollerix.lib.maps.map.MapRegion;
import sollerix.lib.routing.parser.RouteParser;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackPointList;
import sollerix.lib.utils.DateTime;
import sollerix.lib.utils.FileUtils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;

import java.io.File;

public class Route {
    /**
     * Shared route that getCurrent returns; getVisibleRoute prefers it over a database lookup.
     */
    public static Route current;
    private long id;
    private String name = "";
    private RouteSource source;
    private TrackPoint from;
    private TrackPoint to;
    private RouteType type;
    private double length;
    private int duration;
    private long time;
    private int eleLimit;
    private int color;
    private boolean avoidTolls;
    private int width;
    private boolean visible;
    private boolean checked;
    private boolean favorite;
    /**
     * Bounds that are read back from the stored min/max columns and written again on save; a new
     * route starts with an all-zero box.
     */
    private BoundingBox bounds = new BoundingBox(0.0, 0.0, 0.0, 0.0);
    /**
     * Computed from the point list on the first call to getCachedBounds and kept after that, so
     * points added later do not change it.
     */
    private BoundingBox cachedBounds;
    private TrackPointList points = new TrackPointList();
    /**
     * Receives whole-number percentages while saveWithProgress inserts points; export sets it.
     */
    public ExportProgressListener progressListener;

    /**
     * Index 0 selects the type whose code is 0, and a null dimension string leaves length and
     * duration at zero.
     */
    public Route() {
        this(0, null, null, "");
    }

    /**
     * When no row has this id, the fields keep their default values.
     */
    public Route(long id) {
        loadById(id);
    }

    /**
     * The cursor must already be positioned on a routes row; it is neither moved nor closed here.
     */
    public Route(Cursor c) {
        fillFromCursor(c);
    }

    // dimensionString has the form "<length>-<duration>"
    public Route(int index, TrackPoint from, TrackPoint to, String dimensionString) {
        // The index is used as a RouteType code, and unknown codes fall back to Fastest. Each half
        // is parsed with parseIntOrZero, so "1520-900" gives length 1520 and duration 900, while a
        // string with no dash leaves both at zero.
        this(RouteType.fromCode(index), from, to);
        if (dimensionString != null) {
            int dash = dimensionString.indexOf("-");
            if (dash < 0) {
                return;
            }
            this.length = parseIntOrZero(dimensionString.substring(0, dash));
            this.duration = parseIntOrZero(dimensionString.substring(dash+1));
        }
    }

    /**
     * Takes the default color from the type, stamps the current time and uses a line width of 8;
     * length, duration and the point list stay empty.
     */
    public Route(RouteType type, TrackPoint from, TrackPoint to) {
        this.type = type;
        this.color = this.type.getColor();
        this.time = new DateTime().getTimeInMillis();
        this.width = 8;
        this.from = from;
        this.to = to;
    }

    public static Route getCurrent() {
        return current;
    }

    /**
     * Converts a count into a percentage with integer division, so 37 of 150 gives 24. Its only
     * caller is inside the point loop, so total is at least 1 there.
     */
    private void reportProgress(int total, int current) {
        if(this.progressListener == null) {
            return;
        }
        this.progressListener.onExportProgress(current * 100 / total);
    }

    /**
     * Opens the primary database just for this lookup and closes it afterwards.
     */
    private void loadById(long id) {
        RetryingDatabase database = DatabaseManager.getAppPrimary();
        loadRow(id, database);
        database.close();
    }

    private void loadRow(long id, RetryingDatabase database) {
        Cursor c = database.rawQuery("select * from routes where _id = " + id, null);
        // Only the first matching row is used; with no match the object keeps its defaults.
        if(c.moveToFirst()) {
            fillFromCursor(c);
        }
        c.close();
    }

    /**
     * Copies each stored column into a field, so the cursor must contain all of these columns.
     * Integer flag columns become booleans by comparing them with zero, and the four min/max
     * columns rebuild the bounds box.
     */
    private void fillFromCursor(Cursor c) {
        id = c.getLong(c.getColumnIndex("_id"));
        name = c.getString(c.getColumnIndex("name"));
        time = c.getLong(c.getColumnIndex("time"));
        duration = c.getInt(c.getColumnIndex("duration"));
        length = c.getInt(c.getColumnIndex("length"));
        type = RouteType.fromCode(c.getInt(c.getColumnIndex("route_type")));
        double latitude = c.getDouble(c.getColumnIndex("from_lat"));
        double longitude = c.getDouble(c.getColumnIndex("from_lng"));
        from = new TrackPoint(latitude, longitude);
        latitude = c.getDouble(c.getColumnIndex("to_lat"));
        longitude = c.getDouble(c.getColumnIndex("to_lng"));
        to = new TrackPoint(latitude, longitude);
        color = c.getInt(c.getColumnIndex("color"));
        eleLimit = c.getInt(c.getColumnIndex("ele_limit"));
        // index first holds the column position and is then reused for the stored flag value; the
        // same pattern repeats for each flag below.
        int index = c.getColumnIndex("avoid_tolls");
        index = c.getInt(index);
        avoidTolls = index != 0;
        width = c.getInt(c.getColumnIndex("width"));
        index = c.getColumnIndex("visible");
        index = c.getInt(index);
        visible = index != 0;
        index = c.getColumnIndex("checked");
        index = c.getInt(index);
        checked = index != 0;
        index = c.getColumnIndex("favorite");
        index = c.getInt(index);
        favorite = index != 0;
        double minLat = c.getDouble(c.getColumnIndex("min_lat"));
        double minLng = c.getDouble(c.getColumnIndex("min_lng"));
        double maxLat = c.getDouble(c.getColumnIndex("max_lat"));
        double maxLng = c.getDouble(c.getColumnIndex("max_lng"));
        bounds = new BoundingBox(minLat, minLng, maxLat, maxLng);
    }

    /**
     * Returns 0 for null, empty or non-numeric text: "12a" gives 0 and "-5" gives -5.
     */
    private int parseIntOrZero(String value) {
        if (value == null || value.length() == 0) {
            return 0;
        }
        int j = 0;
        try {
            j = Integer.parseInt(value);
        }
        catch (Exception q) {
            return 0;
        }
        return j;
    }

    /**
     * Returns the in-memory current route if there is one. Otherwise it loads the first row
     * flagged visible, and it returns null when neither exists.
     */
    public static Route getVisibleRoute() {
        Route r = null;
        r = getCurrent();
        if(r == null) {
            RetryingDatabase database = DatabaseManager.getAppPrimary();
            Cursor c = database.rawQuery("select * from routes where visible = 1", null);
            if(c.moveToFirst()) {
                r = new Route(c);
            }
            c.close();
            database.close();
        }
        return r;
    }

    /**
     * Left-pads with zeros to at least four characters: 500 gives "0500", and 12345 stays "12345".
     */
    public static String zeroPad(int value) {
        String padded = Integer.toString(value);
        while(padded.length() < 4) {
            padded = "0" + padded;
        }
        return padded;
    }

    /**
     * Fills missing endpoints from the first and last points so that saving can read their
     * coordinates. With an empty point list nothing changes, so from and to must already be set.
     */
    private void ensureEndpoints() {
        if(points.size() == 0) {
            return;
        }
        if(bounds == null) {
            bounds = getBounds();
        }
        if (from == null) {
            from = points.get(0);
        }
        if(to == null) {
            to = points.get(points.size() - 1);
        }
    }

    /**
     * Tracks min and max latitude and longitude in a single pass, with Double.MAX_VALUE marking a
     * value not yet set. For points (38.0, 23.7) and (37.9, 23.9) the box spans latitude 37.9 to
     * 38.0 and longitude 23.7 to 23.9. An empty list leaves all four values at Double.MAX_VALUE.
     */
    private void computeBounds() {
        double latitude = Double.MAX_VALUE, latitude1 = Double.MAX_VALUE, longitude = Double.MAX_VALUE, longitude1 = Double.MAX_VALUE;
        for (TrackPoint point : this.points) {
            if (latitude == Double.MAX_VALUE || latitude > point.getLatitude()) {
                latitude = point.getLatitude();
            }
            if (latitude1 == Double.MAX_VALUE || latitude1 < point.getLatitude()) {
                latitude1 = point.getLatitude();
            }
            if (longitude == Double.MAX_VALUE || longitude > point.getLongitude()) {
                longitude = point.getLongitude();
            }
            if (longitude1 == Double.MAX_VALUE || longitude1 < point.getLongitude()) {
                longitude1 = point.getLongitude();
            }
        }
        this.cachedBounds = new BoundingBox(new org.oscim.core.BoundingBox(latitude, longitude, latitude1, longitude1));
    }

    /**
     * Passes no external listener; progressListener, when set, still receives percentages.
     */
    public long save(RetryingDatabase conn, boolean withPoints) {
        return saveWithProgress(conn, withPoints, null);
    }

    public long saveWithProgress(RetryingDatabase conn, boolean withPoints, SaveProgressListener progress) {
        // All rows are cleared before the write, so this row, written below with visible = 1, ends
        // up the only visible one.
        if (visible) {
            conn.execSql("update routes set visible = 0");
        }
        // Must run before the values are built, because from and to are dereferenced below.
        ensureEndpoints();
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("time", time);
        values.put("duration", duration);
        values.put("length", length);
        values.put("route_type", type.getCode());
        values.put("from_lat", from.getLatitude());
        values.put("from_lng", from.getLongitude());
        values.put("to_lat", to.getLatitude());
        values.put("to_lng", to.getLongitude());
        values.put("color", color);
        values.put("ele_limit", eleLimit);
        values.put("avoid_tolls", avoidTolls ? 1 : 0);
        values.put("width", width);
        values.put("visible", visible ? 1 : 0);
        values.put("checked", checked ? 1 : 0);
        values.put("favorite", favorite ? 1 : 0);
        values.put("max_lat", bounds.getMaxLatitude());
        values.put("min_lat", bounds.getMinLatitude());
        values.put("max_lng", bounds.getMaxLongitude());
        values.put("min_lng", bounds.getMinLongitude());
        boolean existing = false;
        // An id of 0 marks an unsaved route. It is inserted and takes the new row id, which the
        // point rows below reference; any other id updates the row in place.
        if(id == 0) {
            id = conn.insert("routes", null, values);
        }
        else {
            conn.update("routes", values, "_id = " + id, null);
            existing = true;
        }
        if(withPoints) {
            int sizeP = points.size();
            // an existing route gets its stored points replaced
            if (existing) {
                conn.execSql("delete from routepoints where route_id = " + id);
            }
            int count = 0;
            sizeP = points.size();
            // Each point is a separate insert followed by a progress report, so 200 points give
            // 200 callbacks that end at 100 percent.
            for(TrackPoint point : points) {
                values = new ContentValues();
                values.put("route_id", id);
                values.put("lat", point.getLatitude());
                values.put("lng", point.getLongitude());
                values.put("alt", point.getAltitude());
                values.put("speed", point.getSpeed());
                values.put("direction_id", 0);
                conn.insert("routepoints", null, values);
                count++;
                reportProgress(sizeP, count);
                if (progress != null) {
                    progress.onSaveProgress(sizeP, count);
                }
            }
        }
        return id;
    }

    /**
     * Uses the secondary database and closes it. The id comes from the field, which save has set
     * for a new route.
     */
    public long saveToDatabase(boolean withPoints) {
        RetryingDatabase db = DatabaseManager.getAppSecondary();
        save(db, withPoints);
        db.close();
        return id;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public TrackPoint getFrom() {
        return from;
    }

    public TrackPoint getTo() {
        return to;
    }

    public double getLength() {
        return length;
    }

    public void setLength(double length) {
        this.length = length;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public RouteType getType() {
        return type;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * Stores the flag and writes it through at once, but only for a route that already has a row.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
        persistVisibility();
    }

    /**
     * Does nothing for an unsaved route (id 0); its flag is written later by save.
     */
    public void persistVisibility() {
        if(id == 0) {
            return;
        }
        RetryingDatabase database = DatabaseManager.getAppSecondary();
        updateVisibility(database);
        database.close();
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setEleLimit(int eleLimit) {
        this.eleLimit = eleLimit;
    }

    /**
     * Requires an available type and both length and duration above zero, so a dimension entry
     * that failed to parse makes the route unusable.
     */
    public boolean isUsable() {
        if(!this.type.isAvailable()) {
            return false;
        }
        return (length > 0 && duration > 0);
    }

    public void setAvoidTolls(boolean avoidTolls) {
        this.avoidTolls = avoidTolls;
    }

    public RouteSource getSource() {
        return source;
    }

    public void setSource(RouteSource source) {
        this.source = source;
    }

    public BoundingBox getBounds() {
        return this.bounds;
    }

    public void setBounds(BoundingBox bounds) {
        this.bounds = bounds;
    }

    public TrackPointList getPoints() {
        return this.points;
    }

    public void addPoint(TrackPoint p) {
        if(this.points == null) {
            this.points = new TrackPointList();
        }
        this.points.add(p);
    }

    /**
     * Passes this route's id to the tile download service unless that service is already active.
     * On API 26 and later the service is started as a foreground service.
     */
    public void startTileDownload(Context activity) {
        if(AdventureTileDownloadService.isActive()) {
            return;
        }
        Intent serviceIntent = new Intent(activity, AdventureTileDownloadService.class);
        serviceIntent.putExtra("route_command", getId());
        if(Build.VERSION.SDK_INT >= 26) {
            activity.startForegroundService(serviceIntent);
        }
        else {
            activity.startService(serviceIntent);
        }
    }

    /**
     * Goes through setVisible so that the new state is persisted as well.
     */
    public void toggleVisible() {
        this.setVisible(!this.isVisible());
    }

    /**
     * Unlike setChecked, which changes only the field, this also writes the checked column for
     * this row.
     */
    public void toggleChecked() {
        this.checked = !this.checked;
        RetryingDatabase db = DatabaseManager.getAppSecondary();
        db.execSql("update routes set checked = " + (this.checked ? "1" : "0") + " where _id = " + this.id);
        db.close();
    }

    /**
     * Delegates to the parser chosen for this route to build the request address that
     * RouteRequester fetches.
     */
    public String toFileString() {
        return RouteParser.forRoute(this).buildUrl(this);
    }

    public void export(String url, ExportProgressListener progressListener) {
        // Null or empty text is ignored.
        if(url == null || url.length() == 0) {
            return;
        }
        this.progressListener = progressListener;
        // raw copy of the received data in the app's own storage
        FileUtils.writeText(new File(AppBase.getInstance().getFilesDir(), "kaka.xml"), url);
        RouteParser parser = RouteParser.forRoute(this);
        parser.parse(url);
        parser.onDocumentStart();
        // The route and its points are saved only when the point list is non-empty after parsing,
        // so text that yields no points leaves the database untouched.
        if (this.points.size() == 0) {
            return;
        }

        this.saveToDatabase(true);
    }

    public BoundingBox getCachedBounds() {
        if(this.cachedBounds == null) {
            computeBounds();
        }
        return this.cachedBounds;
    }

    /**
     * Loads stored points only when the list is empty, so a list already filled by parsing or by
     * an earlier call is kept. Rows are added in the order the query returns them.
     */
    public void loadPoints() {
        if(this.points == null) {
            this.points = new TrackPointList();
        }
        if(this.points.size() > 0) {
            return;
        }
        RetryingDatabase db = DatabaseManager.getAppSecondary();
        Cursor cursor = db.rawQuery("select * from routepoints where route_id = " + this.id, null);
        while(cursor.moveToNext()) {
            TrackPoint point = new TrackPoint(cursor.getDouble(cursor.getColumnIndex("lat")), cursor.getDouble(cursor.getColumnIndex("lng")));
            point.setAltitude(cursor.getDouble(cursor.getColumnIndex("alt")));
            point.setSpeed(cursor.getFloat(cursor.getColumnIndex("speed")));
            this.points.add(point);
        }
        cursor.close();
        db.close();
    }

    // true when the location lies within maxMeters of the route's first or last point
    public boolean isWithinDistance(TrackPoint location, int maxMeters) {
        // With a single point only that point is tested; with no points the result is false.
        this.loadPoints();
        if (this.points.size() > 0) {
            float f = this.points.get(0).distanceTo(location);
            if(f <= maxMeters) {
                return true;
            }
            if(this.points.size() > 1) {
                f = this.points.get(points.size() - 1).distanceTo(location);
                if(f <= maxMeters) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Clears the flag on every other row before writing this row's value, so at most one route
     * stays visible. Hiding a route changes only its own row.
     */
    public void updateVisibility(RetryingDatabase db) {
        if(id == 0) {
            return;
        }
        if(visible) {
            db.execSql("update routes set visible = 0 where _id <> " + id);
        }
        db.execSql("update routes set visible = " + (visible ? "1" : "0") + " where _id = " + id);
    }

    public static void noOp(Route route, boolean b) {
    }

    public static enum HeightType {
        Type0(0, "0000"),
        Type500(1, "0500"),
        Type1000(2, "1000"),
        Type1500(3, "1500");

        private int code;
        private String label;

        HeightType(int code, String label) {
            this.code = code;
            this.label = label;
        }
    }

    public static enum FileType {
        Tml(0, "TML"),
        Kml(1, "KML");

        private int code;
        private String label;

        FileType(int code, String label) {
            this.code = code;
            this.label = label;
        }
    }

    /**
     * Each type carries its stored code, title, default line color as an ARGB int, a tag, an icon
     * and an availability flag. RouteRequester also treats the code as the type's position in a
     * length response.
     */
    public static enum RouteType {
        Fastest(0, R.string.route_type_1, -16758127, "FASTEST", R.drawable.routing_faster, true),
        Shortest(1, R.string.route_type_2, -16735260, "SHORTEST", R.drawable.routing_shorter, true),
        SUV(2, R.string.route_type_3, -5288057, "SUV", R.drawable.routing_suv, true),
        OffRoad(3, R.string.route_type_4, -2288773, "4X4", R.drawable.routing_4x4, true),
        Extreme(4, R.string.route_type_5, -2480867, "EXTREME", R.drawable.routing_extreme4x4, true),
        Hiking(5, R.string.route_type_6, -8076763, "HIKING", R.drawable.routing_hiking, true);

        private int code, titleRes, color;
        private boolean available;
        private String tag;
        private int iconRes;

        RouteType(int code, int titleRes, int color, String tag, int iconRes, boolean available) {
            this.code = code;
            this.titleRes = titleRes;
            this.color = color;
            this.tag = tag;
            this.iconRes = iconRes;
            this.available = available;
        }

        /**
         * Unknown codes fall back to Fastest, so a bad stored value still yields a type.
         */
        public static RouteType fromCode(int code) {
            for (RouteType type : values()) {
                if (type.getCode() == code) {
                    return type;
                }
            }
            return RouteType.Fastest;
        }

        public int getCode() {
            return code;
        }

        public int getTitleRes() {
            return titleRes;
        }

        public int getColor() {
            return color;
        }

        public int getIconRes() {
            return iconRes;
        }

        public String getTag() {
            return tag;
        }

        public boolean isAvailable() {
            return available;
        }
    }

    /**
     * Each source is tied to a map region, and RouteSelector offers regional sources only when the
     * app lists that region.
     */
    public static enum RouteSource {
        SolleRix(1, "TopoNavigator", MapRegion.Greece),
        OpenRouteService(2, "Open Route Service", MapRegion.Global),
        Yours(3, "Y.O.U.R.S.", MapRegion.Global);

        private int code;
        private MapRegion region;
        private String label;

        RouteSource(int code, String label, MapRegion region) {
            this.code = code;
            this.label = label;
            this.region = region;
        }

        /**
         * Unknown codes, including 0, fall back to defaultSource.
         */
        public static RouteSource fromCode(int code) {
            for (RouteSource type : values()) {
                if (type.getCode() == code) {
                    return type;
                }
            }
            return defaultSource();
        }

        public static RouteSource defaultSource() {
            return RouteSource.Yours;
        }

        public int getCode() {
            return this.code;
        }

        public String getLabel() {
            return this.label;
        }

        public MapRegion getRegion() {
            return this.region;
        }
    }

    public interface ExportProgressListener {
        void onExportProgress(int progress);
    }

    public interface SaveProgressListener {
        void onSaveProgress(int totalItems, int current);
    }
}
