/*
 * Builds tile URLs for a transparent online raster layer by filling a URL template per tile, and
 * reports the layer as usable in every region.
 */
package sollerix.lib.maps.map;

import sollerix.lib.Shared;
import sollerix.lib.maps.map.source.MapTileSource;

import android.content.Context;

import org.oscim.core.Tile;

public class WikiMapTileSource extends MapTileSource {
    private String urlTemplate;

    public WikiMapTileSource(Context context, String fileName, String urlTemplate,
                             int titleResId, int descResId, int minZoom, int maxZoom, int tileSize) {
        // Marked transparent; the fixed base URL and empty path go to the superclass, while real
        // request URLs come from the template in getTileUrl().
        super("http://tile.openstreetmap.org", "", minZoom, maxZoom, tileSize, 0);
        setTransparent(true);

        this.title = context.getString(titleResId);
        this.description = context.getString(descResId);
        this.fileName = fileName;
        this.urlTemplate = urlTemplate;
    }

    @Override
    public String getTileUrl(Tile tile) {
        // {S} spreads tiles over 16 server numbers: tile x=5, y=6 gives 5%4 + (6%4)*4 = 1 + 8 = 9.
        String tileUrl = urlTemplate
                .replace("{Z}", Integer.toString(tile.zoomLevel))
                .replace("{X}", Integer.toString(tile.tileX))
                .replace("{Y}", Integer.toString(tile.tileY))
                .replace("{S}", String.valueOf((tile.tileX % 4) + (tile.tileY % 4) * 4));
        return tileUrl;
    }

    @Override
    public MapRegion[] getRegions() {
        return new MapRegion[] {MapRegion.Global};
    }

    @Override
    public Shared.MapType getMapType() {
        return Shared.MapType.Raster;
    }
}
