/*
 * Map marker layer that holds one centred marker per POI from Pois.loadGroupPois() and turns tap
 * and long-press gestures into PoiListener calls. The constructor fills the layer through
 * loadPois. populate() must follow each change to items, because createItem and size read that
 * list by index. A gesture goes from onGesture to dispatchHit, which picks the touched item and
 * passes its index to tapHandler or longPressHandler. The tap handler asks the listener first and
 * otherwise shows the POI in a PoiBubble.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.AppBase;
import sollerix.lib.maps.data.adventures.AdventurePhotoItem;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.PoiBubble;
import sollerix.lib.maps.data.adventures.PoiMarker;
import sollerix.lib.maps.data.adventures.Pois;
import sollerix.lib.maps.providers.MarkerBubble;
import sollerix.lib.maps.track.TrackRecorder;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

import org.oscim.android.MapView;
import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.event.Gesture;
import org.oscim.layers.marker.MarkerSymbol;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PoiMarkerLayer<Item extends org.oscim.layers.marker.MarkerItem> extends org.oscim.layers.marker.MarkerLayer implements org.oscim.event.GestureListener {

	static final Logger LOG = LoggerFactory.getLogger(PoiMarkerLayer.class);

	/**
	 * Read by index through createItem and size; loadPois adds only PoiMarker entries, through a
	 * raw cast.
	 */
	private List<Item> items;
	private MapView mapView;
	private PoiListener<PoiMarker> listener;
	/**
	 * Caps the count reported by size(); nothing here changes it from Integer.MAX_VALUE.
	 */
	private int maxCount = Integer.MAX_VALUE;
	private MarkerBubble provider;

	public PoiMarkerLayer(MapView mapView, PoiListener<PoiMarker> listener) {
		super(mapView.map(), (MarkerSymbol) null);
		this.mapView = mapView;
		items = new ArrayList<Item>();
		this.listener = listener;
		provider = new PoiBubble(mapView);
		// loadPois clears and refills items, so the list must exist before this call.
		loadPois();
	}

	public interface PoiListener<T> {

		boolean onPoiTap(int index, PoiMarker item);

		boolean onPoiLongPress(int index, PoiMarker item);
	}

	protected Item itemAt(int pos) {
		return items.get(pos);
	}

	/**
	 * Returns the listener's answer for PoiMarker items and false for anything else. Both handlers
	 * check that listener is non-null before this runs.
	 */
	protected boolean getItem(int index, Item item) {
		if (item instanceof PoiMarker) {
			return listener.onPoiTap(index, (PoiMarker)item);
		}
		return false;
	}

	@Override
	public boolean onGesture(Gesture g, org.oscim.event.MotionEvent mapPosition) {
		if (g instanceof Gesture.Tap) {
			return dispatchHit(mapPosition, tapHandler);
		} else if (g instanceof Gesture.LongPress) {
			return dispatchHit(mapPosition, longPressHandler);
		}
		return false;

	}

	private final org.oscim.core.Point tmpPoint = new org.oscim.core.Point();

	/***
	 * Passes the index of the item hit by the event to the handler;
	 * nothing is dispatched while TrackRecorder reports a modification or the layer is disabled.
	 */
	protected boolean dispatchHit(org.oscim.event.MotionEvent mapPosition, org.oscim.layers.marker.ItemizedLayer.ActiveItem handler) {
		if (TrackRecorder.isModified()) {
			return false;
		}

		if (!super.isEnabled()) {
			return false;
		}

		final int size = items.size();
		if (size == 0) {
			return false;
		}

		// Shifts the touch by half the map width and height so it lines up with the points
		// produced by toScreenPoint.
		int scrollX = (int) mapPosition.getX() - mMap.getWidth() / 2;
		int scrollY = (int) mapPosition.getY() - mMap.getHeight() / 2;
		// Items outside this box are skipped before they are projected.
		org.oscim.core.BoundingBox box = mMap.getBoundingBox(128);

		int index = -1;
		// Fallback hit radius of 50 screen pixels, kept squared so it can be compared with dx*dx +
		// dy*dy without a square root.
		double minRadius = 50 * 50;

		int closest = -1;
		double closestY = Double.MAX_VALUE * -1;

		for (int i = 0; i < size; i++) {
			Item item = items.get(i);

			// Any other item type is never hit.
			if (!(item instanceof AdventurePhotoItem || item instanceof PoiMarker)) {
				continue;
			}

			if (!box.contains(item.geoPoint)) {
				continue;
			}

			mMap.viewport().toScreenPoint(item.getPoint(), tmpPoint);
			float dx = (float) (tmpPoint.x - scrollX);
			float dy = (float) (tmpPoint.y - scrollY);

			if (item.getMarker().isInside(dx, dy)) {
				// Among overlapping symbols the largest tmpPoint.y wins.
				if (tmpPoint.y > closestY) {
					closestY = tmpPoint.y;
					closest = i;
				}
			}

			// Nearest-item matching runs only until some symbol contains the touch. Each match
			// also shrinks the radius. Example: an item at distance 30 (900) then one at 20 (400)
			// both pass, so index ends on the second; one at 60 (3600) is too far.
			if (closest < 0) {
				double d = (dx * dx + dy * dy);
				if (d > minRadius) {
					continue;
				}

				minRadius = d;
				index = i;
			}
		}

		// A symbol that contains the touch beats an item that is merely near it.
		if (closest >= 0) {
			index = closest;
		}

		// When the handler returns false, nothing is redrawn and the gesture is left for other
		// listeners.
		if (index < 0 || !handler.run(index)) {
			return false;
		}

		// Refreshes the markers and redraws so any change made by the handler appears.
		mMarkerRenderer.update();
		mMap.render();
		return true;

	}

	private final org.oscim.layers.marker.ItemizedLayer.ActiveItem tapHandler = new org.oscim.layers.marker.ItemizedLayer.ActiveItem() {
		@Override
		public boolean run(int index) {
			if (listener == null) {
				return false;
			}
			Item item = items.get(index);
			if (item instanceof PoiMarker) {
				// Let the listener handle the tap first, otherwise show the item's text in the bubble
				boolean isHandled = getItem(index, item);
				if (isHandled) {
					return true;
				}
				// Only items with a title or description get a bubble
				if ((item.description != null && item.description.length() != 0) || (item.title != null && item.title.length() != 0)) {
					((PoiMarker)item).showInBubble(provider, mapView);
				}
				// The tap counts as consumed even when the item has no text and no bubble opens.
				return true;
			}
			// For non-PoiMarker items such as AdventurePhotoItem, getItem returns false, so the
			// tap is not consumed.
			return getItem(index, item);
		}
	};

	private final org.oscim.layers.marker.ItemizedLayer.ActiveItem longPressHandler = new org.oscim.layers.marker.ItemizedLayer.ActiveItem() {
		@Override
		public boolean run(int index) {
			if (listener == null) {
				return false;
			}
			Item item = items.get(index);
			return onItemLongPress(index, item);
		}
	};


	@Override
	public org.oscim.layers.marker.MarkerInterface createItem(int index) {
		return itemAt(index);
	}

	/**
	 * Replaces all items. Each POI's image resource becomes a centred marker titled with its name,
	 * and populate() runs once after the loop.
	 */
	public void loadPois() {
		items.clear();
		Context context = AppBase.getContext();
		Resources resources = context.getResources();
		for(Poi poi: Pois.loadGroupPois()) {
			PoiMarker it = new PoiMarker(poi);
			// getImage() is resolved as a drawable resource id through the application context's
			// resources.
			Drawable draw = resources.getDrawable(poi.getImage());
			MarkerSymbol mi = new MarkerSymbol(AndroidGraphics.drawableToBitmap(draw),
					MarkerSymbol.HotspotPlace.CENTER);

			it.setMarker(mi);
			it.setTitle(poi.getName());
			((List) items).add(it);
		}
		super.populate();
	}

	protected boolean onItemLongPress(int index, Item item) {
		return listener.onPoiLongPress(index, (PoiMarker)item);
	}

	/**
	 * Empties the layer and refreshes it; loadPois can refill it.
	 */
	public void clearItems() {
		items.clear();
		super.populate();
	}

	@Override
	public int size() {
		return Math.min(items.size(), maxCount);
	}


}
