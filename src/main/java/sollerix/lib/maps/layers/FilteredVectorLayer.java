package sollerix.lib.maps.layers;

import org.oscim.core.GeometryBuffer;
import org.oscim.layers.tile.MapTile;

/**
 *  A vector tile layer which accepts polygons and hands other elements to its listeners.
 */
public class FilteredVectorLayer extends org.oscim.layers.tile.vector.VectorTileLayer {

    private org.oscim.utils.pool.Inlist.List<org.oscim.utils.pool.LList<org.oscim.layers.tile.vector.VectorTileLayer.TileLoaderProcessHook>> listeners = new org.oscim.utils.pool.Inlist.List<>();
    /**
     * Create a new vector tile layer.
     *
     * @param mapView the Map.
     * @param tileSource the tile source for this layer.
     */
    public FilteredVectorLayer(org.oscim.map.Map mapView, org.oscim.tiling.TileSource tileSource) {
        super(mapView, tileSource);
    }

    @Override
    public boolean callProcessHooks(MapTile tile, org.oscim.renderer.bucket.RenderBuckets buckets, org.oscim.core.MapElement element) {
        // Polygons are accepted directly and never reach the listeners.
        if (element.type == GeometryBuffer.GeometryType.POLY)
            return true;
        // Listeners are asked in list order. The first one to return true stops the walk, and if
        // none does the element is rejected.
        org.oscim.utils.pool.Inlist node = listeners.head();
        while (true) {
            org.oscim.utils.pool.LList item = (org.oscim.utils.pool.LList) node;
            if (item == null)
                return false;
            if (((org.oscim.layers.tile.vector.VectorTileLayer.TileLoaderProcessHook) item.data).process(tile, buckets, element))
                return true;
            node = item.next;
        }
    }
}
