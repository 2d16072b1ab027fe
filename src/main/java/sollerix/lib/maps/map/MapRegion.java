// Regions a map layer, a route source or the app can cover.
package sollerix.lib.maps.map;

public enum MapRegion {
	Global, Greece, France
}
