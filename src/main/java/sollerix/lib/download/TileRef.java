// One tile of a TileGrid to be downloaded: zoom level and tile x and y.
package sollerix.lib.download;

public class TileRef {

	private final int zoom;
	private final int x;
	private final int y;

	public TileRef(int zoom, int x, int y) {
		this.zoom = zoom;
		this.x = x;
		this.y = y;
	}

	public int getZoom() {
		return zoom;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}
}
