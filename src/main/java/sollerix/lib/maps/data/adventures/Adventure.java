/*
 * Holds one route's metadata and its detailed geometry, and moves both between server JSON, the
 * local adventures table and per-id encrypted files. Metadata arrives through the JSON
 * constructors, a database cursor or a row lookup by id. loadInfo reads the detail file into
 * points, arcs, nodes, photos and activities, then validate() links arcs to points and fills
 * per-point distance, category and corine values. The tracking queries (contains, isNear,
 * getProjectedPoint, getDistanceLeft/Run) all read that point series, so details must be loaded
 * first. infoLoaded and reset() decide when the detail file is read again, and the id must be set
 * before any file path is built.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.db.lib.JsonDataObject;
import sollerix.lib.db.lib.JsonKeys;
import sollerix.lib.db.lib.JsonMethod;
import sollerix.lib.db.lib.JsonProperty;
import sollerix.lib.download.BoundingBox;
import sollerix.lib.download.DownloadType;
import sollerix.lib.gps.simplify.RouteSimplifier;
import sollerix.lib.help.HelpHtml;
import sollerix.lib.imagecache.CachedImage;
import sollerix.lib.imagecache.CachedImageList;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.net.HeaderList;
import sollerix.lib.net.WebClient;
import sollerix.lib.net.WebResponse;
import sollerix.lib.poi.PoiThemeRegistry;
import sollerix.lib.settings.Preferences;
import sollerix.lib.storage.StorageDirs;
import sollerix.lib.tracking.TrackEvent;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackPointList;
import sollerix.lib.tracking.TrackType;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.TrackingActivity;
import sollerix.lib.tracking.TrailSign;
import sollerix.lib.tracking.TrailSignCache;
import sollerix.lib.utils.DateTime;
import sollerix.lib.utils.LocaleDefaults;

import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.oscim.core.GeoPoint;

/**
 * Two identifiers are kept apart: id is the tn_id used for file paths and server lookups, while
 * dbId is the local adventures row _id. Every per-adventure file path is derived from id, so id
 * has to be set before any file is read or written.
 */
public class Adventure extends JsonDataObject implements Cloneable {

    /**
     * Parses one "lat lon" pair split at the first space. A string with no space leaves both
     * values at 0, and a half that does not parse becomes 0, so a malformed bbox yields corners at
     * 0 rather than an exception.
     */
    private class Coordinate {
        public double latitude;
        public double longitude;

        public Coordinate(String values) {
            values = values.trim();
            int index = values.indexOf(" ");
            if (index < 0)
                return;
            latitude = parseCoordinate(values.substring(0, index));
            longitude = parseCoordinate(values.substring(index + 1));
        }

        private double parseCoordinate(String values) {
            try {
                return Double.parseDouble(values);
            } catch (Exception ex) {
                return 0;
            }
        }
    }

    /**
     * Streams an HTTP response on a background thread into the file named by the download type's
     * sortKey. When the whole body arrives it reloads this adventure's details, and afterwards it
     * notifies the adventure listener on the UI thread.
     */
    private class DownloadTask extends AsyncTask<String, Integer, Void> {

        private Adventure adventure;
        private DownloadType type;
        private int connectTimeout;
        private int readTimeout;

        public DownloadTask(Adventure adventure, DownloadType type) {
            this.adventure = adventure;
            this.type = type;

            // Timeouts are read once when the task is built, so preference changes made during a
            // download do not affect it.
            Preferences prefs = Preferences.getInstance();
            this.connectTimeout = prefs.getConnectionTimeOut();
            this.readTimeout = prefs.getScriptTimeOut();
        }

        @Override
        protected Void doInBackground(String... params) {
            HttpURLConnection con = null;
            InputStream in = null;
            OutputStream out = null;
            boolean completed = false;

            try {
                URL url = new URL(params[0]);
                con = WebClient.openConnection(url, this.connectTimeout, this.readTimeout, WebClient.ActionType.None);
                con.connect();

                // Only a 200 response is written. Any other status leaves completed false, so the
                // finally block deletes the destination file.
                if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    int total = con.getContentLength();
                    in = con.getInputStream();
                    out = new FileOutputStream(this.type.sortKey);

                    byte[] bytes = new byte[2048];
                    long transfered = 0;
                    int readBytes;

                    while ((readBytes = in.read(bytes)) != -1) {
                        // Returning from inside the try still runs the finally block, which closes
                        // the streams, disconnects and, because completed is false, deletes the
                        // partial file.
                        if (isCancelled()) {
                            in.close();
                            return null;
                        }

                        transfered += readBytes;

                        // Progress is published only when the server sent a content length. The
                        // multiplication happens in long before the division, so 2048 of 4096
                        // bytes gives 50.
                        if (total > 0) {
                            int progress = (int) ((transfered * 100) / total);
                            publishProgress(progress);
                        }

                        out.write(bytes, 0, readBytes);
                    }

                    completed = true;
                }
            } catch (Exception ex) {
            } finally {
                try {
                    if (out != null)
                        out.close();
                    if (in != null)
                        in.close();
                } catch (IOException ex) {
                }

                if (con != null)
                    con.disconnect();

                // Any exception, a non-200 status or a cancellation leaves completed false, so no
                // partial file is left behind for hasDetails() to mistake for a full one.
                if (!completed)
                    new File(String.valueOf(this.type.sortKey)).delete();
            }

