/*
 * Holds one recorded track: its metadata, summary statistics and a TrackPointList, stored in the
 * tracks and trackpoints tables and passed between components as a Parcelable. A track is built
 * fresh (name and timestamp from the current time), from a track id (points only, from the app
 * primary database), from a tracks cursor row or a Parcel (metadata only, points left empty), or
 * from a given point list. computeStatistics walks the points once to fill distance, altitude,
 * grade, vertical-speed and speed fields. save inserts when id is 0 and updates otherwise;
 * saveWithPoints then stores each point under that id.
 */
package sollerix.lib.tracking;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.download.BoundingBox;
import sollerix.lib.gps.simplify.RouteSimplifier;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.Sign;
import sollerix.lib.signs.Work;
import sollerix.lib.utils.DateTime;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;


public class Track implements Parcelable {
	public static final int DEFAULT_COLOR = Color.argb(255, 0, 92, 230);

	public interface ProgressListener {
		public void onSaveProgress(int total, int position);
	}

	private static long instanceCount;
	private long id;
	private String name;
	private int actType, advType, trackTypeDif, trackType;
	private long routeId;
	private long timeStamp;
	private long duration;
	private float distance, distance3d;
	private boolean closed;
	private boolean checked;
	private float maxSpeed, minSpeed, avgSpeed;
	private double maxAltitude, minAltitude;
	private float minAccuracy, maxAccuracy;
	private double minGrade, maxGrade;
	private double minVerticalSpeed, maxVerticalSpeed;
	private double ascent, descent;
	private BoundingBox bounds;
	private TrackPointList points;
	/**
	 * Once true, computeStatistics returns at once; nothing shown clears it, so later changes to
	 * points, such as filterPoints or setPoints, leave the statistics as they were.
	 */
	private boolean statsComputed;
	/**
	 * Stored count; 0 makes getPointsCount fall back to the live size of points.
	 */
	private int pointsCount;
	private long projectId;

	private boolean visible;
	private int color = DEFAULT_COLOR;
	private Shared.TrackColor colorStyle = Shared.TrackColor.Solid;
	private boolean favorite;
	private long adventureId;
	private int width;
	/**
	 * Starting width for every constructor; the cursor constructor then overwrites it with the
	 * stored column.
	 */
	public final int defaultWidth = 8;

	public Track() {
		width = defaultWidth;
		maxAltitude = 0f;
		minAltitude = 0f;
		visible = true;
		points = new TrackPointList();
		Context context = AppBase.getContext();
		DateTime dt = new DateTime();
		// Each '/', ' ' and ':' in the short date-time becomes '_', so the generated name contains
		// none of those characters.
		String dateTime = dt.formatDateTimeShort(context).replace("/", "_").replace(" ", "_").replace(":", "_");
		// The Api provider uses app_name; any other provider uses app_name_en.
		name = (Shared.AppConfig.getProvider() == Shared.ProviderType.Api ? context.getString(R.string.app_name) : context.getString(R.string.app_name_en))
				+ "_" + dateTime;

		// Taken from the same DateTime as the name, so both reflect one instant.
		timeStamp = dt.getTimeInMillis();
	}

	/**
	 * Only id and points are set; name, timestamp and statistics keep their defaults.
	 */
	public Track(long id) {
		width = defaultWidth;
		maxAltitude = 0f;
		minAltitude = 0f;
		visible = true;
		points = new TrackPointList();
		loadFromDatabase(id);
	}

	public Track(TrackPointList points, int color) {
		width = defaultWidth;
		maxAltitude = 0f;
		minAltitude = 0f;
		visible = true;
		this.points = new TrackPointList();
		this.points = points;
		this.color = color;
		// Statistics are computed at once with Tracker.typeSpeed as the speed cap, which also sets
		// statsComputed, so later calls on this instance do nothing.
		computeStatistics(Tracker.typeSpeed);
		colorStyle = Preferences.getInstance().getTrackColorType();
	}

