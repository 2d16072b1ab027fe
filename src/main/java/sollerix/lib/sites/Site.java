/*
 * Models one site: paired Gr/En text fields, coordinates, a photo list and a numeric sub type that
 * selects its icon and category from the POI theme registry. Text arrives through parse methods
 * that split '#'-separated attributes and '$'-separated Gr/En pairs, or through load from a sites
 * table row; save writes the same columns back. Coordinates live in a lazily built TrackPoint that
 * getLat, getLng, computeBearing and save all read. Icons are rendered as SVG symbols, optionally
 * taken from SiteIconCache, and converted to Drawables for buttons and article images.
 */
package sollerix.lib.sites;

import sollerix.lib.AppBase;
import sollerix.lib.PreferenceReader;
import sollerix.lib.R;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.poi.PoiThemeRegistry;
import sollerix.lib.poi.PoiType;
import sollerix.lib.tracking.TrackPoint;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;

public class Site extends PreferenceReader {
    /**
     * Selects which XML variant is in use; one value is shared by all sites through the static
     * xmlType field.
     */
    public enum SiteXmlType {
        Normal(0, "normal"),
        Custom(1, "custom");

        private int code;
        public String xmlName;

        SiteXmlType(int code, String xmlName) {
            this.code = code;
            this.xmlName = xmlName;
        }

        /**
         * Matches case-insensitively on xmlName, so "CUSTOM" becomes "custom" and yields Custom.
         * Null or any unknown name yields Normal.
         */
        public static SiteXmlType fromName(String name) {
            if (name == null) {
                return SiteXmlType.Normal;
            }
            String loweredName = name.toLowerCase();
            for (SiteXmlType elem : SiteXmlType.values()) {
                if (elem.xmlName.equals(loweredName))
                    return elem;
            }
            return SiteXmlType.Normal;
        }
    }

    public Site() {
    }

    private long dbId;
    private long rowId;

    /**
     * Boxed so setRegionId can take null; load and parseAttributes always store a number.
     */
    private Long regionId;
    private String poiType = "";

    private String nameGr = "";
    private String nameEn = "";

    private String regionGr = "";
    private String regionEn = "";

    /**
     * Raw coordinates used only to build point. Once point exists, later changes to these fields
     * do not reach getLat, getLng or save.
     */
    private double lat;
    private double lng;

    private int elevation;

    private String titleGr = "";
    private String titleEn = "";
    private String descGr = "";
    private String descEn = "";

    private String htmlGr = "";
    private String htmlEn = "";

    private String firm = "";

    private String pageGr;
    private String pageEn;

    private String terrainGr = "";
    private String terrainEn = "";

    private String infoGr = "";
    private String infoEn = "";

    private String accessGr;
    private String accessEn;

    /**
     * Starts empty, and setPhotos only ever replaces it with a split result, so it is never null.
     */
    private String[] photos = new String[0];

    private String urlGr = "";
    private String urlEn = "";

    private int level;
    private boolean favorite;

    private String townGr = "";
    private String townEn = "";

    private String telGr = "";
    private String telEn = "";

    private String addressGr = "";
    private String addressEn = "";

    private String extraInfo = "";
    /**
     * Key into PoiThemeRegistry and SiteIconCache. It is set directly, from the sub_type column,
     * or from the number after '_' in the POI type.
     */
    public int subType;
    private String poiTypeText = "";

    /**
     * Built lazily by ensurePoint or directly by load; null means no usable coordinates yet.
     */
    private TrackPoint point;
    private float bearing;
    private float distance;
    /**
     * Static, so setXmlType changes the type seen by every Site.
     */
    public static SiteXmlType xmlType = SiteXmlType.Normal;



    public static SiteXmlType getXmlType() {
        return xmlType;
    }

    public static void setXmlType(String xmlTypeText) {
        xmlType = SiteXmlType.fromName(xmlTypeText);
    }

    /**
     * Returns 0 both for an index outside the array and for text that is not a number, so
     * "35.1#abc" gives 0 at index 1.
     */
    private double doubleAt(String[] items, int index) {
        double value;
        if ((index < 0) || (index >= items.length)) {
            return 0;
        }
        try {
            value = Double.parseDouble(items[index]);
        } catch (Exception ex) {
            value = 0;
        }
        return value;
    }

    /**
     * Same rule as doubleAt for integers: an out-of-range index or unparseable text gives 0.
     */
    private int intAt(String[] items, int index) {
        int value;
        if ((index < 0) || (index >= items.length)) {
            return 0;
        }
        value = toIntOrZero(items[index]);
        return value;
    }

