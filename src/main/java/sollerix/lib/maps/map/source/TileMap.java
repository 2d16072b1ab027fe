// Online raster map whose map id is kept as its tile size: it keys the tile URL, the cache and the map archive.
package sollerix.lib.maps.map.source;

public abstract class TileMap extends MapTileSource {

	protected TileMap(String url, int minZoom, int maxZoom, int mapId, int tileBuffer) {
		super(url, minZoom, maxZoom, mapId, tileBuffer);
	}
}
