/*
 * Keeps two location markers that share one color and switches between them: a HeadingLayer fed by
 * a compass, and a PulseLayer that can carry a bitmap symbol. setLocation projects a TrackPoint to
 * Mercator map coordinates and turns GPS accuracy into a radius. It passes the result only to
 * whichever marker is active and remembers the point. setUseSymbol flips the active marker,
 * repoints mRenderer and replays the remembered point, so the newly shown marker is not left
 * without a position.
 */
package sollerix.lib.maps.layers.marker;

import sollerix.lib.maps.layers.Compass;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TrackPoint;

import org.oscim.core.MercatorProjection;
import org.oscim.layers.Layer;
import org.oscim.renderer.bucket.TextureItem;

/**
 * Shows the location either as a heading marker or as a pulse symbol. mRenderer always points at the
 * active one.
 */
public class LocationLayer extends Layer {

	public final HeadingLayer compassLayer;
	public final PulseLayer pulseLayer;

	private boolean useSymbolLayer;
	private TrackPoint lastPoint;

	public LocationLayer(final org.oscim.map.Map aMap, Compass compass) {
		super(aMap);

		// The marker radius follows the display density; a canvas scale of 3 gives a radius of 2.
		final float radius = org.oscim.backend.CanvasAdapter.getScale() / 1.5f;
		Preferences p = Preferences.getInstance();
		final int color = p.getGpsPointerColor();

		compassLayer = new HeadingLayer(aMap, this, compass, radius);
		compassLayer.setColor(color);
		mRenderer = compassLayer;

		pulseLayer = new PulseLayer(aMap);
		pulseLayer.setColor(color);
		pulseLayer.setFillColor(color);
		pulseLayer.setFilled(false);
	}

	private void updatePosition(double latitude, double longitude, final float bearing, final float accuracy) {
		// lat holds the longitude and lon holds the latitude, so below x comes from the longitude
		// and y comes from the latitude.
		final double lat = longitude;
		final double lon = latitude;

		final double d = MercatorProjection.longitudeToX(lat);
		final double y = MercatorProjection.latitudeToY(lon);

		double meters;
		// An accuracy below 5, such as 3, draws no radius. Otherwise the accuracy in meters is
		// divided by the ground resolution at this latitude and scale 1, giving a radius in map
		// units.
		if (accuracy < 5)
			meters = 0;
		else
			meters = accuracy / MercatorProjection.groundResolutionWithScale(lon, 1.0);

		// Only the active marker is moved and set animating; the other keeps its old position
		// until setUseSymbol replays lastPoint.
		if (useSymbolLayer) {
			pulseLayer.setPosition(d, y, bearing, meters);
			pulseLayer.setAnimating(true);
		} else {
			compassLayer.setPosition(d, y, meters);
			compassLayer.setAnimating(true);
		}
	}

	public void setColor(int color) {
		compassLayer.setColor(color);
		pulseLayer.setColor(color);
		pulseLayer.setFillColor(color);
	}

	public void setLocation(TrackPoint location) {
		if (location == null) {
			return;
		}

		updatePosition(location.getLatitude(), location.getLongitude(), location.getBearing(), location.getAccuracy());
		lastPoint = location;
	}

	public void setSymbol(org.oscim.backend.canvas.Bitmap symbol) {
		org.oscim.renderer.atlas.TextureRegion s = new org.oscim.renderer.atlas.TextureRegion(new TextureItem(symbol), new org.oscim.renderer.atlas.TextureAtlas.Rect(0, 0, symbol.getWidth(), symbol.getHeight()));
		pulseLayer.setSymbol(s);
	}

	@Override
	public void setEnabled(boolean on) {
		// An unchanged state returns early; disabling also stops the animation of both markers,
		// whichever one is active.
		if (on == isEnabled())
			return;

		super.setEnabled(on);

		if (!on) {
			compassLayer.setAnimating(false);
			pulseLayer.setAnimating(false);
		}
	}

	public void setIconIndex(int index) {
		// Asset names are 1-based, so index 0 gives "sollerix_location_1".
		String assetName = "sollerix_location_" + (index + 1);
		compassLayer.setIconName(assetName);
	}

	public void setUseSymbol(boolean use) {
		if (useSymbolLayer == use)
			return;

		// The layer is off while mRenderer is swapped. The last point is replayed into the new marker. A
		// null lastPoint is ignored by setLocation.
		final boolean wasEnabled = isEnabled();
		super.setEnabled(false);

		useSymbolLayer = use;
		mRenderer = useSymbolLayer ? pulseLayer : compassLayer;
		setLocation(lastPoint);
		super.setEnabled(wasEnabled);
	}

	public void setCompassEnabled(boolean on) {
		compassLayer.setCompassEnabled(on);
	}

	public void setPulseEnabled(boolean on) {
		pulseLayer.setEnabled(on);
	}
}