    /**
     * Expects "lat#lng#elevation": "35.1#24.9#120" sets 35.1, 24.9 and 120, while "35.1#24.9" sets
     * elevation 0. Null or empty text changes nothing. Missing or bad parts become 0, which can
     * keep ensurePoint from building a point.
     */
    public void setLocation(String text) {
        if (TextUtils.isEmpty(text))
            return;

        String[] items = text.split("#");
        double lat = doubleAt(items, 0);
        double lng = doubleAt(items, 1);
        int elev = intAt(items, 2);
        this.lat = lat;
        this.lng = lng;
        this.elevation = elev;

        ensurePoint();
    }

    /**
     * Reads the point rather than the lat field, so it returns 0 when no point could be built.
     */
    public double getLat() {
        ensurePoint();
        if (this.point == null)
            return 0;
        return this.point.getLatitude();
    }

    public double getLng() {
        ensurePoint();
        if (this.point == null)
            return 0;
        return this.point.getLongitude();
    }

    /**
     * Builds the point only once, and only when both coordinates are non-zero. A site with a
     * latitude or longitude of exactly 0 therefore stays without a point.
     */
    private void ensurePoint() {
        if (point != null)
            return;
        if ((lat != 0) && (lng != 0)) {
            point = new TrackPoint(lng, lat);
        }
    }

    /**
     * Parses "name=value" items separated by '#', splitting each at its first '=' so values may
     * themselves contain '='. Items without '=' and unknown names are skipped. Example:
     * "region=12#town=A$B" sets regionId to 12 and passes "A$B" to parseTown.
     */
    public void parseAttributes(String text) {
        if (TextUtils.isEmpty(text))
            return;

        String[] items = text.split("#");
        for( String item : items ) {
            int pos = item.indexOf("=");
            if (pos < 0)
                continue;

            String name = item.substring(0, pos);
            String value = item.substring(pos + 1);

            if (name.equals("region")) {
                // Unparseable region text stores 0 rather than keeping the old id.
                this.regionId = toLongOrZero(value);
            } else if (name.equals("address")) {
                parseAddress(value);
            } else if (name.equals("tel")) {
                parseTel(value);
            } else if (name.equals("subregion")) {
                parseRegion(value);
            } else if (name.equals("town")) {
                parseTown(value);
            } else if (name.equals("firm")) {
                setFirm(value);
            } else if (name.equals("type")) {
                setPoiTypeText(value);
            } else if (name.equals("terrain")) {
                parseTerrain(value);
            } else if (name.equals("info")) {
                parseInfo(value);
            } else if (name.equals("access")) {
                parseAccess(value);
            }
        }
    }

    public int getSubType() {
        return subType;
    }

    public void setSubType(int subType) {
        this.subType = subType;
    }

    /**
     * Keeps the whole text and, if it contains '_', parses what follows the first '_' into
     * subType. "poi_42" gives 42, while "poi_x" or "a_b_3" gives 0. Text without '_' leaves
     * subType as it was, and null is ignored.
     */
    public void setPoiType(String poiType) {
        if (poiType == null)
            return;
        this.poiType = poiType;
        int pos = poiType.indexOf("_");
        if (pos < 0)
            return;

        String intText = poiType.substring(pos + 1);
        this.subType = toIntOrZero(intText);
    }

    /**
     * Used by load so a null or empty poi_type column does not replace the sub type read just
     * before.
     */
    private void setPoiTypeIfNotEmpty(String poiType) {
        if (poiType != null && poiType.length() != 0)
            setPoiType(poiType);
    }

    public long getRowId() {
        return rowId;
    }

    public long getDbId() {
        return dbId;
    }

    public void setDbId(long dbId) {
        this.dbId = dbId;
    }

    public Long getRegionId() {
        return regionId;
    }

    public void setRegionId(Long regionId) {
        this.regionId = regionId;
    }

    /**
     * With checkCache set, a cached bitmap for subType wins. Otherwise, or on a cache miss, the
     * icon is rendered from "pois/" plus the theme's icon name at the given width. Returns null
     * when subType has no PoiType, and a rendered bitmap is not added to the cache here.
     */
    public org.oscim.android.canvas.AndroidBitmap loadIcon(float width, boolean checkCache) {
        if( checkCache ) {
            org.oscim.android.canvas.AndroidBitmap loadedIcon = SiteIconCache.getIcon(subType);
            if (loadedIcon != null)
                return loadedIcon;
        }

        PoiType poiType = PoiThemeRegistry.findById(subType);
        if (poiType == null)
            return null;
        return SvgBitmap.symbolFor("pois/" + poiType.getIconName(), width);
    }

