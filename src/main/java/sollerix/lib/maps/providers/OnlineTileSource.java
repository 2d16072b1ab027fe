package sollerix.lib.maps.providers;

import java.io.InputStream;

import org.slf4j.LoggerFactory;

/**
 * Custom OnlineSource
 */
public class OnlineTileSource extends org.oscim.tiling.source.f {

    /**
     * Logs under the category of org.oscim.tiling.source.c rather than this class.
     */
    static final org.slf4j.b log = LoggerFactory.a(org.oscim.tiling.source.c.class);

	public OnlineTileSource(String tile_url, String tile_paratmers, int zoom_min, int zoom_max) {

		super(OnlineTileSource.builder()
                .b(tile_url)
                .a(tile_paratmers)
                .a(zoom_min)
                .b(zoom_max));
	}

    public static SourceBuilder<?> builder() {
        return new SourceBuilder<>();
    }

    @Override
    public org.oscim.tiling.c h() {
        return new org.oscim.tiling.source.e(
                this, new BitmapTileDecoder(), F());
    }

	public static class SourceBuilder<T extends OnlineTileSource.SourceBuilder<T>> extends org.oscim.tiling.source.f.a<T> {

        /**
         * Defaults to the path pattern /{Z}/{X}/{Y}.png and zoom 0 to 17. The public constructor
         * then applies its own arguments through the builder.
         */
        public SourceBuilder() {
            super(null, "/{Z}/{X}/{Y}.png", 0, 17);
        }

    }

    public class BitmapTileDecoder implements org.oscim.tiling.source.b {
        @Override
        public boolean a(org.oscim.core.j tile, org.oscim.tiling.b sink, InputStream is) {
            org.oscim.backend.canvas.a bitmap = org.oscim.backend.b.b(is);

            // An undecodable image is logged and rejected instead of being handed to the sink.
            if (!bitmap.a()) {
                log.a("{} invalid bitmap", tile);
                return false;
            }

            sink.a(bitmap);
            return true;
        }
    }
}
