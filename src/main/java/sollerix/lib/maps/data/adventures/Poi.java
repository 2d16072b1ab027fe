/*
 * Holds one point of interest: its type code, coordinates, zoom level, a boundary area and a name
 * in each of four languages with upper-case copies. It is filled from a row of the local `pois`
 * table, from a JSON object through the annotated keys, or from a slash-separated argument string,
 * and `save` writes it back. The cursor and JSON paths both end in `endInit`, which parses the
 * area, derives the category from the type and assigns a new random serial. Category, icon
 * resource and photo file are worked out on first use and cached in fields. `initBearing` fills
 * bearing and distance relative to a given current position.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.db.lib.JsonDataObject;
import sollerix.lib.db.lib.JsonProperty;
import sollerix.lib.imagecache.CachedImage;
import sollerix.lib.settings.Preferences;
import sollerix.lib.storage.StorageDirs;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.utils.LocaleDefaults;
import sollerix.lib.utils.TextCaseUtils;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;
import org.oscim.core.GeoPoint;

public class Poi extends JsonDataObject {

	/**
	 * Drawable id of `ic_pois_none`, looked up once when the class loads and used by `getImage`
	 * when no type-specific icon exists; any exception during the lookup leaves it at 0.
	 */
	public static int defImage;

	static {
		try {
			defImage = AppBase.getContext().getResources()
					.getIdentifier("ic_pois_none", "drawable", AppBase.getContext().getPackageName());
		} catch (Exception e) {
			// Nothing to do
		}
	}
	
	/**
	 * Set to a new random UUID on every `endInit`, so two loads of the same row get different
	 * serials; it is never written to the database.
	 */
	private String serial = "";

	/**
	 * Row `_id` in `pois`; 0 means the point is not stored yet, which makes `save` insert rather
	 * than update.
	 */
	private long id;

	/**
	 * Expected as a prefix, an underscore and a numeric code, such as `X_150`; the code picks the
	 * `PoiCategory` range.
	 */
	@JsonProperty(key = "t")
	protected String type = "";

	@JsonProperty(key = "y")
	private double latitude = 0;

	@JsonProperty(key = "x")
	private double longitude = 0;

	/**
	 * Stored as given, but `getLevel` raises anything below 16 to 16.
	 */
	@JsonProperty(key = "l")
	private int level = 0;

	/**
	 * Raw boundary text; `endInit` parses it into `area`, so changing it later does not touch
	 * `area` until `endInit` runs again.
	 */
	@JsonProperty(key = "a")
	private String areaString;

	/**
	 * The `...Cap` fields hold upper-case copies read by `getNameCap`; setters and `validateName`
	 * fill both fields of a pair together.
	 */
	private String nameGr = "";

	private String nameGrCap = "";

	private String nameEn = "";

	private String nameEnCap = "";

	private String nameDe = "";

	private String nameDeCap = "";

	private String nameFr = "";

	private String nameFrCap = "";

	private boolean favorite;

	private boolean sign;

	@JsonProperty(key = "id")
	private String tnId;

	@JsonProperty(key = "g")
	private String groupId;

	/**
	 * Holds the '$'-separated names from JSON until `validateName` splits them into the language
	 * fields and clears it.
	 */
	@JsonProperty(key = "n")
	private String tempName;

	/**
	 * Defaults to 1, so a point built without a row or JSON reports `hasInfo` true; any non-zero
	 * value counts as true.
	 */
	@JsonProperty(key = "m")
	private int infoFlag = 1;

	private BoundaryParser area = new BoundaryParser();

	@JsonProperty(key = "p")
	private String photo = "";
	
	/**
	 * Cache for `getPhotoFile`; once set it is returned as is, even if `setPhoto` changes `photo`
	 * later.
	 */
	private File photoFile;
	
	/**
	 * Either field may be filled by `endInit`, `getCategory`, `getCategoryId` or `setType`,
	 * whichever runs first.
	 */
	protected PoiCategory category;
	
	protected int categoryId;
	
	/**
	 * Cached icon resource id; 0 makes `getImage` look it up again.
	 */
	private int image = 0;
	
	/**
	 * Set only by the JSON constructor.
	 */
	private String key;

	public Poi() {
	}

	public Poi(Cursor cursor) {
		init(cursor);
	}

	/**
	 * A single token is treated as a `tn_id` and looked up in the database. Three or more parts
	 * are read as longitude/latitude/level[/type], the format `getStringArgs` writes. For example,
	 * `23.5/37.25/17/X_105` gives lon 23.5, lat 37.25, level 17 and type `X_105`. Exactly two
	 * parts set nothing. The argument-string path does not run `endInit`, so serial, area and
	 * category stay unset.
	 */
	public Poi(String id) {
		if (id == null)
			return;
		String[] args = id.split("/");
		if (args.length == 1) {
			RetryingDatabase db = DatabaseManager.getAppPrimary();
			// Doubling single quotes keeps an id that contains a quote inside the SQL string
			// literal.
			Cursor c = db.rawQuery("select * from pois where tn_id = '" + args[0].replace("'", "''") + "'", null);
			if (c.moveToFirst())
				init(c);
			c.close();
			db.close();
		} else if (args.length >= 3) {
			this.longitude = Double.parseDouble(args[0]);
			this.latitude = Double.parseDouble(args[1]);
			this.level = Integer.parseInt(args[2]);
			if (args.length >= 4)
				this.type = args[3];
		}
	}

	/**
	 * Matches only a row whose stored coordinates print identically with exactly seven decimals in
	 * US format, for example 37.9 becomes `37.9000000`.
	 */
	public Poi(double latitude, double longitude) {
		RetryingDatabase db = DatabaseManager.getAppPrimary();
		NumberFormat nf = NumberFormat.getInstance(Locale.US);
		nf.setMaximumFractionDigits(7);
		nf.setMinimumFractionDigits(7);
		Cursor c = db.rawQuery(
				"select * from pois where lat = " + nf.format(latitude) + " and lon = " + nf.format(longitude), null);
		if (c.moveToFirst()) {
			init(c);
		}
		c.close();
		db.close();
		// Falls back to the given coordinates when no row matched, or when the stored value is
		// exactly 0.
		if (this.latitude == 0)
			this.latitude = latitude;
		if (this.longitude == 0)
			this.longitude = longitude;
	}

	public Poi(long poiId) {
		RetryingDatabase db = DatabaseManager.getAppPrimary();
		Cursor c = db.rawQuery("select * from pois where _id = " + poiId, null);
		if (c.moveToFirst()) {
			init(c);
		}
		c.close();
		db.close();
	}

	/**
	 * `applyJson` fills only the annotated fields, so the language names stay empty until
	 * `validateName` splits `tempName`.
	 */
	public Poi(JSONObject o, String key, int id) {
		super.applyJson(o);
		this.key = key;
		this.id = id;
		endInit();
	}

	private void resetNames() {
		this.nameGr = "";
		this.nameGrCap = "";
		this.nameEn = "";
		this.nameEnCap = "";
		this.nameFr = "";
		this.nameFrCap = "";
		this.nameDe = "";
		this.nameDeCap = "";
	}

	@SuppressLint("DefaultLocale")
	private PoiCategory parseCategory(String t) {
		PoiCategory res = PoiCategory.None;
		if (t == null)
			return res;
		int n = t.indexOf("_");
		if (n < 0)
			return res;
		String tag = t.substring(0, n).toUpperCase();
		String sub = t.substring(n + 1);
		try {
			this.categoryId = Integer.parseInt(sub);
		} catch (Exception e) {
		}
		return PoiCategory.fromGroupAndCode(tag, this.categoryId);
	}

	/**
	 * Builds an in-memory point with only an English name, coordinates and an icon id; `id` stays
	 * 0, so `save` would insert it.
	 */
	public static Poi dummy(String name, double latitude, double longitude, int i) {
		Poi res = new Poi();
		res.nameEn = name;
		res.latitude = latitude;
		res.longitude = longitude;
		res.image = i;
		return res;
	}

	/**
	 * Removes the `pois` row and its `htmlpois` rows, then resets `id` to 0 so a later `save`
	 * inserts a new row. Any exception is swallowed; if the first delete throws, `id` keeps its
	 * value.
	 */
	public void delete(RetryingDatabase db) {

		if (db == null)
			return;

		try {
			db.execSql("delete from pois where _id = " + this.id);

			db.execSql("delete from htmlpois where poi_id = " + this.id);

			this.id = 0;
		} catch (Exception ex) {
		}
		
	}

	/**
	 * Must run after the fields are loaded, because it reads `areaString` and `type`.
	 */
	public void endInit() {
		this.area.parse(this.areaString);
		this.category = parseCategory(this.type);
		this.serial = UUID.randomUUID().toString();
	}

	public BoundaryParser getArea() {
		return area;
	}

	public String getAreaString() {
		return areaString;
	}

	public float getBearing() {
		return bearing;
	}

	public PoiCategory getCategory() {
		// Covers objects that never ran `endInit`, such as those built from an argument string.
		if (this.category == null) {
			this.category = PoiCategory.fromTypeString(this.type);
			this.categoryId = this.category.getId();
		}
		return this.category;
	}

	public int getCategoryId() {
		// 0 means not yet derived. None has id 0, so for it the lookup repeats on every call. This
		// stores getId (0–12), while parseCategory stores the raw code.
		if (this.categoryId == 0) {
			this.category = PoiCategory.fromTypeString(this.type);
			this.categoryId = this.category.getId();
		}
		return this.categoryId;
	}

	public float getDistance() {
		return this.distance;
	}
	
	/**
	 * Creates a new `GeoPoint` on each call; nothing is cached.
	 */
	public GeoPoint getGeoPoint(){
		return new GeoPoint(this.latitude, this.longitude); 
	}

	public String getGroupId() {
		return groupId;
	}

	public long getId() {
		return id;
	}

	@SuppressLint("DefaultLocale")
	public int getImage() {
		if (this.image == 0) {
			try {
				this.image = AppBase.getContext().getResources().getIdentifier(
						"ic_pois_" + this.type.toLowerCase(), "drawable", 
						AppBase.getContext().getPackageName());
			} catch (Exception ex) {
			}
		}
		if (this.image == 0)
			this.image = defImage;
		return this.image;
	}

	public String getKey() {
		return key;
	}

	public double getLatitude() {
		return latitude;
	}

	public int getLevel() {
		// The clamped value is stored back, so `getStringArgs` afterwards also writes at least 16.
		if (this.level < 16)
			this.level = 16;
		return this.level;
	}

	public double getLongitude() {
		return longitude;
	}

	/**
	 * Passes the four names in the order Greek, English, French, German; the base class picks
	 * which one to return.
	 */
	public String getName() {
		return super.getString(this.nameGr, this.nameEn, this.nameFr, this.nameDe);
	}

	public String getNameCap() {
		return super.getString(this.nameGrCap, this.nameEnCap, this.nameFrCap, this.nameDeCap);
	}

	public String getPhoto() {
		return photo;
	}

	/**
	 * Returns null when there is no photo, the file is missing or the cached data is empty.
	 */
	public BitmapDrawable getPhotoBitmap() {
		BitmapDrawable res = null;
		File f = getPhotoFile();
		if (f != null && f.exists()) {
			byte[] data = CachedImage.readCachedFile(f);
			if (data != null && data.length != 0) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
				res = new BitmapDrawable(AppBase.getContext().getResources(), bmp);
			}
		}
		return res;
	}

	/**
	 * Only the part after the last '/' is resolved through `StorageDirs`, so `imgs/a/b.jpg`
	 * becomes `b.jpg`. A single leading slash (index 0) is not stripped.
	 */
	public File getPhotoFile() {
		if (this.photoFile != null)
			return this.photoFile;
		
		String s = this.photo;
		if (s == null || s.length() == 0)
			return null;
		int n = s.lastIndexOf("/");
		if (n > 0)
			s = s.substring(n + 1);
		this.photoFile = StorageDirs.getFile(s);
		return this.photoFile;
	}

	public TrackPoint getPoint() {
		return new TrackPoint(latitude, longitude);
	}

	public String getSerial() {
		return serial;
	}

	/**
	 * Uses the raw `level` rather than `getLevel`, and a null type is written as `null`.
	 */
	public String getStringArgs() {
		String res = Double.toString(this.longitude) + "/";
		res += Double.toString(this.latitude) + "/";
		res += Integer.toString(this.level) + "/";
		res += this.type;
		return res;
	}

	public String getTempName() {
		return tempName;
	}

	public String getTnId() {
		return tnId;
	}

	public String getType() {
		return type;
	}

	public boolean hasInfo() {
		return infoFlag != 0;
	}

	public void init(Cursor cursor) {

		// Clears the names first, so a failed read of a later column cannot leave names from an
		// earlier row.
		resetNames();

		// Get Attributes
		this.type = cursor.getString(cursor.getColumnIndex("poi_type"));
		this.nameGr = cursor.getString(cursor.getColumnIndex("name_gr"));
		this.nameGrCap = cursor.getString(cursor.getColumnIndex("name_gr_cap"));
		this.nameEn = cursor.getString(cursor.getColumnIndex("name_en"));
		this.nameEnCap = cursor.getString(cursor.getColumnIndex("name_en_cap"));
		this.nameFr = cursor.getString(cursor.getColumnIndex("name_fr"));
		// The `_fap` column names for French and German match the ones `save` writes.
		this.nameFrCap = cursor.getString(cursor.getColumnIndex("name_fr_fap"));
		this.nameDe = cursor.getString(cursor.getColumnIndex("name_de"));
		this.nameDeCap = cursor.getString(cursor.getColumnIndex("name_de_fap"));
		this.latitude = cursor.getDouble(cursor.getColumnIndex("lat"));
		this.longitude = cursor.getDouble(cursor.getColumnIndex("lon"));
		this.level = cursor.getInt(cursor.getColumnIndex("level"));
		this.infoFlag = cursor.getInt(cursor.getColumnIndex("hasinfo"));
		this.favorite = cursor.getInt(cursor.getColumnIndex("favorite")) != 0;
		this.tnId = cursor.getString(cursor.getColumnIndex("tn_id"));
		this.groupId = cursor.getString(cursor.getColumnIndex("group_id"));
		this.areaString = cursor.getString(cursor.getColumnIndex("area"));
		this.sign = cursor.getInt(cursor.getColumnIndex("is_sign")) != 0;
		this.id = cursor.getLong(cursor.getColumnIndex("_id"));

		// Finalize the init
		endInit();
	}

	/**
	 * Both values are measured from `current` to this point. A null `current` leaves the previous
	 * bearing and distance in place.
	 */
	public void initBearing(TrackPoint current) {
		if (current == null)
			return;
		TrackPoint tp = new TrackPoint(this.latitude, this.longitude);
		this.bearing = current.bearingTo(tp);
		this.distance = current.distanceTo(tp);
	}

	@Override
	public void initedComplete() {

	}

	public boolean isFavorite() {
		return favorite;
	}

	public boolean isSign() {
		return sign;
	}

	/**
	 * Inserts when id is 0 and keeps the new row id, otherwise updates row _id. A failed insert is
	 * retried as an insert because id stays 0. After five failures it throws a RuntimeException.
	 */
	public void save(RetryingDatabase db, String appName) {
		ContentValues v = new ContentValues();
		v.put("app_id", appName);
		v.put("poi_type", this.type);
		v.put("name_gr", this.nameGr);
		v.put("name_gr_cap", this.nameGrCap);
		v.put("name_en", this.nameEn);
		v.put("name_en_cap", this.nameEnCap);
		v.put("name_fr", this.nameFr);
		v.put("name_fr_fap", this.nameFrCap);
		v.put("name_de", this.nameDe);
		v.put("name_de_fap", this.nameDeCap);
		v.put("lat", this.latitude);
		v.put("lon", this.longitude);
		v.put("level", this.level);
		v.put("hasinfo", this.infoFlag);
		v.put("favorite", this.favorite ? 1 : 0);
		v.put("tn_id", this.tnId);
		v.put("group_id", this.groupId);
		// The app type code comes from shared configuration, not from this object.
		v.put("app_type", Shared.AppConfig.getAppType().getCode());
		v.put("area", this.areaString);
		v.put("is_sign", this.sign ? 1 : 0);

		// Up to 5 attempts, pausing 100 ms after a failure
		for (int i = 0; i < 5; ++i) {
			try {
				// The row id returned by the insert is kept, so the next `save` updates that row.
				if (this.id == 0)
					this.id = db.insert("pois", null, v);
				else
					db.update("pois", v, "_id=" + this.id, null);
				return;
			} catch (Exception ex) {
				try {
					Thread.sleep(100);
				} catch (Exception ex2) {
					// To nothing, we tried
				}
			}
		}
		throw new RuntimeException("Unable to save poi " + this.id);
	}

	public void setAreaString(String value) {
		this.areaString = value;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public void setGroupId(String value) {
		this.groupId = value;
	}

	/**
	 * Takes an int, although `id` is a long.
	 */
	public void setId(int id) {
		this.id = id;
	}

	public void setInfo(boolean value) {
		this.infoFlag = value ? 1 : 0;
	}

	public void setLatitude(double d) {
		this.latitude = d;
	}

	public void setLevel(int value) {
		this.level = value;
	}

	public void setLongitude(double d) {
		this.longitude = d;
	}

	/**
	 * Writes only the Greek or the English name, depending on the preference; the upper-case copy
	 * is not changed.
	 */
	public void setName(String name) {
		boolean gr = Preferences.isGreekMode();
		if (gr)
			this.nameGr = name;
		else
			this.nameEn = name;
	}
	
	/**
	 * The upper-case copy comes from the Greek-aware helper, while `setNameEn` upper-cases with
	 * the default locale.
	 */
	public void setNameDe(String value) {
		this.nameDe = value;
		this.nameDeCap = TextCaseUtils.toUpperCaseGreek(value);
	}

	public void setNameEn(String pName) {
		this.nameEn = pName;
		this.nameEnCap = pName.toUpperCase(LocaleDefaults.getDefaultLocale());
	}

	public void setNameFr(String pName) {
		this.nameFr = pName;
		this.nameFrCap = TextCaseUtils.toUpperCaseGreek(pName);
	}

	/**
	 * A null or empty name is ignored, so the current Greek name stays.
	 */
	public void setNameGr(String pName) {
		if (pName == null || pName.length() == 0)
			return;
		this.nameGr = pName;
		this.nameGrCap = TextCaseUtils.toUpperCaseGreek(pName);
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public void setSign(boolean value) {
		this.sign = value;
	}

	public void setTnId(String value) {
		this.tnId = value;
	}

	/**
	 * The category is recomputed only while `categoryId` is 0; once it is set, changing the type
	 * leaves the old category.
	 */
	public void setType(String type) {
		this.type = type;
		if (this.categoryId == 0) {
			this.category = PoiCategory.fromTypeString(this.type);
			this.categoryId = this.category.getId();
		}
	}

	/**
	 * Clears all names, then assigns the '$'-separated parts in the order Greek, English, French,
	 * German, and clears `tempName`. For example, `a$b$c` gives Gr `a`, En `b`, Fr `c` and an
	 * empty De. `split` drops trailing empty parts, so `$$$` gives zero parts and leaves every
	 * name empty.
	 */
	public void validateName() {

		resetNames();
		
		if (this.tempName == null || this.tempName.length() == 0)
			return;

		String[] names = this.tempName.split("\\$");
		this.tempName = "";
		if (names.length == 0)
			return;

		Locale locale = LocaleDefaults.getDefaultLocale();
		this.nameGr = names[0];
		this.nameGrCap = TextCaseUtils.toUpperCaseGreek(locale, this.nameGr);

		if (names.length > 1) {
			this.nameEn = names[1];
			this.nameEnCap = this.nameEn.toUpperCase(locale);
		}

		if (names.length > 2) {
			this.nameFr = names[2];
			this.nameFrCap = this.nameFr.toUpperCase(locale);
		}

		if (names.length > 3) {
			this.nameDe = names[3];
			this.nameDeCap = this.nameDe.toUpperCase(locale);
		}

	}

	/**
	 * Both are set only by `initBearing` and stay 0 until then.
	 */
	private float bearing;

	private float distance;

	/**
	 * Each constant has an id, an inclusive code range, a label resource and an ARGB color. Ranges
	 * are checked in declaration order, so code 0 matches None before City or Topo. City and Topo
	 * are reached only through their prefix. Codes above 999 or below 0 give None.
	 */
	public enum PoiCategory {
		None(0, 0, 0, R.string.label_poi_category_misc, Color.BLACK),
		City(1, 0, 0, R.string.label_poi_category_city, 0xFF444251),
		Water		(2, 1, 10, R.string.label_poi_category_water, 0xFF00ABDB),
		Various		(3, 11, 99, R.string.label_poi_category_misc, 0xFF616850),
		Monuments	(4, 100, 199, R.string.label_poi_category_monuments, 0xFF664C02),
		Religion	(5, 200, 299, R.string.label_poi_category_religion, 0xFF9B6B00),
		Activities	(6, 300, 399, R.string.label_poi_category_activities, 0xFF017707),
		Infrastructures (7, 400, 499, R.string.label_poi_category_infrastructures, 0xFF720282),
		Culture		(8, 500, 599, R.string.label_poi_category_culture, 0xFF934200),
		Services	(9, 600, 699, R.string.label_poi_category_services, 0xFF355B93),
		Buildings	(10, 700, 899, R.string.label_poi_category_buildings, 0xFF719091),
		Sea			(11, 900, 999, R.string.label_poi_category_marine, 0xFF176CC1),
		Topo		(12, 0, 0, R.string.label_poi_category_topo, 0xFF445639);

		private int id;
		private int rangeMin;
		private int rangeMax;
		private int labelRes;
		private int color;
		
		PoiCategory(int id, int rangeMin, int rangeMax, int labelRes, int color) {
			this.id = id;
			this.rangeMin = rangeMin;
			this.rangeMax = rangeMax;
			this.labelRes = labelRes;
			this.color = color;
		}
		
		public int getId() {
			return this.id;
		}
		
		public int getRangeMin() {
			return this.rangeMin;
		}
		
		public int getRangeMax() {
			return this.rangeMax;
		}
		
		public int getLabelRes() {
			return this.labelRes;
		}
		
		public int getColor() {
			return this.color;
		}
		
		/**
		 * With no underscore, or with one at index 0, the prefix is `POI` and the whole string is
		 * parsed as the code, so `42` gives Various. Unlike `parseCategory`, the prefix is not
		 * upper-cased, so `city_3` falls through to code 3 and gives Water. A non-numeric code
		 * gives None.
		 */
		public static PoiCategory fromTypeString(String type) {
			String prefix = "POI";
			String suffix = type;
			int n = type.indexOf("_");
			if (n > 0) {
				prefix = type.substring(0, n);
				suffix = type.substring(n + 1);
			}
			int code = 0;
			try {
				code = Integer.parseInt(suffix);
			} catch (Exception ex) {
				// Keep code at 0
			}
			
			return PoiCategory.fromGroupAndCode(prefix, code);
		}
		
		/**
		 * `CITY` and `TOPO` are compared exactly and win over any code; otherwise the first range
		 * that contains `code` decides.
		 */
		public static PoiCategory fromGroupAndCode(String prefix, int code) {
			
			PoiCategory special = PoiCategory.None;
			if (prefix == null)
				return special;
			
			if (prefix.equals("CITY"))
				return PoiCategory.City;
			
			if (prefix.equals("TOPO"))
				return PoiCategory.Topo;
			
			for(PoiCategory cat : PoiCategory.values()) {
				if (code >= cat.getRangeMin() && code <= cat.getRangeMax())
					return cat;
			}
			
			return special;
		}
	}
}
