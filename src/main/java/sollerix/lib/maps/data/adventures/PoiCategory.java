/*
 * Holds one heading of a POI list with its own Pois. It is built either as a special category from
 * a title string resource and a display position, or from a PoiGroup with an icon drawable name
 * derived from it. The chosen sort order is remembered so that bearing updates re-sort the same
 * way.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.utils.LocaleDefaults;

import android.content.Context;

public class PoiCategory {

	private Pois.SortOrder sortOrder = Pois.SortOrder.Category;

	private boolean special;
	private String key = "";
	private String name = "";
	private String iconName;
	private String iconDrawableName;
	private int iconResId;
	private int titleResId;
	private int sortKey;
	private boolean expanded;
	private Pois pois;
	private int position;

	public PoiCategory(int titleResId, int position) {
		this.titleResId = titleResId;
		this.position = position;
		// Special categories sort by their title resource id.
		this.sortKey = titleResId;
		this.special = true;
		this.pois = new Pois();
	}

	public PoiCategory(PoiGroup poiGroup, int sortKey) {
		this.key = poiGroup.getKey();
		this.name = poiGroup.getName();
		this.iconName = poiGroup.getIcon().toLowerCase(LocaleDefaults.getDefaultLocale());
		this.iconDrawableName = "ic_pois_" + this.iconName;
		this.sortKey = sortKey;
		this.special = false;
		this.pois = new Pois();
	}

	public String getTitle(Context context) {
		// The resource title is fetched once and cached in name; with a null context it stays
		// empty and the title is empty too. Otherwise the count is appended, e.g. 3 pois under
		// Beaches give Beaches (3).
		if (name.length() == 0 && special && context != null) {
			name = context.getString(titleResId);
		}
		String title = name;
		if (title.length() > 0) {
			title = title + " (" + pois.size() + ")";
		}
		return title;
	}

	public void setSortOrder(Pois.SortOrder sortOrder) {
		this.sortOrder = sortOrder;
		pois.sortBy(sortOrder);
	}

	public void updateBearings(TrackPoint fromPoint) {
		for (Poi poi : pois) {
			poi.initBearing(fromPoint);
		}
		pois.sortBy(sortOrder);
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public boolean isSpecial() {
		return this.special;
	}

	public int getIconRes(Context context) {
		// The id is cached only once it is nonzero. getIdentifier returns 0 for an unknown name,
		// so a failed lookup is retried on each call.
		if (iconResId == 0) {
			try {
				iconResId = context.getResources().getIdentifier(iconDrawableName, "drawable", context.getPackageName());
			} catch (Exception e) {
				// Bad icon name?
			}
		}
		return iconResId;
	}

	public String getKey() {
		return key;
	}

	public int getTitleResId() {
		return titleResId;
	}

	public int getSortKey() {
		return sortKey;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public Pois getPois() {
		return pois;
	}

	public int getPosition() {
		return position;
	}

}
