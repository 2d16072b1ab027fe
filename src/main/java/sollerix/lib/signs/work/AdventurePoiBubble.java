/*
 * Shows a map marker bubble for a work item and, when either its image or the bubble body is
 * tapped, opens ActivityLinkPoi with that item's id under "site_id". The item arrives through
 * setItem, which WorkItemOverlayItem calls before showing the bubble, so it must be set before any
 * tap. After launching, menus of a hosting ActivityMap are closed and the bubble hides.
 */
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityLinkPoi;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.maps.providers.DefaultMarkerBubble;
import sollerix.lib.maps.providers.MapMarkerItem;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import org.oscim.android.MapView;

public class AdventurePoiBubble extends DefaultMarkerBubble {

	private WorkItem item;
	private ImageView bubbleImage;

	public AdventurePoiBubble(final MapView mapView) {
		super(R.layout.bubble_adventure_poi, mapView);

		 bubbleImage = (ImageView) view.findViewById(R.id.bubble_image);

		bubbleImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLinkPoi(mapView);
            }
        });

		getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLinkPoi(mapView);
            }
        });

	}

	/**
	 * Reads the id of the item set by setItem; menus are closed only when the map view's context
	 * is an ActivityMap.
	 */
	private void openLinkPoi(MapView mapView) {
		Intent intent = new Intent(mapView.getContext(), ActivityLinkPoi.class);
		intent.putExtra("site_id", item.getId());
		mapView.getContext().startActivity(intent);
		if(mapView.getContext() instanceof ActivityMap){
			((ActivityMap) mapView.getContext()).closeMenus();
		}

		super.hide();
	}



	@Override
	public void bindItem(MapMarkerItem item) {
		super.bindItem(item);
	}

	public void setItem(WorkItem item) {
		this.item = item;
	}
}