	/**
	 * Reads one row of the tracks table; points stay empty, so point-based methods see no points
	 * until a load method runs.
	 */
	public Track(Cursor cursor) {
		width = defaultWidth;
		maxAltitude = 0f;
		minAltitude = 0f;
		visible = true;
		points = new TrackPointList();
		id = cursor.getLong(cursor.getColumnIndex("_id"));
		name = cursor.getString(cursor.getColumnIndex("name"));
		timeStamp = cursor.getLong(cursor.getColumnIndex("time"));
		duration = cursor.getLong(cursor.getColumnIndex("duration"));
		adventureId = cursor.getLong(cursor.getColumnIndex("adventure"));
		actType = cursor.getInt(cursor.getColumnIndex("act_type"));
		advType = cursor.getInt(cursor.getColumnIndex("adv_type"));
		trackTypeDif = cursor.getInt(cursor.getColumnIndex("track_type_dif"));
		pointsCount = cursor.getInt(cursor.getColumnIndex("points_count"));
		adventureId = cursor.getLong(cursor.getColumnIndex("adventure"));
		routeId = cursor.getLong(cursor.getColumnIndex("route"));
		avgSpeed = cursor.getFloat(cursor.getColumnIndex("speed"));
		maxSpeed = cursor.getFloat(cursor.getColumnIndex("speed_max"));
		minSpeed = cursor.getFloat(cursor.getColumnIndex("speed_min"));
		distance = cursor.getFloat(cursor.getColumnIndex("distance"));
		distance3d = cursor.getFloat(cursor.getColumnIndex("distance3d"));
		maxAltitude = cursor.getDouble(cursor.getColumnIndex("alt_max"));
		minAltitude = cursor.getDouble(cursor.getColumnIndex("alt_min"));
		ascent = cursor.getDouble(cursor.getColumnIndex("alt_asc"));
		descent = cursor.getDouble(cursor.getColumnIndex("alt_desc"));
		color = cursor.getInt(cursor.getColumnIndex("color"));
		width = cursor.getInt(cursor.getColumnIndex("width"));
		// Flags are stored as integers; only 1 reads as true.
		visible = cursor.getInt(cursor.getColumnIndex("visible")) == 1;
		checked = cursor.getInt(cursor.getColumnIndex("checked")) == 1;
		closed = cursor.getInt(cursor.getColumnIndex("closed")) == 1;
		favorite = cursor.getInt(cursor.getColumnIndex("favorite")) == 1;
		colorStyle = Shared.TrackColor.fromValue(cursor.getInt(cursor.getColumnIndex("color_style")));
		projectId = cursor.getLong(cursor.getColumnIndex("project_id"));
		// The stored code is passed through TrackTypeEnum.fromValue and back to its value before
		// it is kept.
		trackType = TrackType.TrackTypeEnum.fromValue(cursor.getInt(cursor.getColumnIndex("track_type"))).getValue();
	}

	/**
	 * Points are not parceled, so a track rebuilt from a Parcel starts with an empty list.
	 */
	private Track(Parcel parcel) {
		width = defaultWidth;
		maxAltitude = 0f;
		minAltitude = 0f;
		visible = true;
		points = new TrackPointList();
		readFromParcel(parcel);
	}

	/**
	 * Double.MAX_VALUE marks "not yet set", so the first point fills all four edges; with no
	 * points all four remain MAX_VALUE.
	 */
	private void computeBounds() {
		double minLat = Double.MAX_VALUE;
		double minLon = Double.MAX_VALUE;
		double maxLat = Double.MAX_VALUE;
		double maxLon = Double.MAX_VALUE;

		for (TrackPoint trackPoint : points) {
			if (minLat == Double.MAX_VALUE || minLat > trackPoint.getLatitude()) {
				minLat = trackPoint.getLatitude();
			}
			if (maxLat == Double.MAX_VALUE || maxLat < trackPoint.getLatitude()) {
				maxLat = trackPoint.getLatitude();
			}
			if (minLon == Double.MAX_VALUE || minLon > trackPoint.getLongitude()) {
				minLon = trackPoint.getLongitude();
			}
			if (maxLon == Double.MAX_VALUE || maxLon < trackPoint.getLongitude()) {
				maxLon = trackPoint.getLongitude();
			}
		}
		bounds = new BoundingBox(new org.oscim.core.BoundingBox(minLat, minLon, maxLat, maxLon));
	}

