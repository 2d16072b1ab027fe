/*
 * Builds a flat list of map sources. Each provider available in the region adds a header entry,
 * followed by those of its tile layers that are global or cover one of the app's regions.
 */
package sollerix.lib.maps.data.adapters;

import sollerix.lib.AppBase;
import sollerix.lib.maps.map.MapRegion;
import sollerix.lib.maps.map.MapRegistry;
import sollerix.lib.maps.map.source.MapProvider;
import sollerix.lib.maps.map.source.MapTileSource;

import java.util.ArrayList;

public class RegionFavoritesList extends ArrayList<MapSource> {

    private MapRegion[] regions;

    public RegionFavoritesList() {
        super();
        regions = AppBase.getInstance().getRegions();

        // A provider's header is added even when none of its layers pass the region check.
        for (MapProvider provider: MapRegistry.getInstance().getProviders()) {
            if (!provider.isAvailableInRegion()) continue;
            MapSource source = new MapSource();
            source.setName(provider.getName());
            source.setHeader(true);
            super.add(source);
            for (MapTileSource tileSource : provider.getLayers()) {
                if (isVisibleInRegions(tileSource)) {
                    source = new MapSource();
                    source.setName(tileSource.getTitle());
                    source.setSource(tileSource);
                    super.add(source);
                }
            }
        }
    }

    /**
     * True when any layer region is Global or equals one of the app's regions. With no app regions
     * the outer loop never runs, so even global layers are left out.
     */
    private boolean isVisibleInRegions(MapTileSource tileSource) {
        for (MapRegion region: regions) {
            for (MapRegion layerRegion : tileSource.getRegions()) {
                if (layerRegion == MapRegion.Global) {
                    return true;
                }
                if (layerRegion == region) {
                    return true;
                }
            }
        }
        return false;
    }
}