    /////////// Name ////////////
    public String getName() {
        return getString(nameGr, nameEn);
    }

    public void setNameGr(String nameGr) {
        this.nameGr = nameGr;
    }

    public void setNameEn(String nameEn) {
        this.nameEn = nameEn;
    }

    /**
     * Splits on '$' into Gr and En names. "A$B" sets both, "A" sets only nameGr and leaves nameEn,
     * and "$B" sets nameGr to "" and nameEn to "B". Because split drops trailing empty strings,
     * "$" yields no parts and nothing changes. Null is ignored.
     */
    public void parseName(String text) {
        if( text == null )
            return;

        String[] items = text.split("\\$");
        int len = items.length;
        if( len == 0 )
            return;

        this.nameGr = items[0];
        if( len < 2 )
            return;

        this.nameEn = items[1];
    }
    /////////// Name ////////////

    public float getBearing() {
        return bearing;
    }

    /**
     * Stores the bearing and distance from me to this site; me must not be null. Without a point
     * the previous values, initially 0, remain.
     */
    public void computeBearing(TrackPoint me) {
        ensurePoint();
        if (this.point == null)
            return;

        bearing = me.bearingTo(this.point);
        distance = me.distanceTo(this.point);
    }

    public float getDistance() {
        return distance;
    }

    /**
     * Builds the fixed "all" category with id 1002 and the site_all title. Its icon is the
     * "pois/all" symbol re-encoded as PNG and decoded into a Drawable, or null when the symbol is
     * unavailable.
     */
    public SiteCategory getAllCategory(int id) {
        SiteCategory category;
        String imageName = "pois/all";
        org.oscim.android.canvas.AndroidBitmap bitmap = SvgBitmap.symbolFor(imageName, SvgBitmap.ViewType.SiteButton);
        Drawable drawable;
        if( bitmap == null ) {
            drawable = null;
        } else {
            byte[] data = bitmap.getPngEncodedData();
            drawable = Drawable.createFromStream(new ByteArrayInputStream(data), "articleImage");
        }
        category = new SiteCategory(1002, R.string.site_all, drawable);
        return category;
    }

    /**
     * Site buttons always render fresh at the button size; every other view type checks
     * SiteIconCache first.
     */
    public org.oscim.android.canvas.AndroidBitmap getViewIcon(SvgBitmap.ViewType viewType) {
        float width = SvgBitmap.getSize(viewType);
        boolean checkCache;

        if (viewType == SvgBitmap.ViewType.SiteButton ) {
            checkCache = false;
        } else {
            checkCache = true;
        }
        return loadIcon(width, checkCache);
    }

    public org.oscim.android.canvas.AndroidBitmap getIcon(float width) {
        return loadIcon(width, true);
    }

    /**
     * Returns 0 when subType has no PoiType, so 0 stands for no resource.
     */
    public int getCategoryResource() {
        PoiType poiType = PoiThemeRegistry.findById(subType);
        if( poiType == null )
            return 0;
        return poiType.getResource();
    }

    public int getCategoryTitle() {
        PoiType poiType = PoiThemeRegistry.findById(subType);
        if( poiType == null )
            return 0;
        return poiType.getTitleResource();
    }

    /**
     * Converts the button icon to a Drawable by PNG-encoding the bitmap and decoding it again;
     * returns null when no icon exists.
     */
    public Drawable getSiteButtonDrawable() {
        SvgBitmap.ViewType viewType = SvgBitmap.ViewType.SiteButton;

        org.oscim.android.canvas.AndroidBitmap bitmap = getViewIcon(viewType);
        if( bitmap == null )
            return null;

        byte[] array = bitmap.getPngEncodedData();
        return Drawable.createFromStream(new ByteArrayInputStream(array), "articleImage");
    }

    public Drawable getArticleImage() {
        // Uses the app's default zoom value as the icon width and allows a cached icon.
        float width = AppBase.getInstance().getDefaultZoom();
        org.oscim.android.canvas.AndroidBitmap bitmap = getIcon(width);
        if( bitmap == null )
            return null;

        byte[] array = bitmap.getPngEncodedData();
        return Drawable.createFromStream(new ByteArrayInputStream(array), "articleImage");
    }