	/**
	 * Maps the two sentinel values used in computeStatistics back to 0; note Double.MIN_VALUE is
	 * the smallest positive double, not the most negative.
	 */
	private double sanitize(double n) {
		if (n == Double.MAX_VALUE) {
			return 0;
		}
		if (n == Double.MIN_VALUE) {
			return 0;
		}
		return n;
	}

	public static void decrementInstanceCount() {
		instanceCount--;
	}

	/**
	 * Must read in exactly the order writeToParcel writes; favorite, colorStyle, projectId,
	 * trackType, pointsCount, accuracy, grade and vertical-speed values are not parceled and keep
	 * their defaults.
	 */
	private void readFromParcel(Parcel parcel) {
		id = parcel.readLong();
		name = parcel.readString();
		actType = parcel.readInt();
		advType = parcel.readInt();
		trackTypeDif = parcel.readInt();
		routeId = parcel.readLong();
		timeStamp = parcel.readLong();
		duration = parcel.readLong();
		adventureId = parcel.readLong();
		avgSpeed = parcel.readFloat();
		minSpeed = parcel.readFloat();
		maxSpeed = parcel.readFloat();
		minAltitude = parcel.readDouble();
		maxAltitude = parcel.readDouble();
		ascent = parcel.readDouble();
		descent = parcel.readDouble();
		distance = parcel.readFloat();
		distance3d = parcel.readFloat();
		closed = parcel.readInt() == 1;
		checked = parcel.readInt() == 1;
		visible = parcel.readInt() == 1;
		color = parcel.readInt();
		width = parcel.readInt();
	}

	public static final Creator<Track> CREATOR = new Creator<Track>() {
		@Override
		public Track createFromParcel(Parcel parcel) {
			return new Track(parcel);
		}

		@Override
		public Track[] newArray(int size) {
			return new Track[size];
		}
	};

	/**
	 * Returns a new, unsaved track (id 0, generated name) holding every row of trackpoints in the
	 * secondary database, whatever its track_id, ordered by _id. Both cursor and database are
	 * closed before returning.
	 */
	public static synchronized Track loadAllPoints() {
		Track track = new Track();
		RetryingDatabase db = DatabaseManager.getSecondaryPrimary();
		String where = "select * from trackpoints order by _id";
		Cursor cursor = db.rawQuery(where, null);
		track.getPoints().loadFromCursor(cursor, track.getId());
		cursor.close();
		db.close();

		return track;
	}

	public float getDistance() {
		return distance;
	}

	public double getMaxAltitude() {
		return maxAltitude;
	}

	public double getMinAltitude() {
		return minAltitude;
	}

	public double getAscent() {
		return ascent;
	}

	public double getDescent() {
		return descent;
	}

	public boolean isVisible() {
		return visible;
	}

	public void toggleVisible() {
		visible = !visible;
	}

	public boolean isChecked() {
		return checked;
	}

	public void toggleChecked() {
		checked = !checked;
	}

	public TrackPointList getPoints() {
		return points;
	}

	/**
	 * Computed once and cached; later changes to points do not update it.
	 */
	public BoundingBox getBounds() {
		if (bounds == null) {
			computeBounds();
		}
		return bounds;
	}

	/**
	 * The metadata row is saved first so each point can be stored under the resulting id. Progress
	 * is reported after every point, e.g. three points give (3,1), (3,2), (3,3).
	 */
	public long saveWithPoints(RetryingDatabase db, boolean includePoints, ProgressListener progressListener) {
		long id = save(db);

		if (includePoints) {
			int total = points.size();
			int position = 0;
			for (TrackPoint point : points) {
				point.save(db, id);
				if (progressListener != null) {
					progressListener.onSaveProgress(total, ++position);
				}
			}
		}

		return id;
	}

