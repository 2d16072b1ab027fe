/*
 * Map marker item for a sign, titled with the sign's national name and placed at the sign's
 * coordinates.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.maps.providers.MapMarkerItem;
import sollerix.lib.signs.Sign;

public class SignItem extends MapMarkerItem {

    private Sign sign;

    public SignItem(Sign sign) {
        // Latitude and longitude are copied into a new GeoPoint, and the description stays empty.
        super(sign.getNameNat(),"", new org.oscim.core.GeoPoint(sign.getPoint().getLatitude(), sign.getPoint().getLongitude()));

        this.sign = sign;
    }

    @Override
    public org.oscim.core.GeoPoint getPoint() {
        return super.getPoint();
    }

    public Sign getSign() {
        return this.sign;
    }
}
