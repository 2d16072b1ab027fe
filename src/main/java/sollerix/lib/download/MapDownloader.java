package sollerix.lib.download;

import sollerix.lib.Shared;
import sollerix.lib.maps.map.source.MapTileSource;
import sollerix.lib.maps.providers.TileFileCache;
import sollerix.lib.net.WebClient;
import sollerix.lib.settings.Preferences;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import org.oscim.utils.IOUtils;

public class MapDownloader {

    private String fileName;
    private MapTileSource map;
    private DownloadListener listener;
    private String mapName;
    private int mapSize;
    private int minZoom;
    private int maxZoom;

    private static volatile boolean cancelled = false;

    /**
     * Constructor
     * @param map The map source to use
     */
    MapDownloader(MapTileSource map) {
        this.map = map;
        this.fileName = Shared.AppConfig.getApplicationTag() + "_" + this.map.getTileSize() + ".map";
    }

    private static final byte[] pngSignature =
            { (byte) 137, 80, 78, 71, 13, 10, 26, 10};

    /**
     * Cancel current download process
     */
    public static void cancel() {
        cancelled = true;
    }

    /**
     * Report progress to the listener
     * @param total Total
     * @param current Current
     */
    private void reportProgress(long total, long current) {

        if (this.listener == null) {
            return;
        }

        listener.onProgress(total, current);
    }

    /**
     * Report result to the listener
     * @param result True of false
     */
    private void reportResult(boolean result) {

        if (this.listener == null) {
            return;
        }

        listener.onFinished(result, this.maxZoom);
    }

    /**
     * Gets the local map file instance
     * @return File
     */
    private File getFile() {
        return new File(Preferences.getMapPath() + File.separator + this.fileName);
    }

    /**
     * Report start to the listener
     */
    private void notifyStart() {

        if (this.listener == null) {
            return;
        }

        listener.onStart();
    }

    /**
     * Downloads the map file from server
     * @param listener Download listener
     */
    public void download(DownloadListener listener) {
        cancelled = false;
        this.listener = listener;
        notifyStart();
        File mapFile = this.getFile();
        if (!mapFile.exists()) {
            mapFile.delete();
        }
        MapFetcher fetcher = new MapFetcher(this, mapFile);
        fetcher.start();
    }

    /**
     * Stores map to cache
     * @param listener Download listener
     */
    public void loadCached(DownloadListener listener) {
        cancelled = false;
        this.listener = listener;
        notifyStart();
        File mapFile = this.getFile();
        if (!mapFile.exists()) {
            this.reportResult(false);
            return;
        }
        MapFileReader reader = new MapFileReader(this, mapFile);
        reader.start();
    }

    /**
     * Interface responsible to handle download progress events.
     * Listener must be passed as argument to download action.
     */
    public interface DownloadListener {

        /**
         * Start of download event.
         */
        void onStart();

        /**
         * Called on download progress
         * @param total Total iterations
         * @param current Current iteration
         */
        void onProgress(long total, long current);

        /**
         * Called when download finish
         * @param result True if download completed ok.
         * @param maxZoom The maximum zoom level.
         */
        void onFinished(boolean result, int maxZoom);
    }

    /**
     * Class responsible to load cached map in memory.
     * Must be run in separate thread
     */
    private class MapFileReader extends Thread {

        private MapDownloader owner;
        private File file;
        private long fileLength;

        /**
         * Constructor
         * @param owner The caller instance
         * @param file The file to read
         */
        MapFileReader(MapDownloader owner, File file) {
            this.owner = owner;
            this.file = file;
        }

        @Override
        public void run() {

            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            int tileSize = this.owner.map.getTileSize();
            this.fileLength = this.file.length();
            TileFileCache tileFileCache = new TileFileCache();
            boolean result = false;
            FileInputStream fileInputStream = null;
            DataInputStream dataInputStream = null;
            String charset = "UTF-8";
            try {
                fileInputStream = new FileInputStream(this.file);
                dataInputStream = new DataInputStream(fileInputStream);
                this.owner.mapSize = dataInputStream.readInt();
                int nameLen = dataInputStream.readInt(); // name length
                byte[] mapNameBytes = new byte[nameLen];
                dataInputStream.read(mapNameBytes, 0, nameLen);
                this.owner.mapName = new String(mapNameBytes, charset);
                this.owner.minZoom = dataInputStream.readByte();
                this.owner.maxZoom = dataInputStream.readByte();

                while (fileInputStream.available() > 0) {
                    int zoomLevel = dataInputStream.readInt();
                    int tileX, tileY;
                    if (zoomLevel == 0) {
                        break;
                    }
                    // read tile coors and data
                    tileX = dataInputStream.readInt();
                    tileY = dataInputStream.readInt();
                    int size = dataInputStream.readInt();
                    byte[] tileBytes = new byte[size];
                    dataInputStream.read(tileBytes, 0, size);
                    // correct signature
                    for (int i = 0; i < pngSignature.length; i++) {
                        tileBytes[i] = pngSignature[i];
                    }
                    // store tile
                    tileFileCache.storeTile(tileBytes, tileSize, zoomLevel, tileX, tileY);
                    this.owner.reportProgress(this.fileLength,
                            this.fileLength - fileInputStream.available());

                    if (MapDownloader.cancelled) {
                        break;
                    }
                }
                result = !MapDownloader.cancelled;
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (dataInputStream != null) {
                    try {
                        dataInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            this.file.delete();
            this.owner.reportResult(result);
        }
    }

    /**
     * Class responsible to fetch and process map file from server.
     * Must be run in separate thread
     */
    private class MapFetcher extends Thread {

        private MapDownloader owner;
        private File file;
        private long contentLength;

        /**
         * Constructor
         * @param owner The caller instance
         * @param file The file to store map to
         */
        MapFetcher(MapDownloader owner, File file) {
            this.owner = owner;
            this.file = file;
        }

        @Override
        public void run() {

            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            boolean result = false;
            HttpURLConnection conn = null;
            InputStream inputStream = null;
            FileOutputStream outputStream = null;
            try {
                String link = "http://www.maps.example/map_zip/" + this.owner.fileName;
                URL url = WebClient.toServer(new URL(link));
                conn = (HttpURLConnection) url.openConnection();
                HttpURLConnection.setFollowRedirects(false);
                conn.setUseCaches(false);
                conn.setConnectTimeout(15*1000);
                conn.setReadTimeout(30*1000);
                this.contentLength = conn.getContentLength();
                inputStream = conn.getInputStream();
                outputStream = new FileOutputStream(this.file);
                byte[] buffer = new byte[1024];
                int len1 = 0;
                long cumSize = 0;
                while ((len1 = inputStream.read(buffer)) != -1) {
                    if (MapDownloader.cancelled) {
                        break;
                    }
                    cumSize += len1;
                    outputStream.write(buffer, 0, len1);
                    this.owner.reportProgress(this.contentLength, cumSize);
                }
                inputStream.close();
                outputStream.close();
                if (MapDownloader.cancelled) {
                    this.file.delete();
                } else {
                    result = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                IOUtils.closeQuietly(inputStream);
                IOUtils.closeQuietly(outputStream);
                if (conn != null) {
                    conn.disconnect();
                }
            }
            this.owner.reportResult(result);
        }
    }
}
