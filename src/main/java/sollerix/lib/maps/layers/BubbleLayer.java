/*
 * Shows a map bubble for a waypoint marker and reports that waypoint when the bubble is tapped.
 * setPoint stores the waypoint. A later click on either the bubble image or the whole bubble view
 * hands it to the PointListener. The map activity's menus are then closed and the bubble hides
 * itself.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.maps.providers.DefaultMarkerBubble;
import sollerix.lib.maps.providers.MapMarkerItem;
import sollerix.lib.tracking.WayPoint;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import org.oscim.android.MapView;

public class BubbleLayer extends DefaultMarkerBubble {

	private PointListener listener;
	private WayPoint selectedPoint;
	private ImageView imageView;

	public BubbleLayer(final MapView mapView, PointListener listener) {
		super(R.layout.bubble_point, mapView);
		this.listener = listener;
		imageView = (ImageView) view.findViewById(R.id.bubble_image);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBubbleClicked(mapView);
			}
		});
		getView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBubbleClicked(mapView);
			}
		});
	}

	public void setPoint(WayPoint point) {
		selectedPoint = point;
	}

	/**
	 * The listener is called only when setPoint has stored a waypoint and a listener was given.
	 * Closing the menus and hiding the bubble happen on every click.
	 */
	private void onBubbleClicked(MapView mapView) {
		if (selectedPoint != null && listener != null) {
			listener.onPointSelected(selectedPoint);
		}
		Context context = mapView.getContext();
		if (context instanceof ActivityMap) {
			((ActivityMap) context).closeMenus();
		}
		super.hide();
	}

	@Override
	public void bindItem(MapMarkerItem item) {
		super.bindItem(item);
	}

	public static interface PointListener {
		void onPointSelected(WayPoint item);
	}
}
