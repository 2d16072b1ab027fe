/*
 * Wraps a SignPoint as a map marker titled with the sign's user name, placed at its coordinates
 * and drawn with its icon, and hands that sign to a SignBubble when shown.
 */
package sollerix.lib.signs.work;

import sollerix.lib.maps.providers.MapMarkerItem;
import sollerix.lib.maps.providers.MarkerBubble;

import org.oscim.android.MapView;

public class SignMarker extends MapMarkerItem {

	private SignPoint sign;

	public SignMarker(SignPoint sign) {
		super(sign.getUserName(), "", new org.oscim.core.GeoPoint(sign.getPoint().getLatitude(), sign.getPoint().getLongitude()));
		this.sign = sign;
		super.setImage(sign.getDrawable());
	}

	@Override
	public void showInBubble(MarkerBubble m_bubble, MapView mapView) {
		// Only a SignBubble receives the sign; any other bubble is shown without it.
		if (m_bubble instanceof SignBubble)
			((SignBubble) m_bubble).setSign(sign);
		m_bubble.showForItem(this, super.getImage());
	}

	public SignPoint getSign() {
		return sign;
	}

}
