// Spherical mercator: the x and y of the tile holding a longitude or latitude at a zoom level.
package sollerix.lib.gps.projection;

public class TileProjection {

	public static double longitudeToTileX(int zoom, double longitude) {
		return Math.floor((longitude + 180.0) / 360.0 * (1 << zoom));
	}

	public static double latitudeToTileY(int zoom, double latitude) {
		double sin = Math.sin(Math.toRadians(latitude));
		double y = 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
		return Math.floor(y * (1 << zoom));
	}
}
