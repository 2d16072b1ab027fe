/*
 * Wraps a work item as a map marker at its latitude and longitude, titled with its name and drawn
 * with its own drawable. When shown, it hands the item to an AdventurePoiBubble so a tap can open
 * that item.
 */
package sollerix.lib.signs.work;

import sollerix.lib.maps.providers.MapMarkerItem;
import sollerix.lib.maps.providers.MarkerBubble;

import org.oscim.android.MapView;

public class WorkItemOverlayItem extends MapMarkerItem {
	private WorkItem item;

	public WorkItemOverlayItem(WorkItem item) {
		super(item.getName(), "", new org.oscim.core.GeoPoint(item.getLatitude(), item.getLongitude()));
		this.item = item;
		super.setImage(item.createDrawable());
	}

	@Override
	public void showInBubble(MarkerBubble bubble, MapView mapView) {
		if (bubble instanceof AdventurePoiBubble) {
			((AdventurePoiBubble) bubble).setItem(item);
		}
		bubble.showForItem(this, super.getImage());
	}

	public WorkItem getWorkItem() {
		return item;
	}
}
