/*
 * Base for groups of map layers: subclasses name the group and build their layers, and getLayers()
 * caches that list and stamps the group name onto every layer.
 */
package sollerix.lib.maps.map.source;

import sollerix.lib.AppBase;
import sollerix.lib.maps.map.MapRegion;

public abstract class MapProvider {
    private LayerList layers;

    public abstract String getName();

    public String getGroupName() {
        return getName();
    }

    protected abstract LayerList loadLayers();

    public boolean isEnabled() {
        return true;
    }

    /**
     * Loads on the first call only; the group name is reapplied on every call, so a changed
     * getGroupName() result reaches the layers.
     */
    public LayerList getLayers() {
        if (layers == null)
            layers = loadLayers();

        for (MapTileSource layer : layers) {
            layer.setGroupName(getGroupName());
        }

        return layers;
    }

    /**
     * True when any layer lists the Global region or one of the app's current regions; false for a
     * provider with no layers. Calling it loads the layers if they are not loaded yet.
     */
    public boolean isAvailableInRegion() {
        MapRegion[] curRegions = AppBase.getInstance().getRegions();
        LayerList tileSources = getLayers();

        for (MapTileSource tileSource : tileSources) {
            for (MapRegion tileSourceRegion : tileSource.getRegions()) {
                for (MapRegion curRegion : curRegions) {
                    if (tileSourceRegion == MapRegion.Global || tileSourceRegion == curRegion)
                        return true;
                }
            }
        }

        return false;
    }
}
