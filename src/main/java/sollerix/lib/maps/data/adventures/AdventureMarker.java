/*
 * Wraps an Adventure as a map marker item.
 */
package sollerix.lib.maps.data.adventures;

public class AdventureMarker extends org.oscim.layers.marker.MarkerItem {
    private Adventure adventure;

    public AdventureMarker(Adventure adventure) {
        super(adventure.getName(), adventure.getDescription(), adventure.getMarkerPoint());
        this.adventure = adventure;
    }

    /**
     * Asks the adventure for its marker point on every call instead of returning the point given
     * to the superclass constructor.
     */
    @Override
    public org.oscim.core.GeoPoint getPoint() {
        return adventure.getMarkerPoint();
    }

    public Adventure getAdventure() {
        return adventure;
    }
}
