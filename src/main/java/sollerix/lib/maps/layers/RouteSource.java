/*
 * Something that supplies route line drawables and says whether it has any.
 */
package sollerix.lib.maps.layers;

public interface RouteSource {
    boolean hasLayers();
    org.oscim.layers.vector.geometries.LineDrawable [] getLayers();
}
