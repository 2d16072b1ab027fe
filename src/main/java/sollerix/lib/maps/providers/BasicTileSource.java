/*
 * Hands a URL tile source, a tile decoder and an HTTP engine straight to UrlTileDataSource, and
 * adds no behaviour of its own.
 */
package sollerix.lib.maps.providers;

import org.oscim.tiling.source.HttpEngine;
import org.oscim.tiling.source.ITileDecoder;
import org.oscim.tiling.source.UrlTileDataSource;
import org.oscim.tiling.source.UrlTileSource;

public class BasicTileSource extends UrlTileDataSource {

    public BasicTileSource(UrlTileSource tileSource, ITileDecoder tileDecoder, HttpEngine tileCache) {
        super(tileSource, tileDecoder, tileCache);
    }
}
