package sollerix.lib.maps.providers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.oscim.core.Tile;
import org.oscim.tiling.ITileCache;

/**
 * Reads tile images from an existing SQLite file whose "tiles" table is keyed by z, x and y. The
 * constructor swallows open failures, so database can be null afterwards.
 */
public class SqliteTileSource implements ITileCache {

    // Reuse of different objects
    private final String[] queryArgs = new String[3];
    private final String tableName = "tiles";
    private final String imageColumn = "image";

    // Handle to tile database connection
    private SQLiteDatabase database;

    // Reuse output buffers
    private ArrayList<ByteArrayOutputStream> streamPool = new ArrayList<>();

    /**
     * Returns early and leaves database null when the file is absent or
     * openDatabase fails.
     */
    public SqliteTileSource(File file) {

        if (!file.exists())
            return;

        try {
            database = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
        } catch (Exception ex) {}

        if (database == null) {
            return;
        }

        streamPool = new ArrayList<>();

    }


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
            saveTile(tile, output, cacheSuccess);
        }

    }

    /**
     * Prepare processing tile, retrieve Writer.
     * @param tile tile that is entering processing
     * @return writer to write output to
     */
    @Override
    public ITileCache.TileWriter writeTile(Tile tile) {
        ByteArrayOutputStream output;
        // The pool is shared between threads, so taking a buffer locks on the list itself.
        synchronized (streamPool) {
            if (streamPool.size() == 0) {
                output = new ByteArrayOutputStream(1024);
            } else {
                // Takes the last buffer so removing it does not shift the rest of the ArrayList.
                output = streamPool.remove(streamPool.size() - 1);
            }
        }
        return new TileSink(tile, output);
    }

	public void setCacheSize(long allValidTiles) {
	}

    public void saveTile(Tile tile, ByteArrayOutputStream output, boolean sucess) {
        return;
    }

	/**
	 * Retrieve a reader for a stored tile.
	 * @param tile tile to look up
	 * @return reader for the tile data, or null if the tile is not stored
	 */
	@Override
	public synchronized ITileCache.TileReader getTile(Tile tile) {
        // The method is synchronized because queryArgs is a single array reused by every lookup.
        if (database == null)
            return null;
        // zoomLevel, tileX and tileY bind to z, x and y in that order.
        queryArgs[0] = String.valueOf(tile.zoomLevel);
        queryArgs[1] = String.valueOf(tile.tileX);
        queryArgs[2] = String.valueOf(tile.tileY);

        Cursor c = database.rawQuery("SELECT " + imageColumn + " FROM " + tableName
                + " WHERE z=? AND x=? AND y=?", queryArgs);

        // No matching row means the tile is not stored. The cursor is closed on both paths.
        if (!c.moveToFirst()) {
            c.close();
            return null;
        }

        // The blob is read into a byte array before the cursor closes, so the returned stream does
        // not depend on the cursor.
        ByteArrayInputStream input = new ByteArrayInputStream(c.getBlob(0));
        c.close();

        return new TileSource(tile, input);

    }


    @Override
    protected void finalize() throws Throwable {
        // The null check is needed because the constructor can leave database unset.
        if (database != null && database.isOpen())
            database.close();

        super.finalize();
    }
	

}
