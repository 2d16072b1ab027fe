// One row of the map list: a provider header or one of its map layers.
package sollerix.lib.maps.data.adapters;

import sollerix.lib.maps.map.source.MapTileSource;

public class MapSource {

    private String name;
    private boolean header;
    private MapTileSource source;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isHeader() {
        return header;
    }

    public void setHeader(boolean header) {
        this.header = header;
    }

    public MapTileSource getTileSource() {
        return source;
    }

    public void setSource(MapTileSource source) {
        this.source = source;
    }
}