            // Runs on the background thread, so the details are parsed before onPostExecute fires
            // the listener.
            if (completed)
                adventure.loadInfo(false);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Fires after every run that was not cancelled, whether or not the download succeeded.
            // Listeners therefore need to check hasDetails() themselves.
            notifyListener();
        }
    }

    /**
     * Chooses how isNear(TrackPoint, double, NearType) sets its search radius after the first
     * check fails: Start narrows it to the best end-segment distance, Search keeps the caller's
     * value, and None switches to Tracker.offRouteDistance.
     */
    public static enum NearType {None, Start, Search}

    public static enum SortType {
        Region(0), Difficulty(1), Distance(2), Type(3), RegionName(4);

        private int value;

        SortType(int value) {
            this.value = value;
        }

        /**
         * Unknown stored values fall back to Region, so a corrupt preference still yields a usable
         * sort.
         */
        public static SortType fromValue(int value) {
            for (SortType type : SortType.values()) {
                if (type.getValue() == value)
                    return type;
            }

            return Region;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * Length buckets are declared in kilometres and stored in metres, with one extra metre on max.
     * Adjacent ranges therefore share a boundary, and fromDistance, scanning in declaration order,
     * gives it to the lower bucket: 5000 m is Type1 (0..5001), 7000 m is Type2 (5000..10001).
     */
    public static enum DistanceType {
        Type1(0, 5, R.string.label_distance_type_1),
        Type2(5, 10, R.string.label_distance_type_2),
        Type3(10, 25, R.string.label_distance_type_3),
        Type4(25, 50, R.string.label_distance_type_4),
        Type5(50, 100, R.string.label_distance_type_5),
        Type6(100, 10000000, R.string.label_distance_type_6);

        private long min;
        private long max;
        private int labelResId;

        DistanceType(int min, int max, int labelResid) {
            this.min = min * 1000;
            this.max = max * 1000 + 1;
            this.labelResId = labelResid;
        }

        public static DistanceType fromDistance(long distance) {
            for (DistanceType distanceType : DistanceType.values()) {
                if (distance <= distanceType.max && distance >= distanceType.min)
                    return distanceType;
            }

            // Reached only when no bucket contains the distance.
            return Type1; // fallback
        }

        public int getLabelResId() {
            return labelResId;
        }
    }

    public static enum DifficultyType {
        Easy(1, R.string.label_difficulty_easy),
        Moderate(2, R.string.label_difficulty_moderate),
        Difficult(3, R.string.label_difficulty_difficult),
        VeryDifficult(4, R.string.label_difficulty_very_difficult),
        Experts(5, R.string.label_difficulty_experts);

        private int level;
        private int labelResId;

        DifficultyType(int level, int labelResId) {
            this.level = level;
            this.labelResId = labelResId;
        }

        /**
         * Any level outside 1..5 maps to Easy, while getPreviewColor treats such values
         * separately.
         */
        public static DifficultyType fromLevel(int level) {
            for (DifficultyType difficultyType : DifficultyType.values()) {
                if (difficultyType.level == level)
                    return difficultyType;
            }

            return Easy; // fallback
        }

        public int getLabelResId() {
            return labelResId;
        }
    }

    /**
     * Return mode of a route with a light and a dark icon; No uses the same drawable for both.
     * fromId maps the stored "assistance" id and falls back to No for any unknown id.
     */
    public static enum LoopType {
        No(0, R.drawable.ic_path_return_no, R.drawable.ic_path_return_no, R.string.label_assistance_no),
        OneWay(1, R.drawable.ic_path_return_oneway, R.drawable.ic_path_return_oneway_dark,
                R.string.label_assistance_oneway),
        Loop(2, R.drawable.ic_path_return_loop, R.drawable.ic_path_return_loop_dark, R.string.label_assistance_loop),
        Bus(3, R.drawable.ic_path_return_bus, R.drawable.ic_path_return_bus_dark, R.string.label_assistance_bus),
        Boat(4, R.drawable.ic_path_return_boat, R.drawable.ic_path_return_boat_dark, R.string.label_assistance_boat);

        private int id;
        private int iconRes;
        private int darkIconRes;
        private int labelResId;

        LoopType(int id, int iconRes, int darkIconRes, int labelResId) {
            this.id = id;
            this.iconRes = iconRes;
            this.darkIconRes = darkIconRes;
            this.labelResId = labelResId;
        }

        public static LoopType fromId(int id) {
            for (LoopType loop : LoopType.values()) {
                if (loop.getId() == id)
                    return loop;
            }

            return No; // fallback;
        }

        public int getId() {
            return this.id;
        }

        public int getDarkIconRes() {
            return this.darkIconRes;
        }

        public int getIconRes() {
            return this.iconRes;
        }
    }

    /**
     * Activity categories keyed by the numeric code stored in the "type" column and carried by the
     * JSON activity_type. Each also holds a label, a pace factor and a speed value read by other
     * code; fromCode falls back to Unknown for any unlisted code.
     */
    public static enum ActivityType {
        Unknown(0, R.string.adventure_unknown, 1, 50),
        Car(11, R.string.adventure_scenic, 2, 250),
        CampingCar(12, R.string.adventure_gourmet, 1.5, 180),
        Suv(13, R.string.adventure_suv, 1.8, 240),
        X4Normal(14, R.string.adventure_4x4, 1.5, 200),
        X4Extreme(15, R.string.adventure_4x4_extreme, 1.2, 180),
        Walking(31, R.string.adventure_walking, 1, 15),
        Hiking(32, R.string.adventure_hiking, 1, 10),
        Mountaineering(33, R.string.adventure_mountaineering, 1, 8),
        RockClimbing(34, R.string.adventure_rock_climbing, 1, 6),
        Running(35, R.string.adventure_running, 1.2, 25),
        MountainRunning(36, R.string.adventure_mountain_running, 1.1, 20),
        MountainBike(41, R.string.adventure_mountain_bike, 1.2, 50),
        RoadBike(42, R.string.adventure_road_bike, 1.2, 80),
        CityBike(43, R.string.adventure_city_bike, 1.2, 60),
        FamillyBike(44, R.string.adventure_family_bike, 1.2, 50),
        CustomBike(45, R.string.adventure_custom_bike, 1.2, 50),
        GeoForms(71, R.string.adventure_geoforms, 1.2, 120),
        Volcanos(72, R.string.adventure_volcanos, 1.2, 120),
        Karst(73, R.string.adventure_karts, 1.2, 120),
        Nature(91, R.string.adventure_nature, 1, 10),
        Birds(92, R.string.adventure_birds, 1, 10),
        Mammals(93, R.string.adventure_mammals, 1, 10),
        Reptiles(94, R.string.adventure_reptiles, 1, 10),
        Butterflies(95, R.string.adventure_butterflies, 1, 10),
        Flora(96, R.string.adventure_flora, 1, 10),
        Mushrooms(97, R.string.adventure_mushrooms, 1, 10),
        Boat(101, R.string.adventure_boat, 1, 100),
        Sailing(102, R.string.adventure_sailing, 1, 100);

        private int code;
        private int labelResId;
        private double paceFactor;
        private float speed;

        ActivityType(int id, int labelResId, double paceFactor, float speed) {
            this.code = id;
            this.labelResId = labelResId;
            this.paceFactor = paceFactor;
            this.speed = speed;
        }

        public static ActivityType fromCode(int code) {
            for (ActivityType activityType : ActivityType.values()) {
                if (activityType.getCode() == code)
                    return activityType;
            }

            return Unknown; // fallback
        }

        /**
         * Maps the tracker's activity to the closest route type. Any tracking type not named in
         * the switch yields Hiking.
         */
        public static ActivityType fromTrackingType(TrackingActivity.ActivityType type) {
            switch (type) {
                case Car:
                    return Car;
                case Suv:
                    return Suv;
                case OffRoad:
                    return X4Normal;
                case Walk:
                    return Walking;
                case Hike:
                    return Hiking;
                case Mountain:
                    return Mountaineering;
                case Bike:
                    return RoadBike;
                case MountainBike:
                    return MountainBike;
                case MountainRunning:
                    return MountainRunning;
                case Running:
                    return Running;
            }

            return Hiking;
        }

        /**
         * Only the four walking and climbing types count as on foot; the two running types are
         * reported separately by isRunning.
         */
        public static boolean isOnFoot(ActivityType activityType) {
            switch (activityType) {
                case Walking:
                case Hiking:
                case Mountaineering:
                case RockClimbing: {
                    return true;
                }
                default: {
                    return false;
                }
            }
        }

        public static boolean isRunning(ActivityType activityType) {
            switch (activityType) {
                case Running:
                case MountainRunning: {
                    return true;
                }
                default: {
                    return false;
                }
            }
        }

        public int getCode() {
            return code;
        }

        public int getLabelResId() {
            return labelResId;
        }

        public double getPaceFactor() {
            return paceFactor;
        }

        public float getSpeed() {
            return speed;
        }

        public boolean isOnFootType() {
            return isOnFoot(this);
        }

        public boolean isRunningType() {
            return isRunning(this);
        }
    }

    public class AdditionalTypes extends ArrayList<Object> {
    }

    /**
     * Only one listener is held at a time; it is replaced by setAdventureListener and called after
     * a background detail download.
     */
    public interface AdventureListener {
        void onAdventureChanged(Adventure adventure);
    }

    public interface DownloadListener {
        void onComplete();
    }

    /**
     * The r_adv values from the detail JSON's "related" object, in key order. The field is null
     * when that object is missing or empty, never an empty array.
     */
    private String[] relatedAdventures;
    @JsonProperty(key = "length")
    private long length;
    @JsonProperty(key = "ascent_time")
    private long ascentTime;
    @JsonProperty(key = "descent_time")
    private long descentTime;
    @JsonProperty(key = "ascent")
    private int ascent;
    @JsonProperty(key = "descent")
    private int descent;
    @JsonProperty(key = "maxelev")
    private int maxElevation;
    @JsonProperty(key = "minelev")
    private int minElevation;
    @JsonProperty(key = "connections")
    private int connections;
    /**
     * The JSON keys y and x carry the centre latitude and longitude. A value of 0 means unknown,
     * and initedComplete then derives the centre from the route's middle point.
     */
    @JsonProperty(key = "y")
    private double centerLatitude;
    @JsonProperty(key = "x")
    private double centerLongitude;
    /**
     * Stays null until cat_length is set; save() replaces null with an empty list before writing.
     */
    private IntPairList adventureLengths;
    /**
     * Parsed from boundingBoxText; null means no box, and isNear then skips its bounding-box
     * prefilter.
     */
    private BoundingBox boundingBox;
    private long update;
    /**
     * Unix seconds of the last save(db, now); it is persisted as last_update.
     */
    private long lastUpdate;
    private boolean navigating;
    private AdventureListener adventureListener;
    /**
     * Set on the first loadExternalPois call, so the external POI file is read again only when the
     * activity list is empty.
     */
    private boolean externalPoisLoaded;
    /**
     * Set by loadInfo(File) and cleared by reset(). While it is true, loadInfo(false) does not
     * read the detail file again.
     */
    private boolean infoLoaded;
    /**
     * Computed once by initedComplete or loadFromCursor. Later changes to the centre coordinates
     * do not move it.
     */
    private GeoPoint markerPoint;
    /**
     * Built lazily by getStatistics and never rebuilt afterwards, even if the points are reloaded.
     */
    private AdventureStatistics statistics;
    @JsonProperty(key = "id")
    private long id;
    private AdditionalTypes additionalTypes = new AdditionalTypes();
    private boolean favorite = false;
    private boolean reversed = false;
    private AdventureHeader header = new AdventureHeader();
    private ArcList arcs = new ArcList();
    private AdventurePhotoList photos = new AdventurePhotoList();
    private CachedImageList trackPhotos = new CachedImageList();
    /**
     * The route's coordinate series. It stays empty until loadInfo reads the detail file, and
     * every geometry query below depends on it.
     */
    private PointSeries points = new PointSeries();
    private PoiActivityList activities = new PoiActivityList();
    private NodeList2 nodes = new NodeList2();
    /**
     * Forward and reverse milestone series, each persisted in its own file. reverse() hands
     * revMilleStones to the reversed copy.
     */
    private PointSeries milleStones = new PointSeries();
    private PointSeries revMilleStones = new PointSeries();
    private boolean children = false;
    private boolean coast = false;
    private boolean swim = false;
    private AdventureExtent extent = new AdventureExtent();
    @JsonProperty(key = "activity_type")
    private ActivityType type = ActivityType.Unknown;
    @JsonProperty(key = "author")
    private String author = "";
    @JsonProperty(key = "name_GR")
    private String nameGr = "";
    @JsonProperty(key = "name_EN")
    private String nameEn = "";
    @JsonProperty(key = "name_FR")
    private String nameFr = "";
    @JsonProperty(key = "description_GR")
    private String descriptionGr = "";
    @JsonProperty(key = "description_EN")
    private String descriptionEn = "";
    @JsonProperty(key = "description_FR")
    private String descriptionFr = "";
    @JsonProperty(key = "detail_gr")
    private String detailGr = "";
    @JsonProperty(key = "detail_en")
    private String detailEn = "";
    @JsonProperty(key = "detail_fr")
    private String detailFr = "";
    @JsonProperty(key = "path")
    private String webPath = "";
    @JsonProperty(key = "assistance")
    private LoopType loop = LoopType.OneWay;
    @JsonProperty(key = "difficulty")
    private int difficulty = 1;
    @JsonProperty(key = "scenic_value")
    private int scenicValue = 1;
    @JsonProperty(key = "marker")
    private String marker = "";
    @JsonProperty(key = "level")
    private int mapLevel = 1;
    @JsonProperty(key = "link_logo")
    private String linkLogo = "";
    @JsonProperty(key = "link_ref")
    private String linkRef = "";
    /**
     * Parsed from and written back to a "#"-separated string; see setElevationZones and
     * elevationZonesText.
     */
    private int[] elevationZones = new int[0];
    private int sort = 0;
    /**
     * The raw bbox string. It is persisted as given, even when it could not be parsed into
     * boundingBox.
     */
    private String boundingBoxText = "";
    @JsonProperty(key = "important")
    private boolean important = false;
    private boolean visible = true;
    private boolean checked = false;
    /**
     * 0 means no local row exists yet, so save() inserts instead of updating.
     */
    private long dbId;

    public Adventure() {
    }

    /**
     * A tnId of 0 builds an empty adventure without touching the database. Otherwise the
     * constructor opens the primary database, loads the row, photos and details, and closes the
     * database again.
     */
    public Adventure(long tnId) {

        if (tnId == 0)
            return;

        RetryingDatabase db = DatabaseManager.getAppPrimary();

        loadFromDatabase(db, tnId);

        db.close();
    }

    /**
     * The caller keeps ownership of database; this constructor does not close it.
     */
    public Adventure(RetryingDatabase database, long tnId) {

        loadFromDatabase(database, tnId);
    }

    /**
     * Fills the object from JSON. Then, when a database and a non-zero id are available, it takes
     * only the local row id and the favorite flag from the row with the same tn_id. A fresh server
     * record thus keeps the user's favorite, and a later save() updates that row rather than
     * inserting a second one.
     */
    public Adventure(RetryingDatabase database, JSONObject json) {
        this(json);

        if (database == null || this.id == 0)
            return;

        // reload some basic properties
        String query = String.format("SELECT %s, %s FROM %s WHERE %s = %s", "_id", "favorite", "adventures",
                "tn_id", this.id);
        Cursor cursor = database.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            dbId = cursor.getLong(0);
            favorite = cursor.getInt(1) == 1;
        }

        cursor.close();

        // Milestones come from local files rather than from the JSON, and need the id that the
        // JSON has just set.
        loadMilestones();
    }

    public Adventure(Cursor cursor) {
        loadFromCursor(cursor);
    }

    /**
     * The base class's applyJson fills this object from json. The region flags are then parsed
     * explicitly and visible is forced on, whatever the JSON held.
     */
    public Adventure(JSONObject json) {
        super.applyJson(json);

        setLocalProperties(super.getString(json, "region"));
        visible = true;
    }

    /**
     * Each per-adventure file is addressed by id plus a fixed kind name. These helpers return the
     * path whether or not the file exists.
     */
    public static File getAdventureExtPoisFile(long id) {
        return StorageDirs.getDataFile(id, "ext_pois");
    }

    public static File getAdventureFile(long id) {
        return StorageDirs.getDataFile(id, "adventure");
    }

    /**
     * The file name is the photo's coded address plus "_t" for the thumbnail or "_p" for the full
     * image. Both variants therefore sit side by side, and delete() removes both.
     */
    public static File getAdventurePhoto(AdventurePhoto photo, boolean thumbnail) {
        return StorageDirs.getPhotoFile(photo.getAddressCoded() + (thumbnail ? "_t" : "_p"));
    }

    public static File getAdventurePhotoFile(long id) {
        return StorageDirs.getDataFile(id, "photos");
    }

    public static int getDatabaseVersion() {
        return 30;
    }

    /**
     * Returns activity codes in preference order for someone doing the given activity, starting
     * with that activity's own code or its closest relative. Unknown and the nature types have no
     * list and get an empty array.
     */
    public static int[] getSort(ActivityType type) {
        switch (type) {
            case MountainBike:
                return new int[]{41, 42, 31, 32, 33, 36, 35, 71, 72, 73, 101, 11, 12, 13, 14};
            case RoadBike:
            case CityBike:
            case FamillyBike:
            case CustomBike:
                return new int[]{42, 41, 32, 33, 31, 35, 36, 71, 72, 73, 101, 11, 12, 13, 14};
            case Walking:
                return new int[]{31, 32, 33, 35, 36, 41, 42, 71, 72, 73, 11, 12, 13, 14, 101};
            case Hiking:
                return new int[]{32, 31, 33, 35, 36, 41, 42, 71, 72, 73, 11, 12, 13, 14, 101};
            case Mountaineering:
            case RockClimbing:
                return new int[]{33, 32, 31, 35, 36, 41, 42, 71, 72, 73, 11, 12, 13, 14, 101};
            case Running:
                return new int[]{36, 35, 33, 32, 31, 41, 42, 71, 72, 73, 11, 12, 13, 14, 101};
            case MountainRunning:
                return new int[]{35, 36, 33, 32, 31, 41, 42, 71, 72, 73, 11, 12, 13, 14, 101};
            case Car:
                return new int[]{11, 12, 71, 72, 73, 101, 13, 14, 41, 42, 35, 36, 31, 32, 33};
            case CampingCar:
                return new int[]{12, 11, 31, 41, 42, 32, 33, 35, 36, 71, 72, 73, 101, 13, 14};
            case Suv:
                return new int[]{13, 14, 11, 12, 71, 72, 73, 101, 41, 42, 35, 36, 31, 32, 33};
            case X4Normal:
            case X4Extreme:
                return new int[]{14, 13, 11, 12, 71, 72, 73, 101, 41, 42, 35, 36, 31, 32, 33};
            case GeoForms:
                return new int[]{71, 72, 73, 11, 12, 41, 42, 101, 35, 36, 31, 32, 33, 13, 14};
            case Volcanos:
                return new int[]{72, 71, 73, 11, 12, 41, 42, 101, 35, 36, 31, 32, 33, 13, 14};
            case Karst:
                return new int[]{73, 71, 72, 11, 12, 41, 42, 101, 35, 36, 31, 32, 33, 13, 14};
            case Boat:
            case Sailing:
                return new int[]{101, 11, 12, 41, 42, 73, 71, 72, 31, 32, 33, 35, 36, 13, 14};
            default:
                return new int[0];
        }
    }

    /**
     * Goes through fromTrackingType, so any tracking type that maps to nothing specific sorts as
     * Hiking.
     */
    public static int[] getSort(TrackingActivity.ActivityType type) {
        return getSort(ActivityType.fromTrackingType(type));
    }

    /**
     * Parses a bbox string of the form label (lat lon, lat lon). An empty value clears both the
     * box and its text. The text is stored before parsing, so save() persists it even when parsing
     * stops early.
     */
    @JsonMethod(key = "bbox")
    public void setBoundingBox(String value) {
        if (TextUtils.isEmpty(value)) {
            this.boundingBox = null;
            this.boundingBoxText = "";
            return;
        }

        this.boundingBoxText = value;

        // expected form: label (v1 v2, v3 v4)

        int index = value.indexOf("(");
        // Each early return keeps the previous boundingBox, since only the text has been replaced.
        if (index < 0)
            return;

        String content = value.substring(index + 1);
        index = content.indexOf(")");
        if (index < 0)
            return;

        content = content.substring(0, index);

        String[] coordinates = content.split(",");
        if (coordinates.length < 2)
            return;

        Coordinate minCoor = new Coordinate(coordinates[0]);
        Coordinate maxCoor = new Coordinate(coordinates[1]);

        // Corners may arrive in either order, so min and max are taken per axis. For example,
        // "B(38.5 23.9, 37.9 23.1)" gives yMin 37.9, xMin 23.1, yMax 38.5 and xMax 23.9.
        double xMin = minCoor.longitude < maxCoor.longitude ? minCoor.longitude : maxCoor.longitude;
        double yMin = minCoor.latitude < maxCoor.latitude ? minCoor.latitude : maxCoor.latitude;
        double xMax = maxCoor.longitude > minCoor.longitude ? maxCoor.longitude : minCoor.longitude;
        double yMax = maxCoor.latitude > minCoor.latitude ? maxCoor.latitude : minCoor.latitude;

        boundingBox = new BoundingBox(yMin, xMin, yMax, xMax);
    }

    public void setBoundingBox(BoundingBox value) {
        this.boundingBox = value;
    }

    public void setBoundingBox(org.oscim.core.BoundingBox box) {
        this.boundingBox = new BoundingBox(box);
    }

    /**
     * Splits on "#"; an entry that is not an integer stays 0 in its slot. An empty value keeps the
     * current array instead of clearing it.
     */
    @JsonMethod(key = "elev_zones")
    public void setElevationZones(String value) {
        if (TextUtils.isEmpty(value))
            return;

        String[] values = value.split("#");

        this.elevationZones = new int[values.length];

        for (int i = 0; i < values.length; i++) {
            try {
                this.elevationZones[i] = Integer.parseInt(values[i]);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Stores the caller's array as given.
     */
    public void setElevationZones(int[] values) {
        elevationZones = values;
    }

    public int[] getElevationZones() {
        return elevationZones;
    }

    @JsonMethod(key = "cat_length")
    public void setAdventureLengths(String value) {
        adventureLengths = new IntPairList(value);
    }

    public void setAdventureLengths(IntPairList value) {
        this.adventureLengths = value;
    }

    public IntPairList getAdventureLengths() {
        return adventureLengths;
    }

    /**
     * Writes the Greek field in Greek mode and the English field otherwise; the French field is
     * never set by these setters.
     */
    public void setDescription(String value) {
        if (Preferences.isGreekMode())
            descriptionGr = value;
        else
            descriptionEn = value;
    }

    public void setDetail(String value) {
        if (Preferences.isGreekMode())
            detailGr = value;
        else
            detailEn = value;
    }

    /**
     * A null or empty string keeps the current series. When readFile returns "" for a missing
     * file, loadMilestones therefore does not clear what is already loaded.
     */
    @JsonMethod(key = "millestones")
    public void setMilleStones(String json) {
        if (json == null || json.length() == 0)
            return;

        this.milleStones = new PointSeries(json);
    }

    public void setMilleStones(PointSeries points) {
        this.milleStones = points;
    }

    @JsonMethod(key = "revmillestones")
    public void setRevMilleStones(String json) {
        if (json == null || json.length() == 0)
            return;

        this.revMilleStones = new PointSeries(json);
    }

    public void setName(String value) {
        if (Preferences.isGreekMode())
            nameGr = value;
        else
            nameEn = value;
    }

    public String getDescription() {
        return super.getString(descriptionGr, descriptionEn, descriptionFr);
    }

    /**
     * Builds the HTML detail page in three passes over the locale's detail text. Legend asset
     * references become inline PNG data URIs, {poi_...} placeholders become inline img tags, and
     * trail-sign placeholders become the sign's HTML. The result is wrapped by HelpHtml.
     */
    public String getDetail(Resources resources) {
        String goodText = super.getString(detailGr, detailEn, detailFr);
        int start;

        // Each pass removes the reference it matched, so the loop ends. It also stops early when a
        // reference has no ".png" after it.
        while ((start = goodText.indexOf("file:///android_asset/legend/")) >= 0) {
            int end = goodText.indexOf(".png", start);

            if (end < 0) {
                break;
            }

            goodText = inlineLegendImage(resources, goodText, start, end);
        }

        // A "{poi_" with no closing brace stops the pass and leaves the rest of the text
        // untouched.
        while ((start = goodText.indexOf("{poi_")) >= 0) {
            int end = goodText.indexOf("}", start);

            if (end < 0) {
                break;
            }

            goodText = inlineIconImage(resources, goodText, start, end);
        }

        // Matching runs on a lower-cased copy so placeholders are found whatever their case, while
        // replacements are made in the original text.
        String curText = goodText.toLowerCase(LocaleDefaults.getDefaultLocale());
        for (TrailSign sign : TrailSignCache.getSigns()) {
            String placeholder = sign.getPlaceholder();
            String signImage = sign.getImageHtml();
            // Both strings get the same edit at the same index, which keeps positions in curText
            // aligned with goodText for the next search.
            while ((start = curText.indexOf(placeholder)) > -1) {
                goodText = goodText.substring(0, start) + signImage + goodText.substring(placeholder.length() + start);
                curText = curText.substring(0, start) + signImage + curText.substring(start + placeholder.length());
            }
        }

        return HelpHtml.loadAppHelpPage(goodText);
    }

    public ActivityType getType() {
        return type;
    }

    public void setAuthor(String value) {
        author = value;
    }

    public String getAuthor() {
        return author;
    }

    public void setDifficulty(int difficulty) {
        this.difficulty = difficulty;
    }

    public int getDifficulty() {
        return difficulty;
    }

    /**
     * Derived on each call from the stored difficulty, so unknown levels read as Easy here.
     */
    public DifficultyType getDifficultyType() {
        return DifficultyType.fromLevel(this.difficulty);
    }

    public DistanceType getDistanceType() {
        return DistanceType.fromDistance(this.length);
    }

    public void setScenicValue(int scenic_value) {
        this.scenicValue = scenic_value;
    }

    public int getScenicValue() {
        return scenicValue;
    }

    public void setLength(long len) {
        this.length = len;
    }

    public long getLength() {
        return length;
    }

    public void setDescentTime(long value) {
        this.descentTime = value;
    }

    public long getDescentTime() {
        return descentTime;
    }

    public void setAscentTime(long value) {
        this.ascentTime = value;
    }

    public long getAscentTime() {
        return ascentTime;
    }

    public void setType(ActivityType value) {
        type = value;
    }

    public void setWebPath(String path) {
        webPath = path;
    }

    public String getWebPath() {
        return webPath;
    }

    public void setLoop(LoopType loop) {
        this.loop = loop;
    }

    public void setConnections(int connections) {
        this.connections = connections;
    }

    public int getConnections() {
        return connections;
    }

    public LoopType getLoop() {
        return loop;
    }

    public void setMarker(String marker) {
        this.marker = marker;
    }

    public String getMarker() {
        return marker;
    }

    public void setAscent(int ascent) {
        this.ascent = ascent;
    }

    public int getAscent() {
        return ascent;
    }

    public void setDescent(int descent) {
        this.descent = descent;
    }

    public int getDescent() {
        return descent;
    }

    public void setMaxElevation(int maxElevation) {
        this.maxElevation = maxElevation;
    }

    public int getMaxElevation() {
        return maxElevation;
    }

    public void setMinElevation(int minElevation) {
        this.minElevation = minElevation;
    }

    public int getMinElevation() {
        return minElevation;
    }

    public void setLinkLogo(String linkLogo) {
        this.linkLogo = linkLogo;
    }

    public String getLinkLogo() {
        return linkLogo;
    }

    public void setLinkRef(String linkRef) {
        this.linkRef = linkRef;
    }

    public String getLinkRef() {
        return linkRef;
    }

    public void setMapLevel(int mapLevel) {
        this.mapLevel = mapLevel;
    }

    public int getMapLevel() {
        return mapLevel;
    }

    public void setCenterLatitude(double centerLatitude) {
        this.centerLatitude = centerLatitude;
    }

    public double getCenterLatitude() {
        return centerLatitude;
    }

    public void setCenterLongitude(double centerLongitude) {
        this.centerLongitude = centerLongitude;
    }

    public double getCenterLongitude() {
        return centerLongitude;
    }

    public void setUpdate(long update) {
        this.update = update;
    }

    public long getUpdate() {
        return update;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public long getLastUpdate() {
        return this.lastUpdate;
    }

    public void setId(long tnId) {
        id = tnId;
    }

    public long getId() {
        return id;
    }

    public void setDbId(long dbId) {
        this.dbId = dbId;
    }

    public long getDbId() {
        return this.dbId;
    }

    public NodeList2 getNodes() {
        return nodes;
    }

    public AdventureExtent getExtent() {
        return extent;
    }

    public ArcList getArcs() {
        return arcs;
    }

    /**
     * Returns the first arc whose lower and upper bounds both include index. It returns null when
     * the index falls between arcs.
     */
    public Arc getArc(int index) {
        if (arcs == null)
            return null;

        for (Arc arc : arcs) {
            if (arc.getLowerBound() <= index && index <= arc.getUpperBound())
                return arc;
        }

        return null;
    }

    public PointSeries getPoints() {
        return points;
    }

    public PoiActivityList getActivities() {
        return this.activities;
    }

    public PointSeries getMilleStones() {
        return this.milleStones;
    }

    /**
     * Returns the point on the route nearest to point, by clamped projection onto every segment.
     * Details are loaded on demand; with no points at all the input point is returned unchanged.
     */
    public TrackPoint getProjectedPoint(TrackPoint point) {
        if (points.size() == 0) {
            loadInfo(false);
        }

        if (points.size() == 0)
            return point;

        TrackPoint result = null;
        TrackPoint p1 = Tracker.toTrackPoint(points.get(0));
        TrackPoint p2;
        // Starts from the first route point's own distance, so a projection must beat it to be
        // chosen.
        double distance, minDistance = point.distanceTo(p1);

        result = p1;

        for (int i = 1; i < points.size(); i++) {
            p2 = Tracker.toTrackPoint(points.get(i));
            TrackPoint internal = projectOnSegmentClamped(point, p1, p2, true);
            distance = point.distanceTo(internal);

            if (distance < minDistance) {
                minDistance = distance;
                result = internal;
            }

            p1 = p2;
        }

        return result;
    }

    /**
     * Projects onto the infinite line through start and end. When clamping, a projection farther
     * than the segment length plus 2 from one endpoint is replaced by the other endpoint. A point
     * well beyond either end thus snaps to the nearer end.
     */
    private TrackPoint projectOnSegmentClamped(TrackPoint point, TrackPoint start, TrackPoint end, boolean clamp) {
        TrackPoint projection = getProjectedPointOnLine(point, start, end);
        if (clamp) {
            double maxDistance = start.distanceTo(end) + 2;
            double distance = projection.distanceTo(start);
            if (distance > maxDistance) {
                projection = end;
            }

            distance = projection.distanceTo(end);
            if (distance > maxDistance) {
                projection = start;
            }
        }
        return projection;
    }

    /**
     * Treats latitude and longitude as plane coordinates. projOnAB reduces to dot(ab, ap) / |ab|,
     * the scalar projection along ab. For example, start (0,0), end (0,2) and point (1,1) give dp
     * 2, |ab| 2, projOnAB 1 and a result of (0,1). A zero-length segment, or a point on start,
     * makes the division 0/0 and returns NaN coordinates.
     */
    public TrackPoint getProjectedPointOnLine(TrackPoint point, TrackPoint lineStart, TrackPoint lineEnd) {
        double abX = lineEnd.getLatitude() - lineStart.getLatitude();
        double abY = lineEnd.getLongitude() - lineStart.getLongitude();
        TrackPoint ab = new TrackPoint(abX, abY);

        double apX = point.getLatitude() - lineStart.getLatitude();
        double apY = point.getLongitude() - lineStart.getLongitude();
        TrackPoint ap = new TrackPoint(apX, apY);

        double dp = dotProduct(ab, ap);

        double normAB = Math.sqrt(ab.getLongitude() * ab.getLongitude() + ab.getLatitude() * ab.getLatitude());
        double normAP = Math.sqrt(ap.getLongitude() * ap.getLongitude() + ap.getLatitude() * ap.getLatitude());

        double projOnAB = dp / (normAB * normAP) * normAP;

        double outX = lineStart.getLatitude() + ab.getLatitude() * projOnAB / normAB;
        double outY = lineStart.getLongitude() + projOnAB * ab.getLongitude() / normAB;

        return new TrackPoint(outX, outY);
    }

    private double dotProduct(TrackPoint one, TrackPoint two) {
        return one.getLatitude() * two.getLatitude() + one.getLongitude() * two.getLongitude();
    }

    /**
     * Uses Locale.US so the decimal separator is always "." whatever the device locale, and
     * grouping is off so large values carry no separators.
     */
    private NumberFormat createNumberFormat(int digits, boolean fixedDigits) {
        NumberFormat format = NumberFormat.getInstance(Locale.US);
        format.setGroupingUsed(false);
        format.setMaximumFractionDigits(digits);

        if (fixedDigits) {
            format.setMinimumFractionDigits(digits);
        }

        return format;
    }

    public void setChildren(boolean children) {
        this.children = children;
    }

    public boolean getChildren() {
        return children;
    }

    public void setCoast(boolean coast) {
        this.coast = coast;
    }

    public boolean getCoast() {
        return coast;
    }

    public void setSwim(boolean swim) {
        this.swim = swim;
    }

    public boolean getSwim() {
        return swim;
    }

    /**
     * Details exist exactly when the adventure file for this id is present.
     */
    public boolean hasDetails() {
        return getAdventureFile(getId()).exists();
    }

    /**
     * Projects the position onto the route, then sums straight segments from that projection
     * through points lastTrackPointIndex to the end. The sum is capped at the stated route length;
     * an index outside the point range gives 0.
     */
    public long getDistanceLeft(Location position, int lastTrackPointIndex) {
        if (lastTrackPointIndex < 0 || lastTrackPointIndex >= points.size())
            return 0;

        double distance = 0;

        Location p2;
        Location p1 = getProjectedPoint(new TrackPoint(position));

        for (int i = lastTrackPointIndex; i < points.size(); i++) {
            p2 = points.get(i).getLocation();
            distance += p1.distanceTo(p2);
            p1 = p2;
        }

        return (long) (distance > length ? length : distance);
    }

    /**
     * Sums segments from the first point up to point lastTrackPointIndex - 1, then adds the
     * straight line to position. With an index of 3 that is p0→p1 plus p1→p2 plus p2→position.
     */
    public long getDistanceRun(Location position, int lastTrackPointIndex) {
        if (lastTrackPointIndex < 0 || lastTrackPointIndex >= points.size()) {
            return 0;
        }

        double distance = 0;
        Location p1 = points.get(0).getLocation();
        Location p2;

        for (int i = 1; i < lastTrackPointIndex; i++) {
            p2 = points.get(i).getLocation();
            distance += p1.distanceTo(p2);
            p1 = p2;
        }

        distance += p1.distanceTo(position);

        return (long) distance;
    }

    /**
     * Returns the first index at or after index whose point starts an arc. When there is none, or
     * index is out of range, it returns the last point index.
     */
    private int nextArcIndex(int index) {
        int nextIndex = points.size() - 1;

        if (index < 0 || index >= points.size())
            return nextIndex;
        
        while (index < points.size()) {
            if (points.get(index).getArc() != null) {
                nextIndex = index;
                break;
            }

            index++;
        }

        return nextIndex;
    }

    /**
     * Quick proximity test. It first rejects locations outside the bounding box grown by
     * maxDistance, then accepts any milestone within range. Otherwise it loads the details and
     * checks only the route's first and last points.
     */
    public boolean isNear(TrackPoint location, double maxDistance) {
        if (boundingBox != null && !boundingBox.expandByMeters(maxDistance).contains(location))
            return false;

        for (Point point : milleStones) {
            if (point.distanceTo(location) <= maxDistance) {
                return true;
            }
        }

        loadInfo(false);

        if (points.size() < 2)
            return false;

        if (points.get(0).distanceTo(location) <= maxDistance)
            return true;

        return points.get(points.size() - 1).distanceTo(location) <= maxDistance;
    }

    /**
     * Walks backwards from pointIndex to the nearest point that carries an arc, which gives the
     * arc the point belongs to.
     */
    private Arc arcAt(int pointIndex) {
        if (pointIndex < 0 || pointIndex >= points.size())
            return null;

        for (int i = pointIndex; i >= 0; i--) {
            Arc result = points.get(i).getArc();
            if (result != null)
                return result;
        }

        return points.get(0).getArc();
    }

    /**
     * Finds where a location sits on the route and packages everything the tracker needs into a
     * TrackEvent. That includes the current segment, the distance to the next arc start, the turn
     * angles, the arcs involved, and the nearest photo and POI. Without a known last index it
     * first requires the location to be near one end of the route, and it returns null when no
     * segment qualifies.
     */
    public TrackEvent contains(int lastPointIndex, TrackPoint location) {
        if (points.size() < 2)
            return null;

        if (lastPointIndex < 0) {
            lastPointIndex = isNear(location, Tracker.onRouteDistance, NearType.Start);
            if (lastPointIndex < 0)
                return null;
        }

        // When tracking starts at index 0 or is unknown, the final segment is left out of the
        // forward scan.
        int stopIndex = points.size();
        if (lastPointIndex <= 0) {
            stopIndex--;
        }

        double minDistance = Double.MAX_VALUE;
        double prevDistance = Double.MAX_VALUE;
        TrackPoint p1 = Tracker.toTrackPoint(points.get(0));
        TrackPoint p2;
        TrackPoint projection;
        double distance;
        int prevNearIndex = -1;
        int nearIndex = -1;
        boolean stopped = false;
        // Forward scan. Once a segment lies within onRouteDistance, the first rise in distance
        // after an earlier in-range segment ends the scan at that earlier segment. This picks the
        // first local minimum along the route rather than a later pass of the same route past the
        // location.
        for (int i = 1; i < stopIndex; i++) {
            p2 = Tracker.toTrackPoint(points.get(i));
            projection = projectOnSegment(location, p1, p2);
            distance = location.distanceTo(projection);

            if (distance < minDistance) {
                minDistance = distance;
                nearIndex = i - 1;
            }

            if (distance <= Tracker.onRouteDistance) {
                if (prevNearIndex > -1 && prevDistance < distance) {
                    nearIndex = prevNearIndex;
                    stopped = true;
                    break;
                }

                prevDistance = minDistance;
                prevNearIndex = nearIndex;
            }

            p1 = p2;
        }

        // the whole route was scanned: keep the nearest distance found
        if (!stopped) {
            prevDistance = minDistance;
        }

        // When the forward scan found no usable segment past the first, or its best distance is
        // beyond offRouteDistance, a backward scan from the end looks for anything closer.
        if (nearIndex < 1 || prevDistance > Tracker.offRouteDistance) {
            p2 = Tracker.toTrackPoint(points.get(stopIndex - 1));
            for (int i = stopIndex - 1; i >= 0; i--) {
                p1 = Tracker.toTrackPoint(points.get(i));
                projection = projectOnSegment(location, p2, p1);
                distance = location.distanceTo(projection);

                if (distance < prevDistance) {
                    prevDistance = distance;
                    nearIndex = i - 1;
                }

                p2 = p1;
            }
        }

        if (nearIndex < 0) {
            return null;
        }

        p1 = Tracker.toTrackPoint(points.get(nearIndex));
        Arc currentArc = arcAt(nearIndex);

        // The next arc start, which bounds the distance reported to the upcoming turn.
        int secondIndex = nextArcIndex(nearIndex + 1);

        if (secondIndex >= points.size())
            secondIndex = points.size() - 1;

        p2 = Tracker.toTrackPoint(points.get(nearIndex + 1));
        TrackPoint p3 = Tracker.toTrackPoint(points.get(secondIndex - 1));
        TrackPoint p4 = Tracker.toTrackPoint(points.get(secondIndex));
        Arc nextArc = points.get(secondIndex).getArc();
        float angleDelta, bearing;

        // angleDelta is the turn at that arc start, outgoing bearing minus incoming bearing,
        // normalised into 0..360. For example, incoming 350 and outgoing 20 give -330, then 30. It
        // is 0 near the end of the route.
        if (secondIndex + 1 < points.size() - 1) {
            bearing = p3.bearingTo(p4);
            angleDelta = p4.bearingTo(points.get(secondIndex + 1).getLocation()) - bearing;

            while (angleDelta > 360) {
                angleDelta -= 360;
            }

            while (angleDelta < 0) {
                angleDelta += 360;
            }

            if (angleDelta > 360) {
                angleDelta -= 360;
            }

            if (angleDelta < 0) {
                angleDelta += 360;
            }
        } else {
            angleDelta = 0;
        }

        // lastPointIndex is non-negative here, since a negative value was either replaced or led
        // to a return, so the projection is always clamped to the segment.
        projection = projectOnSegmentClamped(location, p1, p2, lastPointIndex > -1);
        distance = projection.distanceTo(p2);

        // Distance from the projection to the next arc start: the rest of the current segment plus
        // every following segment up to secondIndex.
        for (int i = nearIndex + 1; i < secondIndex; i++) {
            distance += points.get(i).getLocation().distanceTo(points.get(i + 1).getLocation());
        }

        double backDistance = projection.distanceTo(p2);

        // bearing is the turn at the end of the current segment, normalised into 0..360 like
        // angleDelta above, and 0 when no segment follows.
        if (nearIndex + 2 < points.size()) {
            float startBearing = p1.bearingTo(p2);
            bearing = p2.bearingTo(Tracker.toTrackPoint(points.get(nearIndex + 2))) - startBearing;

            while (bearing > 360) {
                bearing -= 360;
            }

            while (bearing < 0) {
                bearing += 360;
            }

            if (bearing > 360) {
                bearing -= 360;
            }

            if (bearing < 0) {
                bearing += 360;
            }
        } else {
            bearing = 0;
        }

        return new TrackEvent(nearIndex, secondIndex + 1, p1, p2, projection, prevDistance, p4, backDistance, bearing,
                distance, angleDelta, currentArc, nextArc, photos.findNearestPhoto(projection),
                activities.nearestPoi(projection));
    }

    /**
     * Returns the index of a segment start near location, or -1. In Start mode the first segment
     * is compared with the last segment (the latter only for routes of more than three points),
     * and the nearer one wins when it is under maxDistance: 0 for the first, the last index for
     * the last. Otherwise the route is scanned in order with a radius chosen by nearType, and the
     * first segment under it is returned.
     */
    public int isNear(TrackPoint location, double maxDistance, NearType nearType) {
        if (location == null)
            return -1;

        if (this.points == null || this.points.size() == 0)
            return -1;

        double distance;
        TrackPoint p1 = Tracker.toTrackPoint(points.get(0));

        if (nearType == NearType.Start) {
            int index = points.size() - 1;
            TrackPoint p2 = Tracker.toTrackPoint(points.get(1));

            double distanceToProjection = distanceToProjection(location, p1, p2, maxDistance);
            double distanceToLast = Double.MAX_VALUE;

            if (index > 2) {
                distanceToLast = distanceToSegment(location, points.get(index), points.get(index - 1), maxDistance);
            }

            distance = distanceToProjection <= distanceToLast ? distanceToProjection : distanceToLast;
            index = distanceToProjection <= distanceToLast ? 0 : index;

            if (distance < maxDistance) {
                return index;
            }
        } else {
            distance = p1.distanceTo(location);

            if (distance < maxDistance)
                return 0;
        }

        // Start narrows the radius to the best end distance just found, None switches to
        // offRouteDistance, and Search keeps the caller's maxDistance.
        if (nearType == NearType.Start)
            maxDistance = distance;
        else if (nearType != NearType.Search)
            maxDistance = Tracker.offRouteDistance;

        for (int i = 1; i < points.size(); i++) {
            TrackPoint p2 = Tracker.toTrackPoint(points.get(i));

            distance = distanceToProjection(location, p1, p2, maxDistance);

            if (distance < maxDistance)
                return i - 1;

            p1 = p2;
        }

        return -1;
    }

    /**
     * Returns the distance to the clamped projection when it is under maxDistance, or when the
     * projection lies closer to p2 than p1 does. Otherwise, or when the distance is NaN, it
     * returns Double.MAX_VALUE, which callers treat as not near.
     */
    private double distanceToProjection(TrackPoint location, TrackPoint p1, TrackPoint p2, double maxDistance) {
        TrackPoint projection = projectOnSegment(location, p1, p2);
        double distance = location.distanceTo(projection);

        if (Double.isNaN(distance))
            return Double.MAX_VALUE;

        return (distance < maxDistance || projection.distanceTo(p2) < p1.distanceTo(p2)) ? distance : Double.MAX_VALUE;
    }

    private TrackPoint projectOnSegment(TrackPoint p, TrackPoint p1, TrackPoint p2) {
        return projectOnSegmentClamped(p, p1, p2, true);
    }

    public AdventurePhotoList getPhotos() {
        return photos;
    }

    /**
     * Reads the separate encrypted photos file. When it is missing or not valid JSON the current
     * list is kept.
     */
    public void loadPhotos() {
        String json = EncryptedFiles.readEncrypted(getAdventurePhotoFile(getId()));
        JSONObject photosJson = JsonDataObject.getJson(json);

        if (photosJson == null)
            return;

        photos = new AdventurePhotoList(photosJson);
    }

    /**
     * Creates a rectangular image from a photo resource file
     *
     * @param thumbnail true creates a thumbnail image otherwise a fit image
     * @return BitmapDrawable
     */

    public BitmapDrawable getPhoto(AdventurePhoto photo, boolean thumbnail) {
        // A missing thumbnail file is generated on demand from the full photo and cached, whereas
        // a missing full photo simply yields null.
        if (photo == null)
            return null;

        File photoFile = getAdventurePhoto(photo, thumbnail);
        if (!photoFile.exists()) {
            if (thumbnail)
                return createThumbnail(photo);

            return null;
        }

        byte[] buffer = CachedImage.readCachedFile(photoFile);

        if (buffer == null || buffer.length == 0)
            return null;

        // load bitmap
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;

        Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);

        return new BitmapDrawable(AppBase.getContext().getResources(), bitmap);
    }

    /**
     * Creates an image for the maps with suggested size
     *
     * @param photo the meta data of the photo
     * @return BitmapDrawable
     */
    public BitmapDrawable createThumbnail(AdventurePhoto photo) {
        return makeThumbnail(photo, Preferences.getInstance().getMapIconWidth(), true);
    }

    /**
     * Creates a rectangular image that fits in the available size
     *
     * @param photo the meta data of the photo
     * @param size  The graphics size for the thumbnail
     * @return BitmapDrawable
     */
    public BitmapDrawable getThumbnail(AdventurePhoto photo, int size) {
        return makeThumbnail(photo, size, false);
    }

    /**
     * Scales the full photo so its longer side equals preferredSize, keeping the aspect ratio with
     * integer arithmetic. With forMaps set, it also writes the result as JPEG to the thumbnail
     * path, so later getPhoto calls find a cached file.
     */
    private BitmapDrawable makeThumbnail(AdventurePhoto photo, int preferredSize, boolean forMaps) {

        File photoFile = getAdventurePhoto(photo, false);
        byte[] buffer = CachedImage.readCachedFile(photoFile);

        if (buffer == null || buffer.length == 0)
            return null;

        // load bitmap
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;

        Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);

        if (bitmap == null) {
            return null;
        }

        int w, h;

        // For example, 800x600 at size 120 gives 120x90, and 600x800 gives 90x120.
        if (bitmap.getWidth() != bitmap.getHeight()) {
            if (bitmap.getWidth() > bitmap.getHeight()) {
                w = preferredSize;
                h = preferredSize * bitmap.getHeight() / bitmap.getWidth();
            } else {
                w = preferredSize * bitmap.getWidth() / bitmap.getHeight();
                h = preferredSize;
            }
        } else {
            w = h = preferredSize;
        }

        Bitmap resized = Bitmap.createScaledBitmap(bitmap, w, h, false);

        if (forMaps) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            resized.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);

            byte[] jpegData = outputStream.toByteArray();

            OutputStream out = null;

            try {
                File smallPhoto = getAdventurePhoto(photo, true);

                out = new FileOutputStream(smallPhoto);
                out.write(jpegData, 0, jpegData.length);

            } catch (Exception ex) {
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ex) {
                    }
                }
            }

        }

        return new BitmapDrawable(AppBase.getContext().getResources(), resized);
    }

    private File milestonesFile() {
        return StorageDirs.getDataFile(id, "millestones");
    }

    private File revMilestonesFile() {
        return StorageDirs.getDataFile(id, "revmillestones");
    }

    /**
     * Depends on id already being set, since both file paths are built from it.
     */
    private void loadMilestones() {
        setMilleStones(readFile(milestonesFile()));
        setRevMilleStones(readFile(revMilestonesFile()));
    }

    private void saveMilestones() {
        writePoints(milleStones, milestonesFile());
        writePoints(revMilleStones, revMilestonesFile());
    }

    /**
     * The old file is deleted first, so an empty series leaves no file behind. The next
     * loadMilestones then reads "" and keeps whatever series is current.
     */
    private void writePoints(PointSeries points, File file) {
        if (file.exists())
            file.delete();

        if (points.size() == 0)
            return;

        if (!file.getParentFile().exists())
            file.getParentFile().mkdirs();

        OutputStreamWriter fileWriter = null;

        try {
            fileWriter = new OutputStreamWriter(new FileOutputStream(file));

            fileWriter.write(points.toString());
            fileWriter.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Replaces one legend asset reference, ending at ".png", with a PNG data URI. The last path
     * segment, lower-cased, names a drawable: point_crag.png looks up ic_pois_point_crag. Only the
     * URI replaces the reference, so it stays inside the markup around it, and a reference with no
     * matching drawable is removed.
     */
    private String inlineLegendImage(Resources resources, String text, int start, int end) {
        String prefix = text.substring(0, start);
        String suffix = text.substring(end + 4);

        // file:///android_asset/legend/point_crag.png
        String filename = text.substring(start + 1, end);

        int index = filename.lastIndexOf("/");
        filename = filename.substring(index + 1);

        PoiThemeRegistry.findByName(filename);
        int iconRes = resources.getIdentifier(
                "ic_pois_" + filename.toLowerCase(), "drawable", AppBase.getContext().getPackageName());

        if (iconRes == 0)
            return prefix + suffix;

        BitmapDrawable drawable = (BitmapDrawable) resources.getDrawable(iconRes);
        Bitmap bitmap = drawable.getBitmap();

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);

        byte[] bytes = outputStream.toByteArray();
        String imageData = "data:image/png;base64," + Base64.encodeToString(bytes, Base64.DEFAULT);
        return prefix + imageData + suffix;
    }

    /**
     * Joins the lines without separators, returns "" for a missing file, and returns whatever was
     * read before an I/O error.
     */
    private String readFile(File srcFile) {
        if (!srcFile.exists()) {
            return "";
        }

        String result = "";
        String line;

        try {
            FileReader fileReader = new FileReader(srcFile);
            BufferedReader bufferedReader = new BufferedReader(fileReader);

            while ((line = bufferedReader.readLine()) != null) {
                result += line;
            }

            bufferedReader.close();
            fileReader.close();
        } catch (Exception ex) {
        }

        return result;
    }

    /**
     * Replaces one {name} placeholder, braces included, with an inline img tag. The text between
     * the braces is looked up first as a POI theme and drawn as SVG; otherwise the drawable
     * "ic_pois_" plus that text is used. With no image the placeholder is simply removed.
     */
    private String inlineIconImage(Resources resources, String text, int start, int end) {
        String prefix = text.substring(0, start);
        String suffix = text.substring(end + 1);

        String filename = text.substring(start + 1, end);

        Bitmap bitmap;

        if (PoiThemeRegistry.findByName(filename) == null) {
            int iconRes = resources.getIdentifier(
                    "ic_pois_" + filename, "drawable", AppBase.getContext().getPackageName());

            if (iconRes != 0) {
                BitmapDrawable drawable = (BitmapDrawable) resources.getDrawable(iconRes);
                bitmap = drawable.getBitmap();
            } else {
                bitmap = null;
            }
        } else
            bitmap = SvgBitmap.loadBitmap(filename, SvgBitmap.ViewType.Small);

        String imageData;

        if (bitmap == null) {
            imageData = "";
        } else {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);

            byte[] bytes = outputStream.toByteArray();
            imageData = "<img class=\"inlineImg\" src=\"data:image/png;base64," + Base64.encodeToString(bytes, Base64.DEFAULT)
                    + "\"/>";
        }

        return prefix + imageData + suffix;
    }

    /**
     * Builds a new list on each call from the currently loaded points; it is empty before
     * loadInfo.
     */
    public ArrayList<GeoPoint> getGeoPoints() {
        ArrayList<GeoPoint> array = new ArrayList<GeoPoint>();

        for (Point item : this.points) {
            array.add(item.getPoint());
        }

        return array;
    }

    /**
     * Inverse of setElevationZones: {300, 800} becomes "300#800", and an empty array becomes "".
     */
    private String elevationZonesText() {
        final String DIVIDER = "#";

        String content = "";

        for (int value : this.elevationZones) {
            content += value + DIVIDER;
        }

        if (content.length() > 0) {
            content = content.substring(0, content.length() - DIVIDER.length());
        }

        return content;
    }

    /**
     * Saves to the secondary database with the current time in unix seconds, and does nothing when
     * that database is unavailable.
     */
    public void save() {
        RetryingDatabase database = DatabaseManager.getAppSecondary();

        if (database == null) {
            return;
        }

        long unixTime = (new Date().getTime()) / 1000;

        save(database, unixTime);

        database.close();
    }

    public AdventureHeader getHeader() {
        return header;
    }

    /**
     * Writes every persisted field to the adventures row. It inserts and records the new _id when
     * dbId is 0, and otherwise updates by _id. The milestone files are written after the row. An
     * id of 0 saves nothing.
     */
    public void save(RetryingDatabase db, long now) {
        if (this.id == 0)
            return;

        // Fills in the centre from the route first, so center_lat and center_lon are not saved as
        // 0 when points are loaded.
        initedComplete();

        if (this.adventureLengths == null) {
            this.adventureLengths = new IntPairList();
        }

        ContentValues values = new ContentValues();

        this.lastUpdate = now;

        values.put("tn_id", this.id);
        values.put("type", this.type.getCode());
        values.put("date", this.update);
        values.put("name_gr", this.nameGr);
        values.put("name_en", this.nameEn);
        values.put("descr_gr", this.descriptionGr);
        values.put("descr_en", this.descriptionEn);
        values.put("web_path", this.webPath);
        values.put("author", this.author);
        values.put("assistance", this.loop.getId());
        values.put("difficulty", this.difficulty);
        values.put("scenic_value", this.scenicValue);
        values.put("length", this.length);
        values.put("ascent_time", this.ascentTime);
        values.put("descent_time", this.descentTime);
        values.put("marker", this.marker);
        values.put("ascent", this.ascent);
        values.put("descent", this.descent);
        values.put("maxelev", this.maxElevation);
        values.put("minelev", this.minElevation);
        values.put("link_logo", this.linkLogo);
        values.put("link_ref", this.linkRef);
        values.put("connections", this.connections);
        values.put("elev_zones", elevationZonesText());
        values.put("cat_length", this.adventureLengths.toString());
        values.put("bbox", this.boundingBoxText);
        values.put("center_lat", this.centerLatitude);
        values.put("center_lon", this.centerLongitude);
        values.put("visible", this.visible);
        values.put("last_update", this.lastUpdate);
        // Every save clears photo_update; only downloadPhotos sets it again.
        values.put("photo_update", 0);
        values.put("subregion_gr", getHeader().getSubRegionGr());
        values.put("subregion_en", getHeader().getSubRegionEn());
        values.put("favorite", this.favorite ? 1 : 0);
        values.put("children", this.children ? 1 : 0);
        values.put("coast", this.coast ? 1 : 0);
        values.put("swim", this.swim ? 1 : 0);
        values.put("app_type", Shared.AppConfig.getAppType().getCode());
        values.put("app_id", Shared.AppConfig.getUniqueId());
        values.put("sort_id", this.sort);

        // Up to five attempts 100 ms apart. After the fifth failure the row is left as it was, and
        // the milestone files are still written.
        int pass = 0;
        while (pass < 5) {
            try {
                if (this.dbId == 0) {
                    this.dbId = db.insert("adventures", null, values);
                } else {
                    db.update("adventures", values, "_id=" + this.dbId, null);
                }
                break;
            } catch (Exception ex1) {
                try {
                    Thread.sleep(100);
                } catch (Exception ex2) {
                }
                pass++;
            }
        }

        saveMilestones();
    }

    /**
     * The id is set before the database check, so even without a database the object can find its
     * files. Photos and details are loaded from files after the row.
     */
    private void loadFromDatabase(RetryingDatabase db, long tn_id) {

        if (tn_id == 0)
            return;

        this.id = tn_id;

        if (db == null)
            return;

        String query = String.format("SELECT * FROM %s WHERE %s = %s", "adventures", "tn_id", this.id);
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {

            loadFromCursor(cursor);

        }

        cursor.close();

        loadPhotos();
        loadInfo(false);
    }

    /**
     * Maps one adventures row onto the fields, then loads milestones and photos from files. That
     * load must come last because their paths use the id taken from the row.
     */
    private void loadFromCursor(Cursor cursor) {
        type = ActivityType.fromCode(super.getIntColumn(cursor, "type"));
        this.dbId = super.getLongColumn(cursor, "_id");
        this.id = super.getLongColumn(cursor, "tn_id");
        this.update = super.getLongColumn(cursor, "date");
        this.nameGr = super.getStringColumn(cursor, "name_gr");
        this.nameEn = super.getStringColumn(cursor, "name_en");
        this.descriptionGr = super.getStringColumn(cursor, "descr_gr");
        this.descriptionEn = super.getStringColumn(cursor, "descr_en");
        this.webPath = super.getStringColumn(cursor, "web_path");
        this.author = super.getStringColumn(cursor, "author");
        this.loop = LoopType.fromId(super.getIntColumn(cursor, "assistance"));
        this.difficulty = super.getIntColumn(cursor, "difficulty");
        this.scenicValue = super.getIntColumn(cursor, "scenic_value");
        this.length = super.getLongColumn(cursor, "length");
        ascentTime = super.getLongColumn(cursor, "ascent_time");
        descentTime = super.getLongColumn(cursor, "descent_time");
        this.marker = super.getStringColumn(cursor, "marker");
        this.ascent = super.getIntColumn(cursor, "ascent");
        this.descent = super.getIntColumn(cursor, "descent");
        this.maxElevation = super.getIntColumn(cursor, "maxelev");
        this.minElevation = super.getIntColumn(cursor, "minelev");
        this.linkLogo = super.getStringColumn(cursor, "link_logo");
        this.linkRef = super.getStringColumn(cursor, "link_ref");
        this.connections = super.getIntColumn(cursor, "connections");
        setElevationZones(super.getStringColumn(cursor, "elev_zones"));
        setAdventureLengths(super.getStringColumn(cursor, "cat_length"));
        // Runs the same parser as the JSON bbox, so an unparsable stored value keeps the text but
        // leaves the box unset.
        setBoundingBox(super.getStringColumn(cursor, "bbox"));

        getHeader().setSubRegionGr(super.getStringColumn(cursor, "subregion_gr"));
        getHeader().setSubRegionEn(super.getStringColumn(cursor, "subregion_en"));
        this.favorite = cursor.getInt(cursor.getColumnIndex("favorite")) != 0;
        this.children = cursor.getInt(cursor.getColumnIndex("children")) != 0;
        this.coast = cursor.getInt(cursor.getColumnIndex("coast")) != 0;
        this.swim = cursor.getInt(cursor.getColumnIndex("swim")) != 0;

        this.centerLatitude = super.getDoubleColumn(cursor, "center_lat");
        this.centerLongitude = super.getDoubleColumn(cursor, "center_lon");

        // The marker is created only when both centre coordinates are non-zero; otherwise
        // initedComplete derives it later from the route.
        if (this.centerLatitude != 0f && this.centerLongitude != 0f) {
            this.markerPoint = new GeoPoint(this.centerLatitude, this.centerLongitude);
        }

        this.visible = super.getBooleanColumn(cursor, "visible");
        this.lastUpdate = super.getLongColumn(cursor, "last_update");
        this.sort = super.getIntColumn(cursor, "sort_id");

        loadMilestones();
        loadPhotos();
    }

    public boolean isImportant() {
        return this.important;
    }

    public void setImportant(boolean value) {
        this.important = value;
    }

    public int getSort() {
        return this.sort;
    }

    public void setSort(int value) {
        this.sort = value;
    }

    /**
     * Returns null until details are loaded, as does getLastPoint.
     */
    public Point getFirstPoint() {
        if (this.points == null || this.points.size() == 0)
            return null;

        return this.points.get(0);
    }

    public Point getLastPoint() {
        if (this.points == null || this.points.size() == 0)
            return null;

        return this.points.get(this.points.size() - 1);
    }

    /**
     * Removes any existing detail file, so hasDetails() is false until the download completes,
     * then starts a background DownloadTask for the server's adventure script. The result arrives
     * through the adventure listener.
     */
    public void downloadDetails() {
        File destFile = getAdventureFile(getId());
        if (destFile.exists()) {
            destFile.delete();
        } else if (!destFile.getParentFile().exists()) {
            destFile.getParentFile().mkdirs();
        }

        DownloadType download = new DownloadType(DownloadType.Type.Adventure,
                AppBase.getContext().getString(R.string.label_downloading_adventures),
                destFile.getAbsolutePath(),
                this.id,
                LocaleDefaults.getDefaultLocale().getLanguage());

        // If encoding fails, the raw webPath is sent as is.
        String encodedPath = this.webPath;

        try {
            encodedPath = URLEncoder.encode(encodedPath, "utf-8");
        } catch (Exception ex) {
        }

        new DownloadTask(this, download).execute(
                String.format("http://maps.example/topoguidemap/php/read_adventure.php?name=%s", encodedPath));
    }

    /**
     * checks if this adventure objects exists over the point
     *
     * @param position The point to check for existance
     * @return The distance for this objects, or Double.MAX_VALUE if the object
     * does not exist
     */
    public double distaceToPoint(TrackPoint position) {
        // Measured only to the route's two end points, not to its middle.
        loadInfo(false); //add necessary points

        double distance;

        if (points.size() == 0) {
            return Double.MAX_VALUE;
        }

        distance = distace(position, points.get(0));
        double distance1 = distace(position, points.get(points.size() - 1));

        return distance < distance1 ? distance : distance1;
    }

    /**
     * Converts the route point and measures straight-line distance; NaN becomes Double.MAX_VALUE
     * so comparisons treat it as far away.
     */
    public double distace(TrackPoint position, Point point2) {
        Location p2 = Tracker.toTrackPoint(point2);

        double result = position.distanceTo(p2);
        return Double.isNaN(result) ? Double.MAX_VALUE : result;
    }

    /**
     * Because infoLoaded is not cleared, a loaded route is not re-read; call reset() first to
     * force that.
     */
    public void refresh() {
        loadInfo(false);
        loadPhotos();
    }

    private double distanceToSegment(TrackPoint srcPoint, Point startPoint, Point endPoint, double maxDistance) {
        return distanceToProjection(srcPoint, Tracker.toTrackPoint(startPoint), Tracker.toTrackPoint(endPoint),
                maxDistance);
    }

    /**
     * Downloads the detail JSON synchronously, then rewrites it through saveJson, stores the photo
     * list in its own file and saves the row.
     */
    public void downloadAdventureInfo() {
        File localFile = getAdventureFile(getId());

        if (!localFile.getParentFile().exists()) {
            localFile.getParentFile().mkdirs();
        }

        Preferences preferences = Preferences.getInstance();
        String encodedPath = this.webPath;

        try {
            encodedPath = URLEncoder.encode(encodedPath, "utf-8");
        } catch (Exception ex) {
        }

        String url = String.format("http://maps.example/topoguidemap/php/read_adventure.php?name=%s", encodedPath);
        downloadFile(url,
                localFile.getAbsolutePath(),
                preferences.getConnectionTimeOut(),
                preferences.getScriptTimeOut());

        // Loading must come before saving: readAdventureJson parses the downloaded file, fills the
        // photo list from "fotos" and returns the JSON without it. That is what gets written back,
        // while the photo list goes to its own file.
        String json = readAdventureJson();
        if (localFile.exists())
            saveJson(localFile, json);

        File photosFile = getAdventurePhotoFile(getId());
        json = photos.getJson();
        saveJson(photosFile, json);
        save();
    }

    /**
     * Copies the response body to destPath on the calling thread. It does nothing when network use
     * is not allowed or the status is not 200, and swallows all errors.
     */
    private void downloadFile(String address, String destPath, int connectTimeout, int readTimeout) {
        if (!Preferences.getInstance().canUseNetwork())
            return;

        HttpURLConnection con = null;
        InputStream in = null;
        OutputStream out = null;
        boolean completed = false;

        try {
            con = WebClient.openConnection(new URL(address), connectTimeout, readTimeout, WebClient.ActionType.None);
            con.connect();

            if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
                return;

            in = con.getInputStream();
            out = new FileOutputStream(destPath);

            byte[] bytes = new byte[2048];
            int readBytes;

            while ((readBytes = in.read(bytes)) != -1) {
                out.write(bytes, 0, readBytes);
            }

            completed = true;
        } catch (Exception ex) {
        } finally {
            try {
                if (out != null)
                    out.close();
                if (in != null)
                    in.close();
            } catch (IOException ex) {
            }

            if (con != null)
                con.disconnect();

            // The file is deleted only when it was opened for writing, so an earlier file survives
            // a failed connection or a non-200 reply.
            if (out != null && !completed)
                new File(destPath).delete();
        }
    }

    /**
     * Synchronized so that two callers do not download the same photos at once. Missing photos are
     * fetched first, then the row's photo_update is stamped with the current unix time.
     */
    public synchronized void downloadPhotos() {
        Preferences preferences = Preferences.getInstance();

        for (AdventurePhoto photo : photos) {
            downloadPhoto(photo, preferences.getConnectionTimeOut(), preferences.getScriptTimeOut());
        }

        RetryingDatabase database = DatabaseManager.getAppSecondary();
        long unixTime = (new DateTime()).getTimeInMillis() / 1000;
        String query = "update adventures set photo_update = " + unixTime + " where _id = " + this.dbId;

        database.execSql(query);
        database.close();
    }

    /**
     * Photos already on disk are skipped, and a failed download changes nothing.
     */
    private void downloadPhoto(AdventurePhoto photo, int connectTimeout, int readTimeout) {
        File photoFile = getAdventurePhoto(photo, false);

        if (photoFile.exists())
            return;

        if (!EncryptedFiles.downloadPhoto(photo, photoFile, connectTimeout, readTimeout))
            return;

        // Clears the loaded route data, so the next loadInfo re-reads the detail file.
        reset();
    }

    public void setAdventureListener(AdventureListener listener) {
        this.adventureListener = listener;
    }

    private void notifyListener() {
        if (adventureListener == null)
            return;

        adventureListener.onAdventureChanged(this);
    }

    public void setNavigating(boolean value) {
        navigating = value;
    }

    public boolean isNavigating() {
        return navigating;
    }

    public void setChecked(boolean value) {
        checked = value;
    }

    public boolean getChecked() {
        return checked;
    }

    public boolean isReversed() {
        return reversed;
    }

    /**
     * Drops header, extent, points, arcs and nodes and clears infoLoaded, so the next
     * loadInfo(false) re-reads the file. Photos, activities and milestones are kept.
     */
    public void reset() {
        this.header = new AdventureHeader();
        this.extent = new AdventureExtent();
        this.points = new PointSeries();
        this.arcs = new ArcList();
        this.nodes = new NodeList2();
        this.infoLoaded = false;
    }

    /**
     * Returns a copy that runs from the last point to the first: points in reverse order, arcs
     * reversed and re-indexed, and the reverse milestone series. validate() on the copy then
     * rebuilds arc links and per-point values for the new order. This adventure is returned when
     * the copy cannot be made.
     */
    public Adventure reverse() {
        refresh();

        Adventure adventure = (Adventure) super.copyFieldsTo(new Adventure());

        if (adventure == null)
            return this;

        adventure.photos = photos;
        adventure.reversed = true;

        PointSeries reversedPoints = adventure.getPoints();
        reversedPoints.clear();

        int lastIndex = points.size() - 1;
        double totalDistance = points.get(lastIndex).getDistance();

        for (int i = lastIndex; i >= 0; i--) {
            Point point = points.get(i).clone();
            point.setDistance(Math.abs(point.getDistance() - totalDistance));
            reversedPoints.add(point);
        }

        ArcList reversedArcs = adventure.getArcs();
        reversedArcs.clear();

        // Arc bounds are 1-based, so mirroring uses lastIndex + 2. With 10 points the offset is
        // 11, and an arc over points 1..4 becomes 7..10.
        int boundOffset = lastIndex + 2;

        for (int i = arcs.size() - 1; i >= 0; i--) {
            Arc arc = arcs.get(i);
            Arc reversedArc = arc.clone();
            reversedArc.setReversed(true);
            reversedArc.setLowerBound(Math.abs(arc.getUpperBound() - boundOffset));
            reversedArc.setUpperBound(Math.abs(arc.getLowerBound() - boundOffset));
            reversedArcs.add(reversedArc);
        }

        // The copy's forward milestones are this adventure's reverse series; photos and activities
        // are shared with it.
        adventure.milleStones = revMilleStones;
        adventure.activities = activities;
        adventure.validate();

        return adventure;
    }

    /**
     * Loads the details if needed, then builds statistics once from the type, stated length and
     * points. Later calls return the same object.
     */
    public AdventureStatistics getStatistics() {
        if (statistics == null) {
            loadInfo(false);

            statistics = new AdventureStatistics(
                    AdventureStatistics.TrackType.fromActivity(type),
                    length,
                    points);
        }

        return statistics;
    }

    /**
     * Splits the header's subregion on commas; an empty subregion yields one empty string rather
     * than an empty array.
     */
    public String[] getSubRegion() {
        String region = getHeader().getSubRegion();

        if (region.length() == 0) {
            return new String[]{""};
        }

        return region.split(",");
    }

    /**
     * The detail file is read first so the photo list is known, then the row, the detail file and
     * both variants of every photo file are removed. dbId is zeroed only when the row deletion
     * does not throw.
     */
    public void delete(RetryingDatabase db) {
        if (db == null) {
            return;
        }

        readAdventureJson(); //make sure the adventure details are loaded

        // Delete the adventure info from database
        try {
            String query = "delete from adventures where _id = " + dbId;
            db.execSql(query);

            dbId = 0;
        } catch (Exception ex) {
        }

        // delete the adventure json
        File json = getAdventureFile(getId());
        if (json.exists()) {
            json.delete();
        }

        File image;

        for (AdventurePhoto photo : photos) {
            image = getAdventurePhoto(photo, true);
            if (image.exists()) {
                image.delete();
            }

            image = getAdventurePhoto(photo, false);
            if (image.exists()) {
                image.delete();
            }
        }
    }

    public void saveJson(File destFile, String json) {
        EncryptedFiles.writeEncrypted(destFile, json);
    }

    public BoundingBox getBoundary() {
        return this.boundingBox;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean value) {
        visible = value;
    }

    public String getName() {
        return getName(false);
    }

    /**
     * Unless withType is set, everything up to and including the first colon is dropped: "Hiking:
     * Gorge" becomes " Gorge" with its leading space. A colon at position 0 is left in place.
     */
    public String getName(boolean withType) {
        String nameWithType = super.getString(this.nameGr, this.nameEn, this.nameFr);

        if (withType) {
            return nameWithType;
        }

        int index = nameWithType.indexOf(":");
        if (index > 0) {
            nameWithType = nameWithType.substring(index + 1);
        }

        return nameWithType;
    }

    public sollerix.lib.download.BoundingBox getBoundingBox() {
        return boundingBox;
    }

    public String[] getRelatedAdventures() {
        return relatedAdventures;
    }

    public void setRelatedAdventures(String[] values) {
        relatedAdventures = values;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public int getFavoriteIcon() {
        if (this.favorite)
            return R.drawable.ic_favorite_on;

        return R.drawable.ic_favorite_off;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public CachedImageList getTrackPhotos() {
        return trackPhotos;
    }

    /**
     * Computes the marker on first use, so it reflects the points loaded at that moment.
     */
    public GeoPoint getMarkerPoint() {
        initedComplete();
        return this.markerPoint;
    }

    public boolean hasCenterPoint() {
        return this.markerPoint != null;
    }

    public AdditionalTypes getAdditionalTypes() {
        return this.additionalTypes;
    }

    /**
     * One colour per difficulty 1 to 4; every other value, 5 included, gets the last colour.
     */
    public int getPreviewColor() {
        int difficulty = getDifficulty();

        if (difficulty == 1) {
            return 0xFF00A651;
        }

        if (difficulty == 2) {
            return 0XFF00AEEF;
        }

        if (difficulty == 3) {
            return 0xFFA54686;
        }

        if (difficulty == 4) {
            return 0XFFF58220;
        }

        return 0XFFED1C24;
    }

    /**
     * Runs once in effect: after markerPoint exists it returns at once. When either centre
     * coordinate is 0 and points are loaded, the middle point becomes the centre (index 3 of 7
     * points). The marker is created only if both coordinates end up non-zero.
     */
    @Override
    public void initedComplete() {
        if (this.markerPoint != null) {
            return;
        }

        if (this.points.size() > 0 && (this.centerLatitude == 0 || this.centerLongitude == 0)) {
            int index = this.points.size() / 2;
            Point centerPoint = this.points.get(index);

            this.centerLatitude = centerPoint.getY();
            this.centerLongitude = centerPoint.getX();
        }

        if (this.centerLatitude != 0f && this.centerLongitude != 0f) {
            this.markerPoint = new GeoPoint(this.centerLatitude, this.centerLongitude);
        }
    }

    /**
     * Without a detail file it returns, or starts a download when forced. Otherwise it reads the
     * file unless details are already loaded and the call is not forced.
     */
    public void loadInfo(boolean forceDownload) {
        if (!hasDetails()) {
            if (forceDownload) {
                downloadDetails();
            } else {
                return;
            }
        }

        if (infoLoaded && !forceDownload) {
            return;
        }

        readAdventureJson();
    }

    private String readAdventureJson() {
        File json = getAdventureFile(getId());
        return this.loadInfo(json);
    }

    /**
     * Decrypts and parses the detail file, then replaces header, extent, detail texts, activities,
     * points, arcs and nodes, and merges external POIs. The photo list is replaced only when the
     * file has "fotos". Returns the JSON without "fotos", or "" when the file cannot be parsed.
     */
    public String loadInfo(File infoFile) {
        String fileText = EncryptedFiles.readEncrypted(infoFile);
        JSONObject json = JsonDataObject.getJson(fileText);

        if (json == null)
            return "";

        // When the app's services claim this adventure, the JSON is returned untouched, no fields
        // are filled and infoLoaded stays false.
        if (AppBase.getInstance().getServices().supportsAdventure(this, json))
            return json.toString();

        this.header = new AdventureHeader(super.getObject(json, "header"));
        this.extent = new AdventureExtent(super.getObject(json, "extent"));
        this.detailGr = super.getTextFromObject(json, "detail_gr");
        this.detailEn = super.getTextFromObject(json, "detail_en");
        this.detailFr = super.getTextFromObject(json, "detail_fr");

        JSONObject photosJson = super.getObject(json, "fotos");
        if (photosJson != null)
            this.photos = new AdventurePhotoList(photosJson);

        activities = new PoiActivityList(super.getObject(json, "activities"));
        loadExternalPois();

        JSONObject data = super.getObject(json, "data");
        this.points = new PointSeries(super.getObject(data, "coor"));
        this.arcs = new ArcList(super.getObject(data, "arcs"));
        this.nodes = new NodeList2(super.getObject(data, "nodes"));

        parseRelated(json);

        // Photos are kept in a file of their own, so they are stripped from the JSON this method
        // hands back for saving.
        json.remove("fotos");

        // Must run after points, arcs and nodes are all replaced, because it links them together.
        validate();

        this.infoLoaded = true;

        return json.toString();
    }

    /**
     * Reads the encrypted external POI file saved by downloadExtPois and adds its places and POIs
     * to the first activity. Places are typed "CITY_<type>" and POIs "POI_<type>". A missing,
     * empty or unparsable file adds nothing.
     */
    public void loadExternalPois() {
        if (externalPoisLoaded && getActivities().size() > 0)
            return;

        externalPoisLoaded = true;

        File poisFile = getAdventureExtPoisFile(getId());
        if (!poisFile.exists())
            return;

        String fileText = EncryptedFiles.readEncrypted(poisFile);
        if (fileText == null || fileText.length() == 0)
            return;

        JSONObject poisJson = null;
        try {
            poisJson = new JSONObject(fileText);
        } catch (Exception ex) {
        }

        if (poisJson == null)
            return;

        PoiActivity activity = getFirstActivity(this);
        addPois(activity, "CITY", super.getArray(poisJson, "places"));
        addPois(activity, "POI", super.getArray(poisJson, "pois"));
    }

    /**
     * Creates and adds an empty activity when the list is empty, so external POIs always have an
     * owner.
     */
    private static PoiActivity getFirstActivity(Adventure adventure) {
        PoiActivityList activities = adventure.getActivities();
        PoiActivity activity;

        if (activities.size() == 0) {
            activity = new PoiActivity("", "");
            activities.add(activity);
        } else {
            activity = activities.get(0);
        }

        return activity;
    }

    /**
     * Each entry gives a Poi at y, x with its name and the prefixed type. An empty or null array
     * adds nothing.
     */
    private void addPois(PoiActivity activity, String typePrefix, JSONArray items) {
        if (items == null || items.length() == 0)
            return;

        for (int i = 0; i < items.length(); i++) {
            JSONObject item = null;
            try {
                item = items.getJSONObject(i);
            } catch (Exception ex) {
            }

            // The first entry that is not a JSON object ends the whole loop, not just that entry.
            if (item == null)
                return;

            Poi poi = new Poi(super.getDouble(item, "y"), super.getDouble(item, "x"));
            poi.setName(super.getString(item, "name"));
            poi.setType(typePrefix + "_" + super.getString(item, "type"));
            activity.getPois().add(poi);
        }
    }

    /**
     * Collects r_adv from each child of "related" in key order. A missing node throws inside the
     * try, which logs it and leaves the result null.
     */
    private void parseRelated(JSONObject json) {
        String[] values = null;
        try {
            JSONObject relNode = json.getJSONObject("related");
            if (relNode == null) {
                return;
            }

            JsonKeys keys = new JsonKeys(relNode.keys());
            values = new String[keys.size()];

            int i = 0;
            for (String key : keys) {
                JSONObject relAdvNode = relNode.getJSONObject(key);

                if (relAdvNode != null) {
                    values[i] = relAdvNode.getString("r_adv");
                }

                i++;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // An empty array becomes null, so callers see either null or at least one entry.
        relatedAdventures = values == null || values.length != 0 ? values : null;
    }

    private boolean isFlagSet(String[] values, int position) {
        return values != null && position < values.length && values[position].equals("1");
    }

    /**
     * Reads "#"-separated flags in the order children, coast, swim, where only "1" counts as set.
     * "1#0#1" sets children and swim; absent positions are false, and a null value keeps the
     * current flags.
     */
    @JsonMethod(key = "region")
    public void setLocalProperties(String value) {
        if (value == null) {
            return;
        }

        String[] values = value.split("#");

        children = isFlagSet(values, 0);
        coast = isFlagSet(values, 1);
        swim = isFlagSet(values, 2);
    }

    /**
     * Rebuilds the links between arcs, nodes and points after a load or reversal. It sets corine
     * codes, per-point distance to the previous point, arc ownership, category and track type, and
     * makes sure the last point carries an arc.
     */
    public void validate() {
        arcs.updateIndexes();

        // nodes - add corine information
        for (Node node : nodes) {
            // Node arrIds are 1-based; ids outside the point range are ignored.
            int index = node.getArrId() - 1;

            if (index >= 0 && index < points.size()) {
                points.get(index).setCorine(node.getCorine());
            }
        }

        // points - fill corine values
        for (int i = 1; i < points.size(); i++) {
            if (points.get(i).getCorine() == 0) {
                points.get(i).setCorine(points.get(i - 1).getCorine());
            }
        }

        // points - add distance information
        double distance;
        Point prevPoint = null;
        double minX = Double.MAX_VALUE;
        double maxX = Double.MIN_VALUE;

        for (Point point : points) {
            if (point.getZ() < minX) {
                minX = point.getZ();
            }

            if (point.getZ() > maxX) {
                maxX = point.getZ();
            }

            if (prevPoint != null) {

                // Each point stores the length of its own segment, not a running total. The first
                // point keeps whatever distance it had, and NaN is stored as 0.
                distance = point.distanceTo(prevPoint);
                if (Double.isNaN(distance)) {
                    distance = 0;
                }

                point.setDistance(distance);
            }

            prevPoint = point;
        }

        // points - add arc information and category
        PointSeries points = getPoints();

        // Arc bounds are 1-based and inclusive. An arc with bounds 3..6 marks points 2..5
        // (0-based) and attaches itself to point 2.
        for (Arc arc : getArcs()) {
            int index = arc.getLowerBound() - 1;

            if (index >= 0 && index < points.size()) {

                if (index == 0) {
                    arc.setFirst(true);
                }

                if (index == points.size() - 1) {
                    arc.setLast(true);
                }

                points.get(index).setArc(arc);

                String[] corineCodes = arc.getCorine();

                for (int i = index; i < arc.getUpperBound(); i++) {
                    try {
                        this.points.get(i).setCategory(arc.getCategory());
                        this.points.get(i).setTrackType(TrackType.TrackTypeEnum.fromCategory(arc.getCategory()));
                    } catch (Exception ex1) {
                    }

                    try {
                        if (corineCodes.length > 0) {
                            // Corine codes are listed per point from the arc's first point. A
                            // missing or non-numeric code leaves that point's code as it was.
                            this.points.get(i).setCorine(Integer.parseInt(corineCodes[i - index]));
                        }
                    } catch (Exception ex2) {
                    }
                }
            }
        }

        if (this.points.size() == 0) {
            return;
        }

        Point point = this.points.get(this.points.size() - 1);

        if (point.getArc() != null) {
            return;
        }

        // A final empty arc flagged as last is added when the last point has none. Code that scans
        // for arc starts then always finds one at the route's end.
        Arc arc = new Arc();
        arc.setLast(true);
        point.setArc(arc);
    }

    /**
     * Posts the simplified route to the POI service as a form body and saves a successful reply as
     * the encrypted external POI file. The listener is called whatever the status, so it must not
     * assume new POIs exist.
     */
    public void downloadExtPois(final DownloadListener listener) {
        String url = "http://203.0.113.10/wms/mobileApps/getPoisOfPath.php";

        String params = buildBufferQuery();

        WebClient client = new WebClient();
        client.setCallback(new WebClient.ResponseCallback() {
            @Override
            public void onResponse(WebResponse response) {
                if (response.getStatus() == WebResponse.StatusCodeType.OK) {
                    String json = response.getBody();
                    saveExtPois(json);
                }

                if (listener != null)
                    listener.onComplete();
            }
        });
        HeaderList headers = new HeaderList();
        client.setActionType(WebClient.ActionType.Form);
        client.requestWithBody(url, headers, params);
    }

    private void saveExtPois(String json) {
        File file = getAdventureExtPoisFile(getId());

        saveJson(file, json);
    }

    private String buildBufferQuery() {
        final float DIST_RATIO = 3;

        PointSeries points = getPoints();
        // Simplifies the route with a tolerance of 3 before building the coordinate list, which
        // keeps the request small on long routes.
        TrackPointList trackPoints = RouteSimplifier.simplify(DIST_RATIO, points.toTrackPoints());

        String coords = "";
        String coord;

        // Coordinates are written as [lon,lat,alt], with up to six decimals for position and a
        // whole number for altitude: latitude 38.123456789, longitude 23.5 and altitude 412.6 give
        // [23.5,38.123457,413].
        NumberFormat nfGeo = createNumberFormat(6, false);
        NumberFormat nfLen = createNumberFormat(0, true);

        for (TrackPoint point : trackPoints) {
            if (coords.length() > 0)
                coords += ",";

            coord = "[" +
                    nfGeo.format(point.getLongitude()) + "," +
                    nfGeo.format(point.getLatitude()) + "," +
                    nfLen.format(point.getAltitude()) + "]";

            coords += coord;
        }

        // data={"type":"buffer","radius":0.001,"coordinates":[...],"exclude":{"points":{"type":[60,64],
        //"osm_type":["a","b","d"]}}}

        String excludeFilter = buildExcludeFilter();

        // The body is the literal "data=" followed by JSON built by concatenation. The radius and
        // the coordinates sit next to the exclude filter, and no URL encoding is applied here.
        String result = "data={\"type\":\"buffer\",";
        result += "\"radius\":0.001,";
        result += "\"coordinates\":[" + coords + "],";
        result += excludeFilter;
        result += "}";

        return result;
    }

    /**
     * Builds the "exclude" JSON fragment: fixed point types plus the listed OSM tag values as
     * quoted strings, joined by commas.
     */
    private String buildExcludeFilter() {
        String exclude = "plant_nursery,motor,florist,car,tennis,video,horse_racing,sailing,tobacco,hearing_aids," +
                "gift,tackle,garden_centre,computer,hifi,pet,mobile_phone,doityourself,motorcycle," +
                "music,toys,hairdresser,jewelry,cricket,minature_golf,baseball,snooker,iceskating," +
                "soccer,department_store,shooting,archery,photo,copyshop,driving_school";

        String result = "\"exclude\":{\"points\":{";

        result += "\"type\":[60,64],";
        result += "\"osm_type\":[";

        String[] values = exclude.split(",");

        String separator = "";
        for (String element : values) {
            result += separator + "\"" + element + "\"";
            separator = ",";
        }

        result += "]}}";

        return result;
    }

    /**
     * Uses the first arc's description, so it is empty until details are loaded.
     */
    public String getStartingDirections() {
        if (arcs.size() == 0) {
            return "";
        }

        return arcs.get(0).getDescription();
    }

}
