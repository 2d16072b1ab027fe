/*
 * A vertical list of LegentItemControl rows that serves as a legend for an adventure. setCorine
 * and setSurface each clear the existing rows before adding new ones. Code 0 never gets a row in
 * either mode.
 */
package sollerix.lib.controls;

import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Corine;
import sollerix.lib.maps.data.adventures.Point;
import sollerix.lib.maps.data.adventures.Surface;
import sollerix.lib.maps.data.adventures.SurfaceStat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class LegentControl extends LinearLayout {

	private Context context;

	public LegentControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setContext(context);
	}

	public LegentControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		setContext(context);
	}

	public LegentControl(Context context) {
		super(context);
		setContext(context);
	}
	
	@SuppressLint("NewApi")
	public LegentControl(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		setContext(context);
	}

	private LegentItemControl addItem() {
		LegentItemControl item = new LegentItemControl(context);
		item.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		super.addView(item);
		return item;
	}
	
	private void setContext(Context context) {
		this.context = context;
	}
	
	public LegentItemControl addSurfaceItem(Surface surface) {
		LegentItemControl item = addItem();
		item.setSurface(surface);
		return item;
	}

	public void addCorineItem(Corine corine) {
		// A corine with code 0 gets no legend row.
		if (corine.getCode() == 0) {
			return;
		}
		LegentItemControl item = addItem();
		item.setCorine(corine);
	}

	public void setCorine(Adventure adventure) {
		super.removeAllViews();
		List<Integer> inserted = new ArrayList<Integer>();
		// Rows appear in order of first appearance along the route. Example: codes 0,3,3,5,3 give
		// rows for 3 and then 5.
		for (Point point : adventure.getPoints()) {
			int code = point.getCorine();
			if (code == 0) {
				continue;
			}
			boolean found = false;
			for (int i = 0; i < inserted.size(); i++) {
				int value = inserted.get(i).intValue();
				if (value == code) {
					found = true;
					break;
				}
			}
			if (found == false) {
				inserted.add(code);
				Corine corine = Corine.fromCode(code);
				addCorineItem(corine);
			}
		}
	}

	public void setSurface(Adventure adventure) {
		super.removeAllViews();
		// One row per statistics entry, in list order, each showing that surface's distance and
		// percentage. Entries with surface code 0 are skipped.
		for (SurfaceStat surfaceData : adventure.getStatistics()) {
			if (surfaceData.getSurface().getCode() == 0) {
				continue;
			}
			LegentItemControl item = addSurfaceItem(surfaceData.getSurface());
			item.setStatistics(surfaceData.getDistance(), surfaceData.getPercent());
		}
	}

}