    /**
     * Splits the getString choice of the two region texts on '#'. Null, or text shorter than two
     * characters, gives an empty array, so "A" yields no parts while "A#B" yields two.
     */
    public String[] getRegionParts() {
        String value = getString(regionGr, regionEn);
        if( value != null && value.length() >= 2 ) {
            return value.split("#");
        } else
            return new String[0];
    }

    public String[] getRegionGrParts() {
        // The Gr and En variants apply the same two-character minimum, but without the getString
        // choice.
        if (regionGr != null && regionGr.length() >= 2) {
            return regionGr.split("#");
        } else
            return new String[0];
    }

    public String[] getRegionEnParts() {
        if (regionEn != null && regionEn.length() >= 2) {
            return regionEn.split("#");
        } else
            return new String[0];
    }

    /**
     * Empty, null, non-numeric or out-of-range text all give 0; for example "12a" and
     * "99999999999999999999" both return 0.
     */
    private long toLongOrZero(String stringValue) {
        if (TextUtils.isEmpty(stringValue))
            return 0;
        long value;
        try {
            value = Long.parseLong(stringValue);
        } catch (Exception ex) {
            value = 0;
        }
        return value;
    }

    private int toIntOrZero(String stringValue) {
        if (TextUtils.isEmpty(stringValue))
            return 0;
        int value;
        try {
            value = Integer.parseInt(stringValue);
        } catch (Exception ex) {
            value = 0;
        }
        return value;
    }

    /**
     * Same rule as getRegionGrParts, applied to the URL text.
     */
    public String[] getUrlGrParts() {
        if (urlGr != null && urlGr.length() >= 2) {
            return urlGr.split("#");
        } else
            return new String[0];
    }

    public String[] getUrlEnParts() {
        if (urlEn != null && urlEn.length() >= 2) {
            return urlEn.split("#");
        } else
            return new String[0];
    }

    /**
     * Text must not be null. Same '$' rule as parseName: the first part goes to regionGr and a
     * second part to regionEn. A single part leaves regionEn unchanged.
     */
    public void parseRegion(String text) {
        String[] items = text.split("\\$");
        int len = items.length;
        if (len == 0)
            return;

        this.regionGr = items[0];
        if (len < 2)
            return;

        this.regionEn = items[1];
    }

    /**
     * Null is stored as "" so getRegionGrParts and save see an empty string.
     */
    public void setRegionGr(String regionGr) {
        this.regionGr = (regionGr == null ? "" : regionGr);
    }

    public void setRegionEn(String regionEn) {
        this.regionEn = (regionEn == null ? "" : regionEn);
    }

    public void setFavorite(boolean value) {
        this.favorite = value;
    }

    public boolean isFavorite() {
        return this.favorite;
    }

    public void setElevation(int value) {
        this.elevation = value;
    }

    public void setTitleGr(String titleGr) {
        this.titleGr = titleGr;
    }

    public String getTitleGr() {
        return titleGr;
    }

    public void setTitleEn(String titleEn) {
        this.titleEn = titleEn;
    }

    public String getTitleEn() {
        return titleEn;
    }

    public void setDescGr(String descGr) {
        this.descGr = descGr;
    }

    public String getDescGr() {
        return descGr;
    }

    public void setDescEn(String descEn) {
        this.descEn = descEn;
    }

    public String getDescEn() {
        return descEn;
    }

    public void setHtmlGr(String htmlGr) {
        this.htmlGr = htmlGr;
    }

    public void setHtmlEn(String htmlEn) {
        this.htmlEn = htmlEn;
    }

    public String getDesc() {
        return getString(descGr, descEn);
    }

    public void setPageGr(String pageGr) {
        this.pageGr = pageGr;
    }

