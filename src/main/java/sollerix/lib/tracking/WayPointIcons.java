/*
 * Keeps the waypoint icons as a list built from four parallel resource arrays: ids, drawables,
 * labels and hotspot codes. Index i in each array describes the same icon, so the arrays must
 * match in length and order. When includeCommon is false, the first entry of each array is removed
 * before the list is built. Lookups by icon id clamp the id to 1 when it is below 1 or above the
 * last id, then scan for a match. They yield the list position, a drawable resource, or a
 * MarkerSymbol anchored by the icon's hotspot code.
 */
package sollerix.lib.tracking;

import sollerix.lib.R;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

import java.util.ArrayList;

import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.backend.canvas.Bitmap;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.layers.marker.MarkerSymbol.HotspotPlace;

public class WayPointIcons extends ArrayList<WayPointIcon> {
	/**
	 * Parallel to drawables, strings and hotspots; dropFirst is applied to all four together so
	 * the indexes stay aligned.
	 */
	private int[] ids;
	private int[] drawables;
	private String[] strings;
	private int[] hotspots;
	private MarkerSymbol defaultSymbol;
	private Resources resources;

	public WayPointIcons(Context context, boolean includeCommon) {
		super();
		resources = context.getResources();
		ids = resources.getIntArray(R.array.way_point_ids);
		drawables = resolveIds(R.array.way_point_drawables);
		strings = resources.getStringArray(R.array.way_point_strings);
		hotspots = resources.getIntArray(R.array.way_point_hotspots);
		if (!includeCommon) {
			ids = dropFirst(ids);
			drawables = dropFirst(drawables);
			strings = dropFirst(strings);
			hotspots = dropFirst(hotspots);
		}
		for (int i = 0; i < ids.length; i++) {
			super.add(new WayPointIcon(ids[i], drawables[i], strings[i]));
		}
		// The default symbol uses the first remaining drawable and is always anchored
		// bottom-centre, whatever its hotspot code says. It is null if creating the bitmap fails.
		defaultSymbol = createSymbol(drawables[0], HotspotPlace.BOTTOM_CENTER);
	}

	/**
	 * Copies all but element 0, so {1,2,3} becomes {2,3}; an empty array gives a negative size and
	 * throws NegativeArraySizeException.
	 */
	private int[] dropFirst(int[] arr) {
		int[] t = new int[arr.length - 1];
		for (int i = 0; i < t.length; i++) {
			t[i] = arr[i + 1];
		}
		return t;
	}

	private String[] dropFirst(String[] arr) {
		String[] t = new String[arr.length - 1];
		for (int i = 0; i < t.length; i++) {
			t[i] = arr[i + 1];
		}
		return t;
	}

	/**
	 * Codes 0 to 8 pick an anchor; any other code, such as 9 or -1, falls back to BOTTOM_CENTER,
	 * the same as code 6.
	 */
	private HotspotPlace hotspotPlace(int hotspot) {
		HotspotPlace result = HotspotPlace.BOTTOM_CENTER;
		switch (hotspot) {
			case 0:
				result = HotspotPlace.CENTER;
				break;
			case 1:
				result = HotspotPlace.UPPER_LEFT_CORNER;
				break;
			case 2:
				result = HotspotPlace.TOP_CENTER;
				break;
			case 3:
				result = HotspotPlace.UPPER_RIGHT_CORNER;
				break;
			case 4:
				result = HotspotPlace.RIGHT_CENTER;
				break;
			case 5:
				result = HotspotPlace.LOWER_RIGHT_CORNER;
				break;
			case 6:
				result = HotspotPlace.BOTTOM_CENTER;
				break;
			case 7:
				result = HotspotPlace.LOWER_LEFT_CORNER;
				break;
			case 8:
				result = HotspotPlace.LEFT_CENTER;
				break;
		}
		return result;
	}

	/*
	 * Reads the resource ids referenced by the entries of a typed array resource
	 */
	private int[] resolveIds(int list) {
		// An entry that references no resource yields 0. recycle must come after the last
		// getResourceId because it releases the TypedArray.
		TypedArray icons = resources.obtainTypedArray(list);
		int len = icons.length();
		int[] ids = new int[len];
		for (int i = 0; i < len; i++) {
			ids[i] = icons.getResourceId(i, 0);
		}
		icons.recycle();
		return ids;
	}

	/**
	 * The upper clamp compares against the last element, so it assumes ids are ascending. With ids
	 * {1,2,3,5}, id 7 becomes 1 and returns position 0. Id 4 passes the clamp, matches nothing and
	 * also returns 0.
	 */
	public int indexOfId(int id) {
		int symno = id;
		if (symno < 1) symno = 1;
		if (symno > ids[ids.length - 1]) symno = 1;
		int result = 0;
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] == symno) {
				result = i;
				break;
			}
		}
		return result;
	}

	public MarkerSymbol getDefaultSymbol() {
		return defaultSymbol;
	}

	/**
	 * Any failure converting the drawable is swallowed and null is returned, so callers must
	 * handle null.
	 */
	public MarkerSymbol createSymbol(int drawable, HotspotPlace hotspotPlace) {
		try {
			Bitmap bitmap = AndroidGraphics.drawableToBitmap(resources, drawable);
			return new MarkerSymbol(bitmap, hotspotPlace);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Builds a new MarkerSymbol and bitmap on each call. Falls back to the default symbol when no
	 * id matches or creation returned null.
	 */
	public MarkerSymbol getSymbol(int id) {
		int imgno = id;
		if (imgno < 1) imgno = 1;
		if (imgno > ids[ids.length - 1]) imgno = 1;
		MarkerSymbol result = null;
		for (int i = 0; i < ids.length; i++) {
			if (imgno == ids[i]) {
				result = createSymbol(drawables[i], hotspotPlace(hotspots[i]));
				break;
			}
		}
		if (result == null) result = this.defaultSymbol;
		return result;
	}

	/**
	 * Returns 0 when no icon matches; unlike getSymbol, there is no fallback.
	 */
	public int getDrawable(int id) {
		int imgno = id;
		if (imgno < 1) imgno = 1;
		if (imgno > ids[ids.length - 1]) imgno = 1;
		int result = 0;
		for (int i = 0; i < ids.length; i++) {
			if (imgno == ids[i]) {
				result = drawables[i];
				break;
			}
		}
		return result;
	}

}