	public void computeStatistics(float maxMovingSpeed) {
		TrackPoint prevPoint = null;

		if (statsComputed) {
			return;
		}
		statsComputed = true;

		distance = 0f;
		distance3d = 0f;
		avgSpeed = 0f;
		maxSpeed = 0f;
		minSpeed = 0f;
		// Max fields start at MIN_VALUE and min fields at MAX_VALUE; the == MIN_VALUE checks below
		// treat the start value as unset.
		maxAltitude = Double.MIN_VALUE;
		minAltitude = Double.MAX_VALUE;
		ascent = 0d;
		descent = 0d;
		maxAccuracy = Float.MIN_VALUE;
		minAccuracy = Float.MAX_VALUE;
		minGrade = Double.MAX_VALUE;
		maxGrade = Double.MIN_VALUE;
		minVerticalSpeed = Double.MAX_VALUE;
		maxVerticalSpeed = Double.MIN_VALUE;

		// With no points the method returns here, leaving the sentinels unsanitized, e.g.
		// getMaxAccuracy then returns Float.MIN_VALUE.
		if (points.size() == 0) {
			return;
		}

		for (TrackPoint trackPoint : points) {
			if (prevPoint != null) {
				float distanceTo = prevPoint.distanceTo(trackPoint);
				// A NaN distance is left out of both distance sums, but the altitude change below
				// is still counted.
				if (!Float.isNaN(distanceTo)) {
					trackPoint.setDistance(distanceTo);
					distance += distanceTo;

					double currentAltitude = trackPoint.getAltitude() - prevPoint.getAltitude();
					if (distanceTo != 0) {
						// Slope length from horizontal distance and climb: 30 horizontal and 40
						// vertical give 50, kept since it is under 60; 10 horizontal and 40
						// vertical give about 41.2, over 20, so only 10 is added.
						float realDistance = (float) Math.sqrt((Math.pow(distanceTo, 2) + Math.pow(Math.abs(currentAltitude), 2)));

						// Scale down outliers.
						if (realDistance > 2 * distanceTo) {
							realDistance = distanceTo;
						}

						distance3d += realDistance;
					}
				}

				// A zero change takes the else branch and adds nothing to descent.
				double change = trackPoint.getAltitude() - prevPoint.getAltitude();
				if (change > 0) {
					ascent += change;
				}
				else {
					descent -= change;
				}

				// Grade is a percentage, taken only for segments longer than 5; a climb of 3 over
				// 60 gives 5. A NaN distance fails this test and is skipped.
				if (distanceTo > 5f) {
					double grade = change * 100 / distanceTo;
					if (minGrade > grade) {
						minGrade = grade;
					}

					if (maxGrade == Double.MIN_VALUE || maxGrade < grade) {
						maxGrade = grade;
					}
				}

				// Equal or backward timestamps are skipped. A change of 2 over a time step of 4000
				// gives a vertical speed of 0.5.
				long deltaTime = trackPoint.getTime() - prevPoint.getTime();
				if (deltaTime > 0) {
					double verticalSpeed = change * 1000 / deltaTime;
					if (minVerticalSpeed > verticalSpeed) {
						minVerticalSpeed = verticalSpeed;
					}
					if (maxVerticalSpeed == Double.MIN_VALUE || maxVerticalSpeed < verticalSpeed) {
						maxVerticalSpeed = verticalSpeed;
					}
				}
			}

			// Altitude and accuracy ranges include every point, the first one too.
			if (maxAltitude == Double.MIN_VALUE || maxAltitude < trackPoint.getAltitude()) {
				maxAltitude = trackPoint.getAltitude();
			}
			if (minAltitude > trackPoint.getAltitude()) {
				minAltitude = trackPoint.getAltitude();
			}

			// No unset check here: Float.MIN_VALUE is tiny and positive, so any positive accuracy
			// replaces the start value.
			if (maxAccuracy < trackPoint.getAccuracy()) {
				maxAccuracy = trackPoint.getAccuracy();
			}
			if (minAccuracy > trackPoint.getAccuracy()) {
				minAccuracy = trackPoint.getAccuracy();
			}

			if (trackPoint.hasSpeed()) {
				// Speed counts only when accuracy is under 10 and speed is above 0.1. The maximum
				// also ignores speeds above maxMovingSpeed. A minSpeed of 0 means no value has
				// been taken yet.
				if (trackPoint.getAccuracy() < 10 && trackPoint.getSpeed() > 0.1f) {
					if (maxSpeed < trackPoint.getSpeed() && trackPoint.getSpeed() <= maxMovingSpeed) {
						maxSpeed = trackPoint.getSpeed();
					}

					if (minSpeed == 0 || minSpeed > trackPoint.getSpeed()) {
						minSpeed = trackPoint.getSpeed();
					}
				}
			}

			prevPoint = trackPoint;
		}
		// Altitude extremes that still hold a sentinel are turned into 0 before they are saved or
		// shown.
		maxAltitude = sanitize(maxAltitude);
		minAltitude = sanitize(minAltitude);
		if (points.size() > 1) {
			// Duration is the last time minus the first, divided by 1000 in integer division;
			// avgSpeed is distance over that, e.g. 1200 over 600 gives 2.0. With a single point,
			// duration keeps its previous value and avgSpeed stays 0.
			duration = (points.get(points.size() - 1).getTime() - points.get(0).getTime()) / 1000;
			avgSpeed = duration > 0 ? distance / duration : 0f;
		}
	}

