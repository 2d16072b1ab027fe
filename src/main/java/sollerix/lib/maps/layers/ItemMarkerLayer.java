package sollerix.lib.maps.layers;

import sollerix.lib.maps.providers.MarkerBubble;
import sollerix.lib.maps.track.TrackRecorder;
import sollerix.lib.userlocation.UserInfo;
import sollerix.lib.userlocation.UserInfoList;
import sollerix.lib.userlocation.UserPositionBubble;
import sollerix.lib.userlocation.UserPositionItem;

import java.util.ArrayList;
import java.util.List;

import org.oscim.android.MapView;
import org.oscim.event.Gesture;
import org.oscim.layers.marker.MarkerSymbol;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Marker layer with one UserPositionItem per user; taps and long presses go to the ItemListener.
 */
public class ItemMarkerLayer<Item extends org.oscim.layers.marker.MarkerItem> extends org.oscim.layers.marker.MarkerLayer implements org.oscim.event.GestureListener {

	static final Logger LOG = LoggerFactory.getLogger(ItemMarkerLayer.class);

	private List<Item> items;
	private MapView mapView;
	private ItemListener<UserPositionItem> listener;
	/**
	 * Caps the count reported by d_(). It is never changed here, so every item counts.
	 */
	private int maxCount = Integer.MAX_VALUE;
	private MarkerBubble provider;

	public ItemMarkerLayer(MapView mapView, ItemListener<UserPositionItem> listener) {
		super(mapView.map(), (MarkerSymbol) null);
		this.mapView = mapView;
		items = new ArrayList<Item>();
		this.listener = listener;
		provider = new UserPositionBubble(mapView);
	}

	public interface ItemListener<T> {

		boolean onItemTap(int index, UserPositionItem item);

		boolean onItemLongPress(int index, UserPositionItem item);
	}

	protected Item itemAt(int pos) {
		return items.get(pos);
	}

	public void addItem(UserInfo user) {
		addItemRefresh(user, true);
	}

	/**
	 * Builds a centred marker from the user's icon and display name. Pass refresh false when
	 * adding many users, then call populate() once.
	 */
	synchronized public void addItemRefresh(UserInfo user, boolean refresh) {
		final UserPositionItem it = new UserPositionItem(user);
		MarkerSymbol mi = new MarkerSymbol(SvgBitmap.symbolFor(user.getIconPath(), SvgBitmap.ViewType.Map),
				MarkerSymbol.HotspotPlace.CENTER);
		it.setMarker(mi);
		it.setTitle(user.getDisplayName());

		((List) items).add(it);
		if (refresh) {
			super.populate();
		}
	}

	/**
	 * A null list leaves the current items untouched. Otherwise all items are replaced and populate()
	 * runs once, not once per user.
	 */
	synchronized public void setItems(UserInfoList users) {
		if (users == null) {
			return;
		}
		items.clear();
		for(UserInfo user: users) {
			addItemRefresh(user, false);
		}
		super.populate();
	}

	/**
	 * Only a UserPositionItem reaches the listener; any other item leaves the tap unhandled.
	 */
	protected boolean getItem(int index, Item item) {
		if (item instanceof UserPositionItem) {
			return listener.onItemTap(index, (UserPositionItem)item);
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
	 * nothing is dispatched while TrackRecorder reports a modification.
	 */
	protected boolean dispatchHit(org.oscim.event.MotionEvent mapPosition, org.oscim.layers.marker.ItemizedLayer.ActiveItem handler) {
		if (TrackRecorder.isModified()) {
			return false;
		}

		final int size = items.size();
		if (size == 0) {
			return false;
		}

		// The event position is shifted by half of mMap.getWidth() and mMap.getHeight() so it can be compared with
		// the projected item points.
		int scrollX = (int) mapPosition.getX() - mMap.getWidth() / 2;
		int scrollY = (int) mapPosition.getY() - mMap.getHeight() / 2;
		org.oscim.core.BoundingBox box = mMap.getBoundingBox(128);
		org.oscim.map.Viewport mapPos = mMap.viewport();

		int index = -1;
		// The fallback pick radius of 50 is kept squared (2500) so no square root is needed.
		double minRadius = 50 * 50;

		int closest = -1;
		// Starts below any real value, so the first item whose symbol contains the point becomes
		// closest.
		double closestY = Double.MAX_VALUE * -1;

		for (int i = 0; i < size; i++) {
			Item item = items.get(i);

			if (!(item instanceof UserPositionItem)) {
				continue;
			}

			if (!box.contains(item.geoPoint)) {
				continue;
			}

			mapPos.toScreenPoint(item.getPoint(), tmpPoint);
			float dx = (float) (tmpPoint.x - scrollX);
			float dy = (float) (tmpPoint.y - scrollY);

			if (item.getMarker().isInside(dx, dy)) {
				// Among overlapping symbols the largest tmpPoint.y wins: items at 300 and 320 give
				// the one at 320.
				if (tmpPoint.y > closestY) {
					closestY = tmpPoint.y;
					closest = i;
				}
			}

			// The distance fallback only runs until some symbol contains the point.
			if (closest < 0) {
				double d = (dx * dx + dy * dy);
				if (d > minRadius) {
					continue;
				}

				minRadius = d;
				index = i;
			}
		}

		// A symbol hit beats the nearest item found by distance.
		if (closest >= 0) {
			index = closest;
		}

		// An index of -1 means nothing was in reach. A handler returning false also leaves the
		// event unconsumed.
		if (index < 0 || !handler.run(index)) {
			return false;
		}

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
			if (item instanceof UserPositionItem) {
				// Let the listener handle the tap first, otherwise show the item's text in the bubble
				boolean isHandled = getItem(index, item);
				if (isHandled) {
					return true;
				}
				// Only items with a title or description get a bubble
				if ((item.description != null && item.description.length() != 0) || (item.title != null && item.title.length() != 0)) {
					((UserPositionItem)item).showInBubble(provider, mapView);
				}
				// A UserPositionItem tap is consumed even when no bubble is shown.
				return true;
			}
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

	/**
	 * Removes by equals. populate() runs even if nothing was removed.
	 */
	public boolean removeItem(Item item) {
		boolean b = items.remove(item);
		populate();
		return b;
	}

	@Override
	public org.oscim.layers.marker.MarkerInterface createItem(int index) {
		return itemAt(index);
	}

	/**
	 * Matches by user name, and with several matches the last one is removed. Every item must be a
	 * UserPositionItem or the cast throws. Without a match the user is still added.
	 */
	synchronized public void replaceItem(UserInfo user) {
		Item preExisting = null;
		for(Item i: items) {
			UserPositionItem ui = (UserPositionItem)i;
			if (ui.getUser().getUserName().equals(user.getUserName())) {
				preExisting = i;
			}
		}
		if (preExisting != null) {
			removeItem(preExisting);
		}
		addItem(user);
	}

	/**
	 * The cast throws for any item that is not a UserPositionItem.
	 */
	protected boolean onItemLongPress(int index, Item item) {
		return listener.onItemLongPress(index, (UserPositionItem)item);
	}

	@Override
	public int size() {
		return Math.min(items.size(), maxCount);
	}


}
