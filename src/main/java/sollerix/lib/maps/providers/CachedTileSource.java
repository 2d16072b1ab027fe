/*
 * Serves tiles to the map library's cache interface from files on disk. A lookup reads the tile's
 * bytes through TileFileCache and wraps them in a reader, or returns null when nothing is stored.
 * A write hands out an in-memory buffer. The buffered bytes go to the file cache only when the
 * writer's complete call reports success, so a failed tile never reaches the disk.
 */
package sollerix.lib.maps.providers;

import sollerix.lib.maps.map.source.MapTileSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.oscim.core.Tile;
import org.oscim.tiling.ITileCache;

/**
 * Adapts TileFileCache to the cache interface, using the map config's tile size and the tile's zoomLevel,
 * tileX and tileY.
 */
public class CachedTileSource implements ITileCache {

    private final TileFileCache fileCache;
    private final MapTileSource mapConfig;

    public CachedTileSource(TileFileCache fileCache, MapTileSource mapConfig)
    {
        super();
        this.fileCache = fileCache;
        this.mapConfig = mapConfig;
    }

    /**
     * Reader that pairs a tile with a stream over its stored bytes, as returned by getTile.
     */
    class TileSource implements ITileCache.TileReader {
        final Tile tile;
        final InputStream input;

        public TileSource(Tile tile, InputStream input) {
            this.tile = tile;
            this.input = input;
        }

        @Override
        public InputStream getInputStream() {
            return input;
        }

        @Override
        public Tile getTile() {
            return tile;
        }

    }
    class TileSink implements ITileCache.TileWriter {
        final Tile tile;
        final ByteArrayOutputStream output;

        TileSink(Tile tile, ByteArrayOutputStream output) {
            this.tile = tile;
            this.output = output;
        }

        @Override
        public OutputStream getOutputStream() {
            return output;
        }

        @Override
        public Tile getTile() {
            return tile;
        }

        @Override
        public void complete(boolean cacheSuccess) {
            // When cacheSuccess is false the buffer is dropped and nothing written to it is
            // stored.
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
    public ITileCache.TileWriter writeTile(Tile tile) {
        // Each writer gets its own new 8 KiB buffer, which grows as needed; buffers are not pooled
        // or reused.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(1024 * 8);
        return new TileSink(tile, baos);
    }

    public void setCacheSize(long l) {

    }

    private void saveTile(Tile tile, ByteArrayOutputStream output, boolean cacheSuccess) {
        if (cacheSuccess)
            fileCache.writeTile(mapConfig, tile, output);
    }

    @Override
    public ITileCache.TileReader getTile(Tile tile) {

        // Null means neither the tile's block index nor a single-tile file held the tile.
        ByteArrayInputStream bytesIn = fileCache.readTile(mapConfig, tile);
        if(bytesIn == null)
            return null;

        return new TileSource(tile, bytesIn);
    }


}
