/*
 * Shows sign points as map markers and turns taps and long presses into listener callbacks.
 * reloadItems clears the list and starts a PointLoader, which reads all points on a background
 * thread, keeps those of the current project or marked visible, and posts a message so that
 * populate runs 250 ms later. refreshPoint and removePoint replace or drop single markers by sign
 * id. dispatchTap picks the marker under a gesture, falling back to the nearest one within 50
 * pixels. addPoint, refreshPoint, removePoint and dispatchTap synchronize on the layer because the
 * loader thread adds to the same items list.
 */
package sollerix.lib.signs.work;

import sollerix.lib.maps.layers.ItemMarkerLayer2.IndexAction;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.maps.providers.MarkerBubble;
import sollerix.lib.maps.track.TrackRecorder;
import sollerix.lib.signs.Work;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.oscim.android.MapView;
import org.oscim.event.Gesture;
import org.oscim.layers.marker.MarkerSymbol;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignMarkerLayer<Item extends org.oscim.layers.marker.MarkerItem> extends org.oscim.layers.marker.MarkerLayer implements org.oscim.event.GestureListener
{
	static final Logger log = LoggerFactory.getLogger(SignMarkerLayer.class);
	
	public interface MarkerListener<T>
	{
		boolean onTap(int index, SignMarker item);
		boolean onLongPress(int index, SignMarker item);
	}
	
	/**
	 * Scratch point that dispatchTap overwrites for every marker it projects, one reason that
	 * method is synchronized.
	 */
	private final org.oscim.core.Point tmpPoint = new org.oscim.core.Point();
	private MapView mapView;
	private List<Item> items;
	private MarkerListener<SignMarker> listener;
	private MarkerBubble provider;
	private int maxItems = Integer.MAX_VALUE;

	public SignMarkerLayer(MapView mapView, MarkerListener<SignMarker> listener) {
		// No default symbol is given, because each marker gets its own MarkerSymbol in addPoint.
		super(mapView.map(), (MarkerSymbol) null);
		this.mapView = mapView;
		this.items = new ArrayList<>();
		this.listener = listener;
		provider = new SignBubble(mapView);
		// The load runs asynchronously, so items may still be empty when the constructor returns.
		reloadItems();
	}
	
	private synchronized void addPoint(SignPoint point) {
		if (point == null) return;
		SignMarker marker = new SignMarker(point);
		MarkerSymbol symbol = new MarkerSymbol(point.getIcon(SvgBitmap.ViewType.RoundMap), MarkerSymbol.HotspotPlace.CENTER);
		marker.setMarker(symbol);
		marker.setTitle(point.getUserName());
		items.add((Item) marker);
	}
	
	/**
	 * Refresh die Marker-Liste mit Verzögerung
	 */
	private void scheduleRefresh() {
		// This Handler binds to the looper of the calling thread, which here is the thread
		// handling the loader's message, so populate runs there after 250 ms.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				populate();
			}
		}, 250);
	}
	
	protected Item getItem(int position) {
		return items.get(position);
	}
	
	public synchronized void refreshPoint(long id) {
		Item oldItem = null;
		// The scan does not stop at the first match, so with duplicate ids only the last matching
		// marker is replaced.
		for (Item item : items) {
			if (((SignMarker) item).getSign().getId() == id) oldItem = item;
		}
		if (oldItem != null) {
			removeItem(oldItem);
		}
		// The point is re-read by id and added even when no marker existed, so this call also
		// inserts new points.
		addPoint(new SignPoint(id));
		super.populate();
	}
	
	protected boolean onItemTap(int index, Item item) {
		if (item instanceof SignMarker) {
			return listener.onTap(index, (SignMarker) item);
		}
		return false;
	}
	
	private final IndexAction tapHandler = new IndexAction() {
		
		@Override
		public boolean onIndex(int index) {
			// Without a listener, taps are ignored and the gesture is not consumed.
			if (listener == null) return false;
			Item item = items.get(index);
			if (item instanceof SignMarker) {
				// If the listener consumes the tap, no bubble opens; otherwise the tap is still
				// reported as handled, bubble or not.
				if (onItemTap(index, item)) return true;
				//Die Bubble nur zeigen, wenn der Marker Text hat
				if ((item.description != null && item.description.length() != 0) || (item.title != null && item.title.length() != 0))
					((SignMarker) item).showInBubble(provider, mapView);
				return true;
			} else {
				return onItemTap(index, item);
			}
		}
	};


	protected boolean onItemLongPress(int index, Item item) {
		return listener.onLongPress(index, (SignMarker) item);
	}
	
	private final IndexAction longPressHandler = new IndexAction() {
		
		@Override
		public boolean onIndex(int index) {
			if (listener == null) return false;
			Item item = items.get(index);
			return onItemLongPress(index, item);
		}
	};
	
	protected synchronized boolean dispatchTap(org.oscim.event.MotionEvent evt, IndexAction action) {
		//Solange der TrackRecorder Änderungen meldet, sind die Icons nicht anklickbar.
		if (TrackRecorder.isModified()) return false;
		
		int sz = items.size();
		if (sz == 0)
			return false;

		// Touch coordinates are made relative to the map center, the frame in which the projected
		// marker positions below are compared.
		int x = (int) evt.getX() - mMap.getWidth() / 2;
		int y = (int) evt.getY() - mMap.getHeight() / 2;
		org.oscim.core.BoundingBox bbox = mMap.getBoundingBox(128);
		org.oscim.map.Viewport mapPosition = mMap.viewport();

		int index = -1;

		// Among direct hits, the one lowest on screen (largest y) wins. Until a hit is found, the
		// nearest marker within 50 pixels is kept as a fallback; offsets dx 30 and dy 40 give
		// 2500, which is not greater than the limit and so is accepted.
		double bestY = -Double.MAX_VALUE;
		int bestNonHit = -1;
		double bestNonHitDist = 50 * 50;
		for (int i = 0; i < sz; i++) {
			Item item = items.get(i);
			if (item instanceof SignMarker == false) continue;
			if (!bbox.contains(item.geoPoint))
				continue;

			mapPosition.toScreenPoint(item.getPoint(), tmpPoint);

			float dx = (float) (tmpPoint.x - x);
			float dy = (float) (tmpPoint.y - y);

			if (item.getMarker().isInside(dx, dy)) {
				if (tmpPoint.y > bestY) {
					index = i;
					bestY = tmpPoint.y;
				}
			}
			// Once any hit exists the fallback stops updating, and the fallback is only used when
			// no hit is found.
			if (index < 0) {
				double d = dx * dx + dy * dy;
				if (d > bestNonHitDist)
					continue;

				bestNonHit = i;
				bestNonHitDist = d;
			}
		}

		if (index < 0)
			index = bestNonHit;

		// The renderer and map are redrawn only when the chosen action consumes the event.
		if (index >= 0 && action.onIndex(index)) {
			mMarkerRenderer.update();
			mMap.render();
			return true;
		}

		return false;
	}
	
	public boolean removeItem(Item item) {
		boolean rc = items.remove(item);
		populate();
		return rc;
	}

	@Override
	public org.oscim.layers.marker.MarkerInterface createItem(int index) {
		// The base MarkerLayer asks for items by position, and size() bounds the indices it
		// requests.
		return getItem(index);
	}
	
	public void reloadItems() {
		// The list is cleared on the caller's thread before the loader starts filling it again.
		items.clear();
		new PointLoader(this).start();
	}
	
	public synchronized void removePoint(long id) {
		Item oldItem = null;
		for (Item item : items) {
			if (((SignMarker) item).getSign().getId() == id) oldItem = item;
		}
		if (oldItem == null) return;
		removeItem(oldItem);
		super.populate();
	}

	@Override
	public boolean onGesture(Gesture e, org.oscim.event.MotionEvent mapPosition) {
		IndexAction action = null;
		if (e instanceof Gesture.Tap) {
			action = tapHandler;
		} else if (e instanceof Gesture.LongPress) {
			action = longPressHandler;
		} else {
			return false;
		}
		return dispatchTap(mapPosition, action);
	}
	
	@Override
	public int size() {
		return Math.min(items.size(), maxItems);
	}
	
	/**
	 * Load the points in a background thread
	 */
	private static class PointLoader implements Runnable {
		private ExecutorService executor;
		private SignMarkerLayer owner;
		/**
		 * A single static Handler, created with the class, receives every loader's completion
		 * message and turns it into scheduleRefresh on its own thread.
		 */
		private static Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				((SignMarkerLayer) msg.obj).scheduleRefresh();
			}
		};
		
		PointLoader(SignMarkerLayer owner) {
			this.owner = owner;
		}
		
		private void start() {
			// Each start creates a one-thread executor that run shuts down at its end, so every
			// reload uses a fresh thread.
			executor = Executors.newFixedThreadPool(1);
			executor.execute(this);
		}
		
		@Override
		public void run() {
			try {
				long pid = Work.getCurrentId();
				// Project id 0 loads every point; filtering happens below, so visible points of
				// other projects are shown as well.
				PointGroup points = PointGroup.loadForProject(0);
				for (SignPoint point : points) {
					//Punkte des aktuellen Projekts und sichtbare Punkte übernehmen
					if ((pid == point.getProjectId()) || (point.isVisible())) {
						owner.addPoint(point);
					}
				}
				// The message carries the layer whose refresh is scheduled.
				Message message = handler.obtainMessage(-1, owner);
				handler.sendMessage(message);				
			} catch (Exception ex) {
				log.error("Loading points failed", ex);
				// On failure the refresh is still sent, so populate runs with whatever points were
				// added before the error.
				handler.sendMessage(handler.obtainMessage(-1, owner));
			}
			// This also runs after an exception, which still sends the refresh message.
			executor.shutdown();
			executor = null;
		}
		
	}
}
