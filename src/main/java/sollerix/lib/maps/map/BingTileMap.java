// Bing raster layer: fills the sub-domain, quadkey, tile generation and market of its URL template.
package sollerix.lib.maps.map;

import sollerix.lib.Shared;
import sollerix.lib.maps.map.source.TileMap;
import sollerix.lib.utils.LocaleDefaults;

import android.content.Context;

/**
 * Online raster source that builds each tile address from a template rather than from the base
 * URL.
 */
public class BingTileMap extends TileMap {

	/**
	 * Tile generation asked of the Bing servers ({V}).
	 */
	private static final String generation = "587";

	private String urlTemplate;
	private String[] subDomains;

	public BingTileMap(Context context, String name, String urlTemplate, int title, int description, int minZoom, int maxZoom, int mapId, String[] subDomains) {
		// The real tile address comes from urlTemplate in getTileUrl, not from this URL.
		super("http://ecn.t0.tiles.virtualearth.net", minZoom, maxZoom, mapId, 0);

		super.title = context.getString(title);
		super.description = context.getString(description);

		super.fileName = name;
		this.urlTemplate = urlTemplate;
		this.subDomains = subDomains;
	}

	/**
	 * Builds the quadkey with one digit per zoom level, from the highest bit to the lowest, where
	 * each digit is the x bit plus twice the y bit. For example z=3, x=3 (011), y=5 (101) gives 2,
	 * 1, 3, so "213"; zoom 0 gives an empty key.
	 */
	private static String quadKey(int z, int x, int y) {
		StringBuilder key = new StringBuilder();
		for (int i = z; i > 0; i--) {
			int mask = 1 << (i - 1);
			int digit = ((x & mask) != 0 ? 1 : 0) + ((y & mask) != 0 ? 2 : 0);
			key.append(digit);
		}
		return key.toString();
	}

	@Override
	public String getTileUrl(org.oscim.core.Tile tile) {
		// (x + y) modulo the number of sub-domains spreads neighbouring tiles over the servers,
		// and a given tile always gets the same one. For example x=5, y=2 with four sub-domains
		// picks index 3.
		String subDomain = subDomains[(tile.tileX + tile.tileY) % subDomains.length];
		// A locale such as en_US becomes the market "en-US".
		String market = LocaleDefaults.getDefaultLocale().toString().replace('_', '-');

		// Placeholders missing from the template are simply not replaced.
		return urlTemplate.replace("{S}", subDomain).replace("{T}", quadKey(tile.zoomLevel, tile.tileX, tile.tileY)).replace("{V}", generation).replace("{L}", market);
	}

	@Override
	public MapRegion[] getRegions() {
		return new MapRegion[]{MapRegion.Global};
	}

	@Override
	public Shared.MapType getMapType() {
		return Shared.MapType.Raster;
	}
}