	public void setActType(int actType) {
		this.actType = actType;
	}

	/**
	 * Opens the app primary database only for this load and closes it afterwards.
	 */
	public void loadFromDatabase(long id) {
		RetryingDatabase db = DatabaseManager.getAppPrimary();
		loadPointsById(db, id);
		db.close();
	}

	public void setColorStyle(Shared.TrackColor colorStyle) {
		this.colorStyle = colorStyle;
	}

	public void loadPoints(RetryingDatabase db) {
		loadPointsOrdered(db, false);
	}

	public void loadPointsById(RetryingDatabase db, long id) {
		this.id = id;
		loadPoints(db);
	}

	public void loadPointsByIdOrdered(RetryingDatabase db, long id, boolean backOrder) {
		this.id = id;
		loadPointsOrdered(db, backOrder);
	}

	public void loadPointsOrdered(RetryingDatabase db, boolean backOrder) {
		// Points are read in _id order; backOrder adds " desc" so the highest _id comes first.
		String where = "select * from trackpoints where track_id = " + id + " order by _id";
		if (backOrder) {
			where += " desc";
		}
		Cursor cursor = db.rawQuery(where, null);
		points.loadFromCursor(cursor, id);
		cursor.close();
	}

	public void setPoints(TrackPointList points) {
		// Null becomes an empty list, so points is never null after this call.
		this.points = points == null ? new TrackPointList() : points;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void filterPoints(boolean always) {
		// Simplification is skipped only when always is false, signs are supported and the sign
		// type is Simple; pointsCount then follows the reduced size.
		if (always || !Shared.AppConfig.isSupportsSigns() || Shared.AppConfig.getSignType() != Sign.Type.Simple) {
			points = RouteSimplifier.simplify(points);
			pointsCount = points.size();
		}
	}

	/**
	 * Checks whether any point of this track lies closer than the given
	 * distance to the given point.
	 */
	public boolean isPointNear(TrackPoint point, int distance) {
		// The bounding box, widened by the distance, rejects far points before the per-point scan;
		// a point counts as near only at strictly less than the distance.
		if (getBounds().expandByMeters(distance).contains(point) == false)
			return false;

		for (TrackPoint trackPoint : points) {
			if (trackPoint.distanceTo(point) < distance)
				return true;
		}
		return false;
	}

	public long save(RetryingDatabase db) {
		ContentValues values = new ContentValues();
		// Only a new track with no project takes the current project id.
		if (id == 0 && projectId == 0) {
			projectId = Work.getCurrentId();
		}
		values.put("name", name);
		values.put("time", timeStamp);
		values.put("duration", duration);
		values.put("adventure", adventureId);
		values.put("act_type", actType);
		values.put("adv_type", advType);
		values.put("track_type_dif", trackTypeDif);
		values.put("points_count", pointsCount);
		// route is always written as 0 and closed as 1, whatever routeId and closed hold.
		values.put("route", 0);
		values.put("speed", avgSpeed);
		values.put("speed_max", maxSpeed);
		values.put("speed_min", minSpeed);
		values.put("distance", distance);
		values.put("distance3d", distance3d);
		values.put("alt_max", maxAltitude);
		values.put("alt_min", minAltitude);
		values.put("alt_asc", ascent);
		values.put("alt_desc", descent);
		values.put("color", color);
		values.put("width", width);
		values.put("visible", visible ? 1 : 0);
		values.put("checked", checked ? 1 : 0);
		values.put("closed", 1);
		values.put("favorite", favorite ? 1 : 0);
		values.put("color_style", colorStyle.getValue());
		values.put("project_id", projectId);
		values.put("track_type", trackType);

		if (id == 0) {
			// The id returned by insert becomes this track's id, so a second save updates that
			// row.
			id = db.insert("tracks", null, values);
		}
		else {
			db.update("tracks", values, "_id=" + id, null);
		}

		return id;
	}

	public void setMaxSpeed(float maxSpeed) {
		this.maxSpeed = maxSpeed;
	}

	public void setAdvType(int advType) {
		this.advType = advType;
	}

	public void setProjectId(long projectId) {
		this.projectId = projectId;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public void applyFilter() {
		filterPoints(false);
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setMinSpeed(float minSpeed) {
		this.minSpeed = minSpeed;
	}

	public void setTrackTypeDif(int trackTypeDif) {
		this.trackTypeDif = trackTypeDif;
	}

	public void setAdventureId(long adventureId) {
		this.adventureId = adventureId;
	}

	public long getProjectId() {
		return projectId;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public void setColor(int color) {
		this.color = color;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public long getId() {
		return id;
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	public void setWidth(int width) {
		// Widths below 5 are raised to 5, e.g. 3 is stored as 5.
		if (width < 5) {
			width = 5;
		}
		this.width = width;
	}

	public String getName() {
		return name;
	}

	public void setTrackType(int trackType) {
		this.trackType = trackType;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public int getActType() {
		return actType;
	}

	public int getAdvType() {
		return advType;
	}

	public int getTrackTypeDif() {
		return trackTypeDif;
	}

	public int getPointsCount() {
		if (pointsCount == 0) {
			return points.size();
		}
		else {
			return pointsCount;
		}
	}

	public long getDuration() {
		return duration;
	}

	public float getAvgSpeed() {
		return avgSpeed;
	}

	public float getMaxSpeed() {
		return maxSpeed;
	}

	public float getMinSpeed() {
		return minSpeed;
	}

	public int getColor() {
		return color;
	}

	public Shared.TrackColor getColorStyle() {
		return colorStyle;
	}

	public float getMaxAccuracy() {
		return maxAccuracy;
	}

	public float getMinAccuracy() {
		return minAccuracy;
	}

	public double getMinGrade() {
		return minGrade;
	}

	public double getMaxGrade() {
		return maxGrade;
	}

	public double getMinVerticalSpeed() {
		return minVerticalSpeed;
	}

	public double getMaxVerticalSpeed() {
		return maxVerticalSpeed;
	}

	public int getWidth() {
		return width;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// Field order must match readFromParcel exactly; points are not written.
		parcel.writeLong(id);
		parcel.writeString(name);
		parcel.writeInt(actType);
		parcel.writeInt(advType);
		parcel.writeInt(trackTypeDif);
		parcel.writeLong(routeId);
		parcel.writeLong(timeStamp);
		parcel.writeLong(duration);
		parcel.writeLong(adventureId);
		parcel.writeFloat(avgSpeed);
		parcel.writeFloat(minSpeed);
		parcel.writeFloat(maxSpeed);
		parcel.writeDouble(minAltitude);
		parcel.writeDouble(maxAltitude);
		parcel.writeDouble(ascent);
		parcel.writeDouble(descent);
		parcel.writeFloat(distance);
		parcel.writeFloat(distance3d);
		parcel.writeInt(closed ? 1 : 0);
		parcel.writeInt(checked ? 1 : 0);
		parcel.writeInt(visible ? 1 : 0);
		parcel.writeInt(color);
		parcel.writeInt(width);
	}

	public int getTrackType() {
		return trackType;
	}
}
