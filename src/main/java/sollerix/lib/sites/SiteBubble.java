/*
 * Shows a site's info text in a map marker bubble and opens the site's detail activity when the
 * bubble is tapped. A SiteMarker sets the site through setSite before the bubble is shown.
 * bindItem then fills or hides the info row, and a tap passes the site's row id to
 * ActivityLinkPoi.
 */
package sollerix.lib.sites;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityLinkPoi;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.maps.providers.DefaultMarkerBubble;
import sollerix.lib.maps.providers.MapMarkerItem;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.oscim.android.MapView;

public class SiteBubble extends DefaultMarkerBubble {

    private Site site;

    private ImageView image;
    private TextView label;
    private View separator;
    private View infoRow;

    public SiteBubble(final MapView mapView) {
        super(R.layout.bubble_adventure_poi, mapView);
        View view = super.getView();
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openLinkPoi(mapView);
            }
        });

        image = (ImageView) this.view.findViewById(R.id.linkImage);
        label = (TextView) view.findViewById(R.id.linkText);
        separator = view.findViewById(R.id.sep);
        infoRow = view.findViewById(R.id.linkInfo);
        return;
    }

    /**
     * Requires setSite to have been called. Sends the row id as "site_id", closes any open menus
     * when the bubble sits in an ActivityMap, then hides the bubble.
     */
    private void openLinkPoi(MapView mapView) {
        Intent intent = new Intent(mapView.getContext(), ActivityLinkPoi.class);

        intent.putExtra("site_id", site.getRowId());
        mapView.getContext().startActivity(intent);

        Context mapContext = mapView.getContext();
        if( mapContext instanceof ActivityMap) {
            ((ActivityMap) mapContext).closeMenus();
        }
        super.hide();
    }

    @Override
    public void bindItem(MapMarkerItem item) {
        // show the information box
        super.bindItem(item);
        // Hides the info row first, so text from a previously shown site does not stay visible
        // when this one has none.
        separator.setVisibility(View.GONE);
        infoRow.setVisibility(View.GONE);
        if (site == null) {
            return;
        }
        // Falls back to the description when info is null or empty. If both are empty, the row
        // stays hidden.
        String info = site.getInfo();
        if ((info == null) || (info.length() == 0)) {
            info = site.getDesc();
        }
        if ((info == null) || (info.length() <= 0)) {
            return;
        }
        label.setText(info);
        separator.setVisibility(View.VISIBLE);
        image.setVisibility(View.GONE);
        infoRow.setVisibility(View.VISIBLE);
        return;
    }

    public void setSite(Site site) {
        this.site = site;
    }
}
