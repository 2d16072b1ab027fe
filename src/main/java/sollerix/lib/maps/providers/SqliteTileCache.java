/*
 * Stores and looks up map tiles in an SQLite table keyed by zoom level, x and y. writeTile hands
 * out a writer backed by a pooled byte buffer. The writer's complete call passes that buffer to
 * saveTile, which copies out the bytes, returns the buffer to the pool and, on success, inserts a
 * row. getTile runs a select on the tile's three keys and wraps the blob in a reader. Reads lock
 * the instance and writes lock the shared insert statement, so a read and a write can run at the
 * same time.
 */
package sollerix.lib.maps.providers;

import sollerix.lib.AppBase;
import sollerix.lib.db.lib.TileDatabase;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.oscim.core.Tile;
import org.oscim.tiling.ITileCache;

public class SqliteTileCache implements ITileCache {

    // Reuse output buffers
    private final ArrayList<ByteArrayOutputStream> streamPool;
	// Reuse of different  objects
	private final String[] queryArgs;
	private final SQLiteDatabase database;
	private final TileDbHelper helper;
	private final SQLiteStatement insertStatement;
    /**
     * Counts reads that found a row; it is only touched under getTile's lock.
     */
    private int readCount = 0;
	
    public SqliteTileCache(Context context, String baseDir, String tileType) {
		
    	helper = new TileDbHelper(context, baseDir, tileType);
    	database = helper.open();
		// Compiled once and reused for every insert, so all writers share this one statement.
		insertStatement = database.compileStatement("INSERT INTO tiles"
				+ " (tilez, tilex, tiley, data) VALUES(?,?,?,?)");
    	queryArgs = new String[3];
    	streamPool = new ArrayList<>();
        
    }

    class TileDbHelper extends TileDatabase
    {
        public TileDbHelper(Context context, String baseDir, String tileType)
        {
            super(baseDir, tileType, 1);
        }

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

	@Override
	public ITileCache.TileWriter writeTile(Tile tile) {
		ByteArrayOutputStream output;
		synchronized (streamPool) {
			if (streamPool.size() == 0) {
				output = new ByteArrayOutputStream(1024);
			} else {
				// Takes the buffer returned most recently; a new 1 KiB buffer is made only when
				// the pool is empty.
				output = streamPool.remove(streamPool.size() - 1);
			}
		}
		return new TileSink(tile, output);
	}

	public void setCacheSize(long vtime) {
	}

	public void saveTile(Tile tile,ByteArrayOutputStream output, boolean success) {

		byte[] data = null;

		if (success) {
			// The bytes must be copied out before the buffer is reset and pooled, because another
			// writer may take it straight away. After complete, the sink's buffer belongs to the
			// pool and must not be written to again.
			data = output.toByteArray();
		}

		// Recycle stream, even if caching failed
		synchronized (streamPool) {
			output.reset();
			streamPool.add(output);
		}
		
		if (!success)
			return;

		// Locking is done implicitly by
		// syncing on insertStatement
		synchronized (insertStatement) {
			// Bindings live on the shared statement, so binding, executing and clearing happen
			// under one lock. zoomLevel, tileX and tileY go to tilez, tilex and tiley.
			insertStatement.bindLong(1, tile.zoomLevel);
	    	insertStatement.bindLong(2, tile.tileX);
	    	insertStatement.bindLong(3, tile.tileY);
			insertStatement.bindBlob(4, data);
			insertStatement.execute();
			insertStatement.clearBindings();
		}
	}

	@Override
	public synchronized ITileCache.TileReader getTile(Tile tile) {

		// queryArgs is one array shared by every lookup, which is why getTile is synchronized.
		queryArgs[0] = String.valueOf(tile.zoomLevel);
		queryArgs[1] = String.valueOf(tile.tileX);
		queryArgs[2] = String.valueOf(tile.tileY);

		Cursor c = database.rawQuery("SELECT data FROM tiles"
				+ " WHERE tilez=? AND tilex=? AND tiley=?", queryArgs);

		// A tile with no row gives null.
		if (!c.moveToFirst()) {
			c.close();
			return null;
		}
		
		ByteArrayInputStream input = new ByteArrayInputStream(c.getBlob(0));
        c.close();
        readCount++;
        // resetState runs on every 250th read that finds a row, and the counter then drops back to
        // zero.
        if(0 == readCount % 250) {
            AppBase.resetState();
            readCount = 0;
        }

		return new TileSource(tile, input);

	}

	@Override
	protected void finalize() throws Throwable {
		
		// The database is closed only if it is still open when the cache is finalized.
		if (database.isOpen())
			database.close();

		super.finalize();
	}
	
	
	

}
