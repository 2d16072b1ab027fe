// Distances for the route simplifier: squared metres on the earth sphere, or the plain planar distance.
package sollerix.lib.gps.simplify;

class GeoDistance {
	private static final double EARTH_RADIUS = 6371000;

	/**
	 * On the sphere the step is taken as flat, with longitude shrunk by the cosine of the mean
	 * latitude, and the square is returned so callers can compare against a squared tolerance.
	 */
	static double distance(boolean isGpsSphere, double lat1, double lon1, double lat2, double lon2) {
		if (!isGpsSphere)
			return Math.hypot(lon2 - lon1, lat2 - lat1);
		double dy = Math.toRadians(lat2 - lat1) * EARTH_RADIUS;
		double dx = Math.toRadians(lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2)) * EARTH_RADIUS;
		return dx * dx + dy * dy;
	}
}