    public void setPageEn(String pageEn) {
        this.pageEn = pageEn;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public void setFirm(String firm) {
        this.firm = firm;
    }

    public String getFirm() {
        return firm;
    }

    public void setPoiTypeText(String poiTypeText) {
        this.poiTypeText = poiTypeText;
    }

    public String getPoiTypeText() {
        return poiTypeText;
    }

    /**
     * Same '$' pairing as parseRegion; null text is not accepted.
     */
    private void parseTerrain(String text) {
        String[] items = text.split("\\$");
        int len = items.length;
        if (len == 0)
            return;

        this.terrainGr = items[0];
        if (len < 2)
            return;

        this.terrainEn = items[1];
    }

    public String getTerrain() {
        return getString(terrainGr, terrainEn);
    }

    private void parseInfo(String text) {
        String[] items = text.split("\\$");
        int len = items.length;
        if (len == 0)
            return;

        this.infoGr = items[0];
        if (len < 2)
            return;

        this.infoEn = items[1];
    }

    public String getInfo() {
        return getString(infoGr, infoEn);
    }

    private void parseAccess(String text) {
        String[] items = text.split("\\$");
        int len = items.length;
        if (len == 0)
            return;

        this.accessGr = items[0];
        if (len < 2)
            return;

        this.accessEn = items[1];
    }

    public String getAccess() {
        return getString(accessGr, accessEn);
    }

    /**
     * Splits on '#', so "a.jpg#b.jpg" gives two entries and "" gives one empty entry. Null keeps
     * the current list.
     */
    public void setPhotos(String photos) {
        if( photos == null )
            return;
        String[] items = photos.split("#");
        this.photos = items;
    }

    public String[] getPhotos() {
        return this.photos;
    }

    public void setUrlGr(String urlGr) {
        this.urlGr = urlGr;
    }

    public void setUrlEn(String urlEn) {
        this.urlEn = urlEn;
    }

    /**
     * Same pairing as parseRegion: "A$B" fills both address fields, while "A" fills only
     * addressGr.
     */
    public void parseAddress(String text) {
        String[] items = text.split("\\$");
        int len = items.length;
        if( len == 0 )
            return;

        this.addressGr = items[0];
        if( len < 2 )
            return;

        this.addressEn = items[1];
    }

    public String getAddress() {
        return getString(addressGr, addressEn);
    }

    public void parseTel(String text) {
        String[] items = text.split("\\$");
        int len = items.length;
        if( len == 0 )
            return;

        this.telGr = items[0];
        if( len < 2 )
            return;

        this.telEn = items[1];
    }

    public String getTel() {
        return getString(telGr, telEn);
    }

    public void parseTown(String text) {
        String[] items = text.split("\\$");
        int len = items.length;
        if( len == 0 )
            return;

        this.townGr = items[0];
        if( len < 2 )
            return;

        this.townEn = items[1];
    }

    public String getTown() {
        return getString(townGr, townEn);
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    /**
     * Writes every field as one sites row. lat and lng come from the point, so a site without one
     * is stored at 0,0. The insert is tried up to five times with a 100 ms sleep after each
     * failure, and rowId takes the new row's id on success.
     */
    public void save(RetryingDatabase database) {
        if( database == null )
            return;

        ContentValues values = new ContentValues();

        values.put("dbid", dbId);

        values.put("region_id", regionId);
        values.put("sub_type", getSubType());
        values.put("poi_type", poiType);
        values.put("name_gr", nameGr);
        values.put("name_en", nameEn);
        values.put("region_gr", regionGr);
        values.put("region_en", regionEn);

        values.put("lat", getLat());
        values.put("lng", getLng());

        values.put("html_gr", htmlGr);
        values.put("html_en", htmlEn);

        values.put("elevation", elevation);

        values.put("title_gr", titleGr);
        values.put("title_en", titleEn);
        values.put("desc_gr", descGr);
        values.put("desc_en", descEn);

        values.put("level", level);
        values.put("page_gr", pageGr);
        values.put("page_en", pageEn);

        values.put("photos", joinPhotos());
        values.put("url_gr", urlGr);
        values.put("url_en", urlEn);

        // Stored as 1 or 0; load reads only 1 as true.
        values.put("favorite", favorite ? 1 : 0);

        values.put("town_gr", townGr);
        values.put("town_en", townEn);

        values.put("tel_gr", telGr);
        values.put("tel_en", telEn);

        values.put("address_gr", addressGr);
        values.put("address_en", addressEn);

        values.put("firm", firm);
        values.put("poi_type", poiTypeText);
        values.put("terrain_gr", terrainGr);
        values.put("terrain_en", terrainEn);
        values.put("info_gr", infoGr);
        values.put("info_en", infoEn);
        values.put("access_gr", accessGr);
        values.put("access_en", accessEn);

        for( int i = 0; i < 5; i++ ) {
            try {
                rowId = database.insert("sites", null, values);
                break;
            } catch( Exception ex ) {
                try {
                    Thread.sleep(100L);
                } catch( Exception ex2 ) {

                }
            }
        }
    }

    /**
     * Fills all fields from the cursor's current row, which the caller must already have
     * positioned. sub_type is read before poi_type, so a poi_type containing '_' overrides it.
     */
    protected void load(Cursor cursor) {
        rowId = cursor.getLong(cursor.getColumnIndex("_id"));
        dbId = cursor.getLong(cursor.getColumnIndex("dbid"));

        regionId = cursor.getLong(cursor.getColumnIndex("region_id"));

        setSubType(cursor.getInt(cursor.getColumnIndex("sub_type")));
        setPoiTypeIfNotEmpty(cursor.getString(cursor.getColumnIndex("poi_type")));

        nameGr = cursor.getString(cursor.getColumnIndex("name_gr"));
        nameEn = cursor.getString(cursor.getColumnIndex("name_en"));

        regionGr = cursor.getString(cursor.getColumnIndex("region_gr"));
        regionEn = cursor.getString(cursor.getColumnIndex("region_en"));

        // Built directly, even from zero coordinates, so a loaded site always has a point and
        // ensurePoint leaves it alone.
        point = new TrackPoint(
                cursor.getDouble(cursor.getColumnIndex("lat")),
                cursor.getDouble(cursor.getColumnIndex("lng"))
        );

        htmlGr = cursor.getString(cursor.getColumnIndex("html_gr"));
        htmlEn = cursor.getString(cursor.getColumnIndex("html_en"));

        elevation = cursor.getInt(cursor.getColumnIndex("elevation"));

        titleGr = cursor.getString(cursor.getColumnIndex("title_gr"));
        titleEn = cursor.getString(cursor.getColumnIndex("title_en"));
        descGr = cursor.getString(cursor.getColumnIndex("desc_gr"));
        descEn = cursor.getString(cursor.getColumnIndex("desc_en"));

        level = cursor.getInt(cursor.getColumnIndex("level"));
        pageGr = cursor.getString(cursor.getColumnIndex("page_gr"));
        pageEn = cursor.getString(cursor.getColumnIndex("page_en"));

        // Goes through setPhotos so a null column keeps the empty array.
        setPhotos(cursor.getString(cursor.getColumnIndex("photos")));
        urlGr = cursor.getString(cursor.getColumnIndex("url_gr"));
        urlEn = cursor.getString(cursor.getColumnIndex("url_en"));

        favorite = cursor.getInt(cursor.getColumnIndex("favorite")) == 1;

        townGr = cursor.getString(cursor.getColumnIndex("town_gr"));
        townEn = cursor.getString(cursor.getColumnIndex("town_en"));

        telGr = cursor.getString(cursor.getColumnIndex("tel_gr"));
        telEn = cursor.getString(cursor.getColumnIndex("tel_en"));

        addressGr = cursor.getString(cursor.getColumnIndex("address_gr"));
        addressEn = cursor.getString(cursor.getColumnIndex("address_en"));

        firm = cursor.getString(cursor.getColumnIndex("firm"));
        poiTypeText = cursor.getString(cursor.getColumnIndex("poi_type"));

        terrainGr = cursor.getString(cursor.getColumnIndex("terrain_gr"));
        terrainEn = cursor.getString(cursor.getColumnIndex("terrain_en"));

        infoGr = cursor.getString(cursor.getColumnIndex("info_gr"));
        infoEn = cursor.getString(cursor.getColumnIndex("info_en"));

        accessGr = cursor.getString(cursor.getColumnIndex("access_gr"));
        accessEn = cursor.getString(cursor.getColumnIndex("access_en"));
    }

    /**
     * Inverse of setPhotos: ["a","b"] gives "a#b". The separator is added only once text is
     * non-empty, so a leading empty entry disappears: ["","b"] gives "b".
     */
    private String joinPhotos() {
        if( photos == null )
            return "";

        String text = "";
        for (String ph : photos) {
            if (text.length() > 0)
                text += "#";
            text += ph;
        }

        return text;
    }

    /**
     * Returns null when no Site can be created or no primary database is available. If no row has
     * the id, the fresh Site is returned with default values. The cursor and database are both
     * closed before returning.
     */
    public static Site loadById(long rowId) {
        Site site = AppBase.getInstance().createSite();
        if( site == null )
            return null;

        RetryingDatabase database = DatabaseManager.getSitesPrimary();
        if( database == null )
            return null;

        Cursor cursor = database.rawQuery("select * from sites where _id = " + rowId, null);
        if( cursor.moveToFirst() ) {
            site.load(cursor);
        }
        cursor.close();
        database.close();

        return site;
    }
}
