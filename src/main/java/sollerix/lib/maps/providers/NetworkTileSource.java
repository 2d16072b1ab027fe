/*
 * Fetches one tile at a time over HTTP for the map library's request cycle. sendRequest loads the
 * bytes into tileData and into a stream that read returns. setCache then copies tileData into the
 * cache's stream, and requestCompleted closes the stream. Both of those end in recycle, which
 * clears tileData, so an instance holds one tile's state at a time and these calls must run in
 * that order for each tile.
 */
package sollerix.lib.maps.providers;

import sollerix.lib.AppBase;
import sollerix.lib.maps.map.source.MapTileSource;
import sollerix.lib.net.WebClient;
import sollerix.lib.settings.Preferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.oscim.core.Tile;
import org.oscim.tiling.source.HttpEngine;
import org.oscim.utils.IOUtils;

public class NetworkTileSource implements HttpEngine {

    private MapTileSource mapConfig;
    private InputStream inputStream;
    private byte[] tileData;
    private static int fetchCount;
    private Preferences preferences;

    public NetworkTileSource(MapTileSource mapConfig) {
        super();
        this.mapConfig = mapConfig;
        preferences = Preferences.getInstance();
    }

    private byte[] readTileBytes(InputStream is) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] readBuffer = new byte[16*1024];
        int bytesRead;

        try {
            // Throws away the first getTileBuffer() bytes one at a time, then copies the rest; any
            // exception gives null.
            for (int i = 0; i < mapConfig.getTileBuffer(); i++)
                is.read();

            while ((bytesRead = is.read(readBuffer, 0, readBuffer.length)) != -1) {
                baos.write(readBuffer, 0, bytesRead);
            }

            baos.flush();
            return baos.toByteArray();
        } catch (Exception e) {

        }

        return null;
    }


    private void recycle() {

        // Returning while tileData is null means each tile is counted once, even though both
        // setCache and requestCompleted call recycle.
        if(tileData == null)
            return;

        tileData = null;
        fetchCount++;
        // fetchCount is static and shared by all instances. It rises before the test, so
        // resetState runs on the 101st recycled tile and counting restarts at zero.
        if(fetchCount > 100)
        {
            fetchCount = 0;
            AppBase.resetState();
        }
    }

    @Override
    public InputStream read() {
        return inputStream;
    }

    @Override
    public synchronized void setCache(OutputStream os) {

        if(tileData == null || os == null)
            return;

        try {
            os.write(tileData, 0, tileData.length);
            os.flush();
        } catch (IOException e) {

        }

        recycle();
    }

    @Override
    public void sendRequest(Tile tile) throws IOException {
        loadTile(tile, true);
    }

    public void loadTile(Tile tile, boolean storeOutput) throws IOException {

        // The network check comes first, so with the network off even a null tile returns quietly.
        // tileData and inputStream stay unchanged.
        if(!preferences.canUseNetwork())
            return;

        if(tile == null) {
            throw new IllegalArgumentException("Tile cannot be null.");
        }

        if(!TileAccessPolicy.isTileAllowed(tile))
            return;

        String url = mapConfig.getTileUrl(tile);
        HttpURLConnection urlConnection = (HttpURLConnection) WebClient.toServer(new URL(url)).openConnection();
        mapConfig.prepareConnection(urlConnection);
        // This static setter applies to every HttpURLConnection created later in the process.
        HttpURLConnection.setFollowRedirects(false);
        urlConnection.setUseCaches(false);
        urlConnection.setConnectTimeout(15_000);
        urlConnection.setReadTimeout(30_000);

        InputStream responseStream = null;
        try {
            responseStream = urlConnection.getInputStream();
            tileData = readTileBytes(responseStream);
            if(tileData == null)
                throw new IOException("Tile read failed.");

            // With storeOutput false the bytes are kept only in tileData, where getTileData reads
            // them.
            if(storeOutput)
            {
                inputStream = new ByteArrayInputStream(tileData);
            }
        } catch (FileNotFoundException e) {
            // HttpURLConnection throws FileNotFoundException on error statuses such as 404; this
            // rethrows it as an IOException with the status code and message.
            throw new IOException("ERROR " + urlConnection.getResponseCode() + ": " + urlConnection.getResponseMessage());
        } finally {
            IOUtils.closeQuietly(responseStream);
            urlConnection.disconnect();
        }

    }

    @Override
    public boolean requestCompleted(boolean success) {

        IOUtils.closeQuietly(inputStream);
        inputStream = null;
        recycle();
        return success;
    }

    public byte[] getTileData() {
        return tileData;
    }

    @Override
    public void close() {
        if(this.inputStream == null) {
            return;
        }

        final InputStream stream = this.inputStream;
        this.inputStream = null;

        (new Thread(new Runnable() {
            public void run() {
                IOUtils.closeQuietly(stream);
            }
        })).start();
    }
}
