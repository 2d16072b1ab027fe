/*
 * A marker bubble for milestones whose whole view, when clicked, closes the map activity's menus
 * and hides the bubble, opening nothing else.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.maps.providers.DefaultMarkerBubble;
import sollerix.lib.maps.providers.MapMarkerItem;

import android.content.Context;
import android.view.View;

import org.oscim.android.MapView;

public class MilestoneBubble extends DefaultMarkerBubble {

    public MilestoneBubble(final MapView mapView) {
        super(R.layout.bubble_milestone, mapView);

        // close on click
        getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMap(mapView);
            }
        });
    }

    private void openMap(MapView mapView) {
        Context context = mapView.getContext();
        // Menus are closed only when the map view lives in an ActivityMap. With any other context
        // the click just hides the bubble.
        if(context instanceof ActivityMap) {
            ((ActivityMap)context).closeMenus();
        }
        super.hide();
    }

    @Override
    public void bindItem(MapMarkerItem item) {
        super.bindItem(item);
    }
}
