package sollerix.lib.maps.layers;

import org.oscim.core.GeometryBuffer;
import org.oscim.layers.tile.MapTile;

/**
 *  A vector tile layer which accepts polygons and hands other elements to its listeners.
 */
public class FilteredVectorLayer extends org.oscim.layers.tile.vector.a {

    private org.oscim.utils.c.a.a_2<org.oscim.utils.c.b<org.oscim.layers.tile.vector.a.a_2>> listeners = new org.oscim.utils.c.a.a_2<>();
    /**
     * Create a new vector tile layer.
     *
     * @param mapView the Map.
     * @param tileSource the tile source for this layer.
     */
    public FilteredVectorLayer(org.oscim.map.c mapView, org.oscim.tiling.f tileSource) {
        super(mapView, tileSource);
    }

    @Override
    public boolean a(MapTile tile, org.oscim.renderer.bucket.g buckets, org.oscim.core.d element) {
        // Polygons are accepted directly and never reach the listeners.
        if (element.e == GeometryBuffer.GeometryType.POLY)
            return true;
        // Listeners are asked in list order. The first one to return true stops the walk, and if
        // none does the element is rejected.
        org.oscim.utils.c.a node = listeners.h();
        while (true) {
            org.oscim.utils.c.b item = (org.oscim.utils.c.b) node;
            if (item == null)
                return false;
            if (((org.oscim.layers.tile.vector.a.a_2) item.a).a(tile, buckets, element))
                return true;
            node = item.s;
        }
    }
}
