/*
 * Shows a map bubble for a sign marker and opens ActivityLinkPoi for the current sign when its
 * image or the bubble itself is tapped. The sign comes in through setSign, which
 * SignMarker.showInBubble calls before showing the bubble, so setSign must have run before any
 * tap.
 */
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityLinkPoi;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.maps.providers.DefaultMarkerBubble;
import sollerix.lib.maps.providers.MapMarkerItem;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import org.oscim.android.MapView;

public class SignBubble extends DefaultMarkerBubble {

	private ImageView image;
	private SignPoint sign;

	public SignBubble(final MapView mapView) {
		super(R.layout.bubble_adventure_poi, mapView);
		// The image and the whole bubble view send taps to the same handler.
		image = (ImageView) super.view.findViewById(R.id.bubble_image);
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openLinkedPoi(mapView);
			}
		});
		super.getView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openLinkedPoi(mapView);
			}
		});
	}

	/**
	 * Passes the sign id as the "site_id" extra and starts the activity. It then closes the map's
	 * menus when the host is an ActivityMap and hides the bubble.
	 */
	private void openLinkedPoi(MapView mapView) {
		Intent i = new Intent(mapView.getContext(), ActivityLinkPoi.class);
		i.putExtra("site_id", sign.getId());
		mapView.getContext().startActivity(i);
		Context context = mapView.getContext();
		if (context instanceof ActivityMap)
			((ActivityMap) context).closeMenus();
		super.hide();
	}

	@Override
	public void bindItem(MapMarkerItem item) {
		super.bindItem(item);
	}

	public void setSign(SignPoint sign) {
		this.sign = sign;
	}

}
