/*
 * Models one row of the lqt_points table: a typed sign with a location, owner name, project,
 * creation time, visibility and photo. Instances are built from a type, with title and description
 * looked up as the string resources lqt_name_<type> and lqt_desc_<type>. They can also come from
 * an id queried on the primary database or from a cursor, and save writes to the secondary
 * database. Icons are SVG symbols loaded by type and kept in a static cache shared by all
 * instances. countItems fills a per-type count that list adapters read through getCount.
 */
package sollerix.lib.signs.work;

import sollerix.lib.AppBase;
import sollerix.lib.Shared;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.signs.Work;
import sollerix.lib.sites.SiteIcon;
import sollerix.lib.sites.SiteIconCache;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.utils.DateTime;

import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayInputStream;

public class SignPoint {

	/**
	 * Created lazily by cacheIcon, shared by all instances and keyed by sign type.
	 */
	private static SiteIconCache iconCache;

	private long id;
	private int type;
	private String title;
	private String description;
	private TrackPoint point;
	protected long projectId;
	private long createdTime;
	private String userName;
	private boolean visible;
	private String photo;

	private final String iconPathPrefix = "signs/lqt_point_";
	private final String defaultIconPath = "signs/lqt_point_00";
	/**
	 * Stays -1 until countItems runs, which lets list rows tell a pending count from a count of
	 * zero.
	 */
	private int count;

	public SignPoint(Resources res, int type, TrackPoint point) {
		this.userName = "";
		this.photo = "";
		count = -1;
		loadFromResources(res, type, point);
	}

	public SignPoint(Resources res, int type) {
		this.userName = "";
		this.photo = "";
		count = -1;
		loadFromResources(res, type, null);
	}

	public SignPoint(long id) {
		this.userName = "";
		this.photo = "";
		count = -1;
		RetryingDatabase db = DatabaseManager.getCurrentPrimary();
		// When no row matches, the fields keep their defaults, including id 0, so a later save
		// inserts a new row.
		Cursor c = db.rawQuery("select * from lqt_points where _id = " + id, null);
		if (c.moveToFirst()) {
			loadFromCursor(c);
		}
		c.close();
		db.close();
	}

	public SignPoint(Cursor c) {
		this.userName = "";
		this.photo = "";
		count = -1;
		loadFromCursor(c);
	}

	private org.oscim.android.canvas.AndroidBitmap getOrLoadIcon(SvgBitmap.ViewType viewType, int type) {
		org.oscim.android.canvas.AndroidBitmap icon = getCachedIcon(type);
		// Null icons are never cached, so a failed load is tried again on the next call.
		if (icon == null) {
			icon = SvgBitmap.symbolFor(getIconPath(type), viewType);
			cacheIcon(type, icon);
		}
		return icon;
	}

	private void cacheIcon(int type, org.oscim.android.canvas.AndroidBitmap icon) {
		if (icon == null)
			return;
		if (iconCache == null)
			iconCache = SiteIconCache.createEmpty();
		iconCache.add(new SiteIcon(type, icon));
	}

	private void loadFromResources(Resources resources, int type, TrackPoint point) {
		// The cursor path passes null resources, so the application context's resources are used.
		if (resources == null)
			resources = AppBase.getContext().getResources();
		this.type = type;
		// A missing resource is only logged, and title and description then stay null.
		try {
			this.title = resources.getString(resources.getIdentifier("lqt_name_" + type, "string", Shared.AppConfig
					.getApplicationId()));
			this.description = resources.getString(resources.getIdentifier("lqt_desc_" + type, "string",
					Shared.AppConfig.getApplicationId()));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		this.point = point;
		// Defaults for a new sign are the current project and the current time; loadFromCursor
		// overwrites both afterwards.
		this.projectId = Work.getCurrentId();
		this.createdTime = new DateTime().getTimeInMillis();
	}

	private void loadFromCursor(Cursor c) {
		this.id = c.getLong(c.getColumnIndex("_id"));
		// loadFromResources runs first because it resets projectId and createdTime, which the
		// lines below replace with the stored values.
		loadFromResources(null, c.getInt(c.getColumnIndex("item_type")), new TrackPoint(c.getDouble(c
				.getColumnIndex("lat")), c.getDouble(c.getColumnIndex("lon")), c.getDouble(c.getColumnIndex("alt"))));
		this.userName = c.getString(c.getColumnIndex("name"));
		this.projectId = c.getLong(c.getColumnIndex("project_id"));
		this.createdTime = c.getLong(c.getColumnIndex("created"));
		this.visible = c.getInt(c.getColumnIndex("visible")) != 0;
		this.photo = c.getString(c.getColumnIndex("photo"));
	}

	private org.oscim.android.canvas.AndroidBitmap getCachedIcon(int type) {
		if (iconCache == null)
			return null;
		return iconCache.findIcon(type);
	}

	public long save() {
		RetryingDatabase db = DatabaseManager.getCurrentSecondary();

		ContentValues values = new ContentValues();
		values.put("name", userName);
		values.put("project_id", projectId);
		values.put("created", createdTime);
		values.put("item_type", type);
		values.put("visible", visible ? 1 : 0);
		values.put("photo", photo);

		// A sign without a location is stored at 0, 0, 0.
		if (point == null) {
			values.put("lat", 0);
			values.put("lon", 0);
			values.put("alt", 0);
		} else {
			values.put("lat", point.getLatitude());
			values.put("lon", point.getLongitude());
			values.put("alt", point.getAltitude());
		}

		// Id 0 marks an unsaved sign: insert assigns the new row id; otherwise the existing row is
		// updated.
		if (id == 0)
			id = db.insert("lqt_points", null, values);
		else
			db.update("lqt_points", values, "_id=" + id, null);

		db.close();

		return id;
	}

	public String getIconPath(int type) {
		// Type 7 gives "signs/lqt_point_7".
		return iconPathPrefix + type;
	}

	public org.oscim.android.canvas.AndroidBitmap getIcon(SvgBitmap.ViewType viewType) {
		org.oscim.android.canvas.AndroidBitmap icon = getOrLoadIcon(viewType, type);
		// When the type has no icon, the type-0 icon is used instead, and that may also be null.
		if (icon == null)
			icon = getOrLoadIcon(viewType, 0);
		return icon;
	}

	public void countItems(RetryingDatabase db, long projectId) {
		// Counts rows of this sign's type in the given project; the caller owns db and closes it.
		Cursor c = db.rawQuery("select count(_id) from lqt_points where item_type = " + type + " and project_id = "
				+ projectId, null);
		if (c.moveToFirst()) {
			this.count = c.getInt(0);
		} else
			count = 0;
		c.close();
	}

	public void setPoint(TrackPoint point) {
		this.point = point;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public int getType() {
		return type;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public long getId() {
		return id;
	}

	public String getUserName() {
		return userName;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public TrackPoint getPoint() {
		return point;
	}

	public long getProjectId() {
		return projectId;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public boolean isVisible() {
		return visible;
	}

	public String getPhoto() {
		return photo;
	}

	public Drawable getDrawable() {
		org.oscim.android.canvas.AndroidBitmap image = getIcon(SvgBitmap.ViewType.RoundMap);
		if (image == null)
			return null;
		// The bitmap is PNG-encoded and decoded again to get a Drawable; the method returns null
		// when no icon loads.
		byte[] arr = image.getPngEncodedData();
		ByteArrayInputStream stream = new ByteArrayInputStream(arr);
		return Drawable.createFromStream(stream, "articleImage");
	}

	public int getCount() {
		return count;
	}

}
