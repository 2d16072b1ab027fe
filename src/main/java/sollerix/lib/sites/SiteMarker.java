/*
 * Wraps a site as a map marker labelled with its name, placed at its coordinates (0,0 when it has
 * no point) and shown with its article image.
 */
package sollerix.lib.sites;

import sollerix.lib.maps.data.adventures.AdventureBubble;
import sollerix.lib.maps.providers.MapMarkerItem;
import sollerix.lib.maps.providers.MarkerBubble;

import org.oscim.android.MapView;

public class SiteMarker extends MapMarkerItem {

    private Site site;

    public SiteMarker(Site site) {
        super(site.getName(), "", new org.oscim.core.GeoPoint(site.getLat(), site.getLng()));
        this.site = site;
        super.setImage(site.getArticleImage());
    }

    @Override
    public org.oscim.core.GeoPoint getPoint() {
        return super.getPoint();
    }

    @Override
    public void showInBubble(MarkerBubble bubble, MapView mapView) {
        // Hands the site to either bubble type before showing it; other bubble types are shown
        // without it.
        if( bubble instanceof SiteBubble ) {
            ((SiteBubble) bubble).setSite(site);
        } else if( bubble instanceof AdventureBubble ) {
            ((AdventureBubble) bubble).setSite(site);
        }
        bubble.showForItem(this, super.getImage());
    }
}
