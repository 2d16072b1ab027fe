/*
 * Builds tile URLs for a raster map by filling placeholders in a URL template. With boundsMode 1
 * it replaces {B} with the tile's spherical Mercator bounding box and {P} with an encoded tile
 * path. In any other mode it replaces {X}, {Y}, {Z} and {T} with the tile column, row, zoom and
 * tile size.
 */
package sollerix.lib.maps.map;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.maps.map.source.TileMap;

import android.content.Context;

import java.util.Formatter;
import java.util.Locale;

public class RasterTileMap extends TileMap {

	private String urlTemplate;
	private int boundsMode;

	public RasterTileMap(Context context, String name, String urlTemplate, int title, int description, int minZoom, int maxZoom, int mapId, int overzoom) {
		super("http://203.0.113.20", minZoom, maxZoom, mapId, overzoom);
		super.setTransparent(true);

		super.title = context.getString(title);
		super.description = context.getString(description);

		super.fileName = name;
		this.urlTemplate = urlTemplate;

		String headers = "legend_roads!!legend_points!!legend_water";
		super.withApiKey(headers, R.string.app_legend_headers);
	}

	/**
	 * Each of the four bytes of key, lowest first, is XORed with a fixed mask and printed as two
	 * hex digits, so the result is always eight characters.
	 */
	private static String formatKey(int key, int slice) {
		return String.format("%02X%02X%02X%02X", key & 0xFF ^ 0xAA, (key >> 8) & 0xFF ^ 0xBB, (key >> 16) & 0xFF ^ 0xCC, (key >> 24) & 0xFF ^ 0xAA);
	}

	private static String formatBounds(int z, int x, int y) {
		// spherical mercator extent of the tile
		double size = 4.007501668E07 / Math.pow(2.0, z);
		double minX = x * size + -2.003750834E07;
		double maxY = 2.003750834E07 - y * size;
		Formatter fmt = new Formatter();
		// Locale.ENGLISH keeps a dot as the decimal separator. The output order is
		// minX,minY,maxX,maxY, so z 1, x 0, y 0 gives -20037508.34, 0, 0 and 20037508.34, each
		// printed with six decimals.
		fmt.format(Locale.ENGLISH, "%8f,%8f,%8f,%8f", minX, maxY - size, minX + size, maxY);
		String result = fmt.toString();
		fmt.close();
		return result;
	}

	public static String tilePath(int tileSize, int z, int x, int y) {
		// Zoom, then column, then tile size and row run together, each as an eight-character key,
		// joined by slashes and ending in .cti.
		return formatKey(z, 2) + "/" + formatKey(x, 3) + "/" + formatKey(tileSize, 4) + formatKey(y, 4) + ".cti";
	}

	@Override
	public String getTileUrl(org.oscim.core.Tile tile) {
		if (boundsMode == 1) {
			return urlTemplate.replace("{B}", formatBounds(tile.zoomLevel, tile.tileX, tile.tileY)).replace("{P}", tilePath(getTileSize(), tile.zoomLevel, tile.tileX, tile.tileY));
		}

		return urlTemplate.replace("{X}", Integer.toString(tile.tileX)).replace("{Y}", Integer.toString(tile.tileY)).replace("{Z}", Integer.toString(tile.zoomLevel)).replace("{T}", Integer.toString(super.getTileSize()));
	}

	@Override
	public MapRegion[] getRegions() {
		return new MapRegion[]{MapRegion.Greece};
	}

	@Override
	public Shared.MapType getMapType() {
		return Shared.MapType.Raster;
	}

	@Override
	public boolean isEnabled() {
		return false;
	}
}
