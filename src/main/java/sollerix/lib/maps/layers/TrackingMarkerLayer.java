/*
 * Map marker layer that keeps one marker per visible waypoint and turns tap and long-press
 * gestures into TrackingListener calls. loadTrackingItems rebuilds the list from WayPointList.
 * updateItem, addItem, removeItem and removeTrackingItem change it one entry at a time, and each
 * is followed by populate() so createItem and size see the current list. dispatchHit picks the
 * touched item and passes its index to tapHandler, which opens the shared BubbleLayer for a
 * TrackingMarkerItem, or to longPressHandler, which calls the listener. A click on that bubble
 * returns through onPointSelected to the listener.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.maps.providers.MarkerBubble;
import sollerix.lib.maps.track.TrackRecorder;
import sollerix.lib.signs.Work;
import sollerix.lib.tracking.WayPoint;
import sollerix.lib.tracking.WayPointIcons;
import sollerix.lib.tracking.WayPointList;

import java.util.ArrayList;
import java.util.List;

import org.oscim.android.MapView;
import org.oscim.event.Gesture;
import org.oscim.layers.marker.MarkerSymbol;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrackingMarkerLayer<Item extends org.oscim.layers.marker.MarkerItem> extends org.oscim.layers.marker.MarkerLayer implements org.oscim.event.GestureListener {

	static final Logger LOG = LoggerFactory.getLogger(TrackingMarkerLayer.class);
	/**
	 * Used for hit testing items that carry no marker of their own; the same symbol is also passed
	 * to the superclass.
	 */
	private final MarkerSymbol defaultSymbol;
	/**
	 * The list given to the constructor is used directly, so this layer clears, adds to and
	 * removes from it. Casts throughout assume every entry is a TrackingMarkerItem.
	 */
	private final List<Item> items;
	private TrackingListener<TrackingMarkerItem> listener;
	private MapView mapView;
	private WayPointIcons tracker;

	public TrackingMarkerLayer(MapView mapView, WayPointIcons tracker, TrackingListener<TrackingMarkerItem> listener) {
		this(mapView, new ArrayList<Item>(), tracker, listener);
	}

	public TrackingMarkerLayer(MapView mapView, List<Item> list, WayPointIcons tracker, TrackingListener<TrackingMarkerItem> listener) {
		super(mapView.map(), tracker.getDefaultSymbol());
		this.mapView = mapView;
		this.tracker = tracker;
		provider = new BubbleLayer(mapView, new BubbleLayer.PointListener() {
			@Override
			public void onPointSelected(WayPoint point) {
				TrackingMarkerLayer.this.onPointSelected(point);
			}
		});

		this.defaultSymbol = tracker.getDefaultSymbol();
		this.items = list;
		this.listener = listener;
		// Registers the initial list contents so createItem and size match them.
		this.populate();
	}

	public interface TrackingListener<T> {

		boolean onPointSelected(WayPoint point);

		boolean onItemTap(int index, T item);

		boolean onItemLongPress(int index, T item);
	}

	private MarkerBubble provider;

	protected Item getItem(int pos) {
		return this.items.get(pos);
	}

	/**
	 * Matches on waypoint id and drops the old marker. A waypoint that is now hidden stays
	 * removed. A visible one is re-added with the symbol for its current waypoint symbol. A call
	 * can populate twice: once in removeItem and once in addItem.
	 */
	public synchronized void updateItem(TrackingMarkerItem item) {
		Item preExisting = null;
		for(Item i: items) {
			if (((TrackingMarkerItem) i).getWayPoint().getId() == item.getWayPoint().getId()) {
				preExisting = i;
				break;
			}
		}
		if (preExisting != null) {
			removeItem(preExisting);
		}
		if (!item.getWayPoint().isVisible()) {
			return;
		}
		item.setMarker(tracker.getSymbol(item.getWayPoint().getSymbol()));
		addItem((Item)item);
	}

	protected boolean onItemTap(int i, Item item) {
		return this.listener.onItemTap(i, (TrackingMarkerItem) item);
	}

	protected boolean onPointSelected(WayPoint point) {
		return listener.onPointSelected(point);
	}

	/**
	 * populate() runs even when nothing was added; the result is the list's addAll answer.
	 */
	public boolean addAll(List<Item> items) {
		boolean added = this.items.addAll(items);
		this.populate();
		return added;
	}

	@Override
	public boolean onGesture(Gesture g, org.oscim.event.MotionEvent mapPosition) {
		if (g instanceof Gesture.Tap) {
			return dispatchHit(mapPosition, this.tapHandler);
		} else if (g instanceof Gesture.LongPress) {
			return dispatchHit(mapPosition, this.longPressHandler);
		}
		return false;
	}

	private final org.oscim.core.Point tmpPoint = new org.oscim.core.Point();

	/***
	 * Passes the index of the item hit by the event to the handler;
	 * nothing is dispatched while TrackRecorder reports a modification or the layer is disabled.
	 */
	protected boolean dispatchHit(org.oscim.event.MotionEvent mapPosition, TapHandler handler) {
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

		int scrollX = (int) mapPosition.getX() - mMap.getWidth() / 2;
		int scrollY = (int) mapPosition.getY() - mMap.getHeight() / 2;
		org.oscim.core.BoundingBox box = mMap.getBoundingBox(128);

		int index = -1;
		double minRadius = 50 * 50;

		int closest = -1;
		double closestY = Double.MAX_VALUE * -1;

		for (int i = 0; i < size; i++) {
			Item item = this.items.get(i);

			// No type filter applies here; only the view box limits which items are hit-tested.
			if (!box.contains(item.geoPoint)) {
				continue;
			}

			mMap.viewport().toScreenPoint(item.getPoint(), this.tmpPoint);
			float dx = (float) (tmpPoint.x - scrollX);
			float dy = (float) (tmpPoint.y - scrollY);

			MarkerSymbol itemSymbol = item.getMarker();

			// Items without their own marker fall back to the layer's default symbol, so isInside
			// always has a symbol to test.
			if (itemSymbol == null) {
				itemSymbol = this.defaultSymbol;
			}

			if (itemSymbol.isInside(dx, dy)) {
				if (tmpPoint.y > closestY) {
					closestY = tmpPoint.y;
					closest = i;
				}
			}

			// Fallback to the nearest item within 50 pixels, used only while no symbol contains
			// the touch; the radius shrinks with each match.
			if (closest < 0) {
				double d = (dx * dx + dy * dy);
				if (d > minRadius) {
					continue;
				}

				minRadius = d;
				index = i;
			}
		}

		if (closest >= 0) {
			index = closest;
		}

		// When the handler returns false, nothing is redrawn and the gesture is not consumed.
		if (index < 0 || !handler.onTapIndex(index)) {
			return false;
		}

		mMarkerRenderer.update();
		mMap.render();
		return true;

	}

	public interface TapHandler {
		public abstract boolean onTapIndex(int index);
	}

	/**
	 * A TrackingMarkerItem always consumes the tap by opening its bubble, so onItemTap is reached
	 * only for other item types. A null listener disables taps even though the bubble path does
	 * not use it.
	 */
	private final TapHandler tapHandler = new TapHandler() {
		@Override
		public boolean onTapIndex(int index) {
			if (listener == null) {
				return false;
			}
			Item item = items.get(index);
			if (item instanceof TrackingMarkerItem) {
				// direct bubble data
				((TrackingMarkerItem)item).showInBubble(provider, mapView);
				return true;
			}
			return onItemTap(index, item);
		}
	};

	/**
	 * Long presses go straight to the listener through onItemLongPress.
	 */
	private final TapHandler longPressHandler = new TapHandler() {
		@Override
		public boolean onTapIndex(int index) {
			if (listener == null) {
				return false;
			}
			Item item = items.get(index);
			return onItemLongPress(index, item);
		}
	};

	public boolean addItem(Item item) {
		boolean b = items.add(item);
		this.populate();
		return b;
	}

	@Override
	public org.oscim.layers.marker.MarkerInterface createItem(int i) {
		return this.getItem(i);
	}

	/**
	 * Caps size(); nothing here lowers it from Integer.MAX_VALUE.
	 */
	private int maxCount = Integer.MAX_VALUE;

	public void loadTrackingItems() {
		this.items.clear();
		long currentId = Work.getCurrentId();
		for (WayPoint point : new WayPointList(true)) {
			// When a current id is set, only its points are loaded
			if (currentId != 0 && currentId != point.getProjectId()) {
				continue;
			}
			TrackingMarkerItem item = new TrackingMarkerItem(point, tracker, mapView.getContext());
			// updateItem skips waypoints that are not visible and populates on each add, so
			// loading n visible points populates n times, plus once after the loop.
			this.updateItem(item);
		}
		super.populate();
	}

	/**
	 * With refresh false populate() is not called, so the caller must call it later.
	 */
	public void clearItems(boolean refresh) {
		this.items.clear();
		if (refresh) {
			populate();
		}
	}

	protected boolean onItemLongPress(int i, Item item) {
		return this.listener.onItemLongPress(i, (TrackingMarkerItem) item);
	}

	/**
	 * Matches the first item with the same waypoint id, so a different TrackingMarkerItem instance
	 * for the same waypoint still matches. Returns false when none does.
	 */
	public boolean removeTrackingItem(TrackingMarkerItem itemFind) {
		Item item = null;
		for(Item i: items) {
			TrackingMarkerItem tracker = (TrackingMarkerItem)i;
			if (tracker.getWayPoint().getId() == itemFind.getWayPoint().getId()) {
				item = i;
				break;
			}
		}

		if (item == null) {
			return false;
		}
		this.removeItem(item);
		return true;
	}

	/**
	 * Removes by equals and populates even when nothing was removed.
	 */
	public boolean removeItem(Item item) {
		boolean b = items.remove(item);
		this.populate();
		return b;
	}

	/**
	 * Empties the list and refreshes the layer in one step.
	 */
	public void clear() {
		clearItems(true);
	}

	@Override
	public int size() {
		return Math.min(this.items.size(), maxCount);
	}
}
