// Draws the location as a marker, or as an arrow turned to the compass heading while the compass is on.
package sollerix.lib.maps.layers.marker;

import sollerix.lib.maps.layers.Compass;
import sollerix.lib.maps.layers.SvgBitmap;

import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.layers.Layer;
import org.oscim.map.Map;
import org.oscim.renderer.LocationCallback;
import org.oscim.renderer.LocationTextureRenderer;

public class HeadingLayer extends LocationTextureRenderer implements LocationCallback {

	private final Compass compass;
	private boolean compassEnabled;

	public HeadingLayer(Map map, Layer layer, Compass compass, float scale) {
		super(map, layer, scale);
		this.compass = compass;
		setCallback(this);
	}

	/**
	 * Loads the asset symbol used both as marker and as arrow.
	 */
	public void setIconName(String assetName) {
		AndroidBitmap bitmap = SvgBitmap.symbolFor(assetName, SvgBitmap.ViewType.Map);
		if (bitmap == null)
			return;
		setBitmapMarker(bitmap);
		setBitmapArrow(bitmap);
	}

	public void setPosition(double x, double y, double meters) {
		setLocation(x, y, meters);
	}

	public void setAnimating(boolean animating) {
		animate(animating);
	}

	public void setCompassEnabled(boolean on) {
		compassEnabled = on;
	}

	@Override
	public boolean hasRotation() {
		return compassEnabled && compass != null;
	}

	/**
	 * The compass turns its view against the heading, so the heading is the negated view rotation.
	 */
	@Override
	public float getRotation() {
		return -compass.getView().getRotation();
	}
}
