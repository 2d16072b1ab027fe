/*
 * Describes a URL tile source whose tiles are bitmaps. The constructor fills a SourceBuilder with
 * the URL, tile path and zoom range and passes it to UrlTileSource. getDataSource then joins this
 * source, a BitmapTileDecoder and the inherited HTTP engine into a UrlTileDataSource.
 */
package sollerix.lib.maps.providers;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.LoggerFactory;

/**
 * Custom OnlineSource
 */
public class OnlineTileSource extends org.oscim.tiling.source.UrlTileSource {

    /**
     * Logs under the category of org.oscim.tiling.source.LwHttp rather than this class.
     */
    static final org.slf4j.Logger log = LoggerFactory.getLogger(org.oscim.tiling.source.LwHttp.class);

	public OnlineTileSource(String tile_url, String tile_paratmers, int zoom_min, int zoom_max) {

		super(OnlineTileSource.builder()
                .url(tile_url)
                .tilePath(tile_paratmers)
                .zoomMin(zoom_min)
                .zoomMax(zoom_max));
	}

    public static SourceBuilder<?> builder() {
        return new SourceBuilder<>();
    }

    @Override
    public org.oscim.tiling.ITileDataSource getDataSource() {
        return new org.oscim.tiling.source.UrlTileDataSource(
                this, new BitmapTileDecoder(), getHttpEngine());
    }

	public static class SourceBuilder<T extends OnlineTileSource.SourceBuilder<T>> extends org.oscim.tiling.source.UrlTileSource.Builder<T> {

        public SourceBuilder() {
            // Defaults are no URL, the tile path "/{Z}/{X}/{Y}.png" and zoom levels 0 to 17.
            super(null, "/{Z}/{X}/{Y}.png", 0, 17);
        }

        @Override
        public OnlineTileSource build() {
            return new OnlineTileSource(url, tilePath, zoomMin, zoomMax);
        }

    }

    /**
     * This is an inner class, not a static one, so each decoder is tied to an OnlineTileSource
     * instance.
     */
    public class BitmapTileDecoder implements org.oscim.tiling.source.ITileDecoder {
        @Override
        public boolean decode(org.oscim.core.Tile tile, org.oscim.tiling.ITileDataSink sink, InputStream is) throws IOException {
            org.oscim.backend.canvas.Bitmap bitmap = org.oscim.backend.CanvasAdapter.decodeBitmap(is);

            // An image the canvas adapter cannot decode counts as a failed tile: decode returns
            // false and sets no image on the sink.
            if (!bitmap.isValid()) {
                log.debug("{} invalid bitmap", tile);
                return false;
            }

            sink.setTileImage(bitmap);
            return true;
        }
    }
}
