/*
 * Base for map layers: holds display text, zoom range, tile size and buffer, transparency, an
 * optional API key and the measured cache size, leaving tile URLs, regions and map type to
 * subclasses. MapProvider.getLayers() sets the group name, which getFullName() joins with the
 * title. Tiles are fetched through getDataSource(), which pairs a bitmap decoder with a network
 * source built on this object.
 */
package sollerix.lib.maps.map.source;

import sollerix.lib.Shared;
import sollerix.lib.maps.map.MapRegion;
import sollerix.lib.maps.providers.BasicTileSource;
import sollerix.lib.maps.providers.NetworkTileSource;
import sollerix.lib.maps.providers.OnlineTileSource;
import sollerix.lib.settings.Preferences;
import sollerix.lib.utils.FileUtils;

import java.io.File;
import java.net.HttpURLConnection;

import org.oscim.core.Tile;

public abstract class MapTileSource extends OnlineTileSource {
    protected String title;
    /**
     * Set by MapProvider.getLayers(); null until then.
     */
    protected String groupName;

    protected String description;
    protected String fileName;

    /**
     * Copies of the zoom range handed to the superclass, returned by getMinZoom() and
     * getMaxZoom().
     */
    protected int minZoom;
    protected int maxZoom;

    private int tileBuffer = 0;
    private int tileSize = -1;
    private boolean transparent = false;
    /**
     * -1 until updateFileSize() measures it successfully.
     */
    private long fileSize = -1;

    /**
     * An empty key with version 0 means none; hasApiKey() requires both a non-empty key and a
     * non-zero version.
     */
    private String apiKey = "";
    private int apiKeyVersion = 0;

    /**
     * Uses an empty path; the other constructor passes one through.
     */
    protected MapTileSource(String url, int minZoom, int maxZoom, int tileSize, int tileBuffer) {
        super(url, "",  minZoom, maxZoom);
        this.tileSize = tileSize;
        this.tileBuffer = tileBuffer;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
    }

    protected MapTileSource(String url, String path, int minZoom, int maxZoom, int tileSize, int tileBuffer) {
        super(url, path,  minZoom, maxZoom);
        this.tileSize = tileSize;
        this.tileBuffer = tileBuffer;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
    }

    /**
     * A null key leaves the current key and version unchanged; returns this so it can be chained
     * onto construction.
     */
    public MapTileSource withApiKey(String apiKey, int version) {
        if (apiKey == null)
            return this;

        this.apiKey = apiKey;
        this.apiKeyVersion = version;
        return this;
    }

    @Override
    public abstract String getTileUrl(Tile pos);

    /**
     * Empty by default; subclasses can override it to adjust the HTTP connection.
     */
    public void prepareConnection(HttpURLConnection conn) {
    }

    protected void setTransparent(boolean transparent) {
        this.transparent = transparent;
    }

    public abstract MapRegion[] getRegions();

    public abstract Shared.MapType getMapType();

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public boolean isEnabled() {
        return true;
    }

    public String getAttribution() {
        return null;
    }

    public long getFileSize() {
        return fileSize;
    }

    public boolean isOnline() {
        return true;
    }

    /**
     * Measures the file or folder at map path + file name; skipped for MapsForge layers, and on
     * failure the previous value, initially -1, stays.
     */
    public void updateFileSize() {
        if (getMapType() == Shared.MapType.MapsForge)
            return;

        try {
            File file = new File(Preferences.getMapPath() + getFileName());
            fileSize = FileUtils.sizeOf(file);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public org.oscim.tiling.ITileDataSource getDataSource() {
        // Each call builds a new data source.
        return new BasicTileSource(this, new OnlineTileSource.BitmapTileDecoder(), new NetworkTileSource(this));
    }

    @Override
    public String getName() {
        return title;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The map file or cache folder of this source under the map path.
     */
    public String getMapFile() {
        return Preferences.getMapPath() + getFileName();
    }

    /**
     * Only raster maps are downloaded into the tile cache.
     */
    public boolean isDownloadable() {
        return getMapType() == Shared.MapType.Raster;
    }

    /**
     * Trimming drops the space when the group name is empty: group "" and title Topo give Topo.
     */
    public String getFullName() {
        return (groupName + " " + title).trim();
    }

    public int getTileBuffer() {
        return tileBuffer;
    }

    public int getTileSize() {
        return tileSize;
    }

    public String getDescription() {
        return description;
    }

    public String getFileName() {
        return fileName;
    }

    public int getMaxZoom() {
        return maxZoom;
    }

    public int getMinZoom() {
        return minZoom;
    }

    public boolean isTransparent() {
        return transparent;
    }

    public String getApiKey() {
        return apiKey;
    }

    public int getApiKeyVersion() {
        return apiKeyVersion;
    }

    public boolean hasApiKey() {
        return apiKey.length() > 0 && apiKeyVersion != 0;
    }
}
