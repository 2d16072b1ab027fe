package sollerix.lib.maps.providers;

import sollerix.lib.maps.map.source.MapTileSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.oscim.core.j;
import org.oscim.tiling.a;

/**
 * Adapts TileFileCache to the cache interface, using the map config's tile size and the tile's f,
 * d and e.
 */
public class CachedTileSource implements a {

    private final TileFileCache fileCache;
    private final MapTileSource mapConfig;

    public CachedTileSource(TileFileCache fileCache, MapTileSource mapConfig)
    {
        super();
        this.fileCache = fileCache;
        this.mapConfig = mapConfig;
    }

    class TileSource implements a.a_2 {
        final j tile;
        final InputStream input;

        public TileSource(j tile, InputStream input) {
            this.tile = tile;
            this.input = input;
        }

        @Override
        public InputStream a() {
            return input;
        }

    }
    class TileSink implements a.b {
        final j tile;
        final ByteArrayOutputStream output;

        TileSink(j tile, ByteArrayOutputStream output) {
            this.tile = tile;
            this.output = output;
        }

        @Override
        public OutputStream a() {
            return output;
        }

        @Override
        public void a(boolean cacheSuccess) {
            saveTile(tile, output, cacheSuccess);
        }

    }

    /**
     * Prepare processing tile, retrieve Writer.
     *
     * @param tile   tile that is entering processing
     * @return writer to write output to
     */
    @Override
    public b a(j tile) {
        // Each tile gets a fresh 8 KB buffer. Unlike the SQLite classes, this one pools nothing.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(1024 * 8);
        return new TileSink(tile, baos);
    }

    public void a(long l) {

    }

    private void saveTile(j tile, ByteArrayOutputStream output, boolean cacheSuccess) {
        fileCache.writeTile(mapConfig, tile, output);
    }

    @Override
    public a_2 b(j tile) {

        // Null means neither the block index nor a .cti file holds the tile.
        ByteArrayInputStream bytesIn = fileCache.readTile(mapConfig, tile);
        if(bytesIn == null)
            return null;

        return new TileSource(tile, bytesIn);
    }


}
