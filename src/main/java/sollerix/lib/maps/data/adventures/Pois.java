/*
 * A list of Poi built from JSON or from the pois table for the current application tag. It
 * supports in-memory filtering by distance and name, sorting by a remembered SortOrder, and
 * merging of per-language names. saveAll replaces the stored rows for the tag and carries over
 * favorite flags from the rows it replaces. The synchronized methods lock on the list itself.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.Shared;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.db.lib.JsonKeys;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.utils.TextCaseUtils;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONObject;

public class Pois extends ArrayList<Poi> {

	public static enum SortOrder {
		Category,
		Name,
		Distance,
		Type
	}

	private SortOrder sortOrder = SortOrder.Category;

	public Pois() {
		super();
	}

	public Pois(JSONObject jsonPois) {
		super();
		if (jsonPois == null) {
			return;
		}

		// id counts entries that are JSON objects, including ones whose Poi fails to parse. For
		// example, keys a, b, c where b fails give a id 0 and c id 2.
		int id = 0;
		for (String key : new JsonKeys(jsonPois.keys())) {

			JSONObject jsonPoi;
			try {
				jsonPoi = jsonPois.getJSONObject(key);
			} catch (Exception e) {
				// Skip entries that are not JSON objects.
				continue;
			}

			try {
				super.add(new Poi(jsonPoi, key, id));
			} catch (Exception e) {
				// Skip entries that cannot be parsed.
			}
			id++;

		}
	}

	public static Pois loadGroupPois() {

		Pois visiblePois = new Pois();

		String groupCode = Preferences.getInstance().getVisiblePoiCategory();
		// No chosen group means an empty list and no database read.
		if (groupCode == null || groupCode.length() == 0) {
			return visiblePois;
		}

		Pois allPois = new Pois();
		allPois.loadAll();

		for (Poi poi : allPois) {
			if (poi.getGroupId().equals(groupCode)) {
				visiblePois.add(poi);
			}
		}

		return visiblePois;
	}

	private synchronized Poi findByKey(String find) {
		for (Poi poi : this) {
			if (poi.getKey().equals(find)) {
				return poi;
			}
		}
		return null;
	}

	public Pois findNearby(String search, TrackPoint location, int limitDistance) {

		Pois filtered = new Pois();

		// Name matching is a substring test of the upper-cased search against getNameCap. An empty
		// search matches every name, and a null location skips the distance check.
		String upSearch = TextCaseUtils.toUpperCaseGreek(search);
		boolean matchCap = upSearch.length() > 0;

		for (Poi poi : this) {
			if (location != null) {
				if (location.distanceTo(poi.getPoint()) > limitDistance) {
					continue;
				}
			}
			if (matchCap && !poi.getNameCap().contains(upSearch)) {
				continue;
			}
			filtered.add(poi);
		}

		return filtered;
	}

	private static class PoiComparator implements Comparator {

		private SortOrder sortOrder;

		public PoiComparator(SortOrder sortOrder) {
			this.sortOrder = sortOrder;
		}

		/**
		 * Name compares case-insensitively, and Distance falls back to name when either distance
		 * is 0. Type and the default Category order compare category id, then categoryId. Only
		 * Category breaks remaining ties by upper-cased name.
		 */
		public int compareOrdered(Poi poi1, Poi poi2) {

			int cat1, cat2;

			switch (sortOrder) {

				case Name:
					return poi1.getName().compareToIgnoreCase(poi2.getName());

				case Distance:
					if (poi1.getDistance() != 0 && poi2.getDistance() != 0) {
						if (poi1.getDistance() < poi2.getDistance()) {
							return -1;
						} else if (poi1.getDistance() > poi2.getDistance()) {
							return 1;
						}
					} else {
						// Use name, if no distance available.
						return poi1.getName().compareToIgnoreCase(poi2.getName());
					}

				case Type:
					cat1 = poi1.getCategory().getId();
					cat2 = poi2.getCategory().getId();

					if (cat1 < cat2) {
						return -1;
					} else if (cat1 > cat2) {
						return 1;
					}

					if (poi1.getCategoryId() < poi2.getCategoryId()) {
						return -1;
					} else if (poi1.getCategoryId() > poi2.getCategoryId()) {
						return 1;
					}
					break;

				default:
					cat1 = poi1.getCategory().getId();
					cat2 = poi2.getCategory().getId();

					if (cat1 < cat2) {
						return -1;
					} else if (cat1 > cat2) {
						return 1;
					}

					if (poi1.getCategoryId() < poi2.getCategoryId()) {
						return -1;
					} else if (poi1.getCategoryId() > poi2.getCategoryId()) {
						return 1;
					}
					return poi1.getNameCap().compareTo(poi2.getNameCap());

			}

			return 0;
		}

		@Override
		public int compare(Object o1, Object o2) {
			Poi q1 = (Poi) o1;
			Poi q2 = (Poi) o2;
			return compareOrdered(q1, q2);
		}

	}

	public void sortBy(SortOrder sortOrder) {
		// Remembered so validateNames re-sorts with the same order.
		this.sortOrder = sortOrder;
		Collections.sort(this, new PoiComparator(sortOrder));
	}

	/**
	 * Each changed POI is matched by key and given its temp name in the field for lang: gr, fr,
	 * de, or English for any other code. A key with no match adds the changed POI itself to the
	 * list.
	 */
	public synchronized void applyNames(Pois changedPois, String lang) {

		for (Poi changedPoi : changedPois) {

			Poi poi = findByKey(changedPoi.getKey());
			boolean isNew = false;
			if (poi == null) {
				poi = changedPoi;
				isNew = true;
			}

			if (lang.equals("gr")) {
				poi.setNameGr(changedPoi.getTempName());
			} else if (lang.equals("fr")) {
				poi.setNameFr(changedPoi.getTempName());
			} else if (lang.equals("de")) {
				poi.setNameDe(changedPoi.getTempName());
			} else {
				poi.setNameEn(changedPoi.getTempName());
			}

			if (isNew) {
				super.add(poi);
			}

		}

	}

	/**
	 * Rows are appended to whatever the list already holds, and a missing primary database leaves
	 * it unchanged.
	 */
	public void load(boolean favoritesOnly) {

		RetryingDatabase database = DatabaseManager.getAppPrimary();
		if (database == null) {
			return;
		}

		String selectSql = "select * from pois";
		selectSql += " where app_id = '" + Shared.AppConfig.getApplicationTag() + "'";

		// Favorites ignore the app type; otherwise rows are limited to this app type only when its
		// code is above the TopoNavigator code.
		if (favoritesOnly) {
			selectSql += " and ";
			selectSql += "favorite = 1";
		} else {
			int appTypeCode = Shared.AppConfig.getAppType().getCode();
			if (appTypeCode > Shared.AppType.getTopoNavigatorCode()) {
				selectSql += " and ";
				selectSql += "app_type = " + appTypeCode;
			}
		}

		Cursor cursor = database.rawQuery(selectSql, null);

		while (cursor.moveToNext()) {
			super.add(new Poi(cursor));
		}

		cursor.close();
		database.close();

		// Also resets the remembered order to Category.
		sortBy(SortOrder.Category);
	}

	public synchronized boolean isFavoriteTn(String find) {

		for (Poi poi : this) {
			if (poi.getTnId().equals(find)) {
				return poi.isFavorite();
			}
		}

		return false;
	}

	public void loadAll() {
		load(false);
	}

	public void saveAll() {

		RetryingDatabase database = DatabaseManager.getAppSecondary();

		String tag = Shared.AppConfig.getApplicationTag();

		// Keep existing favorites:
		Pois presetPois = new Pois();
		// The snapshot is taken before the delete, so favorite flags can be copied onto the new
		// rows by tnId.
		presetPois.loadAll();

		// Delete old items:
		database.execSql("delete from pois where app_id = '" + tag + "'");

		// Add new ones:
		for (Poi poi : this) {

			poi.setId(0);
			poi.setFavorite(presetPois.isFavoriteTn(poi.getTnId()));

			poi.save(database, tag);
		}

		database.close();

	}

	public synchronized void validateNames() {
		for (Poi poi : this) {
			poi.validateName();
		}

		sortBy(this.sortOrder);
	}

}
