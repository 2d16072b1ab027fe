// The tile sources (layers) one map provider offers.
package sollerix.lib.maps.map.source;

import java.util.ArrayList;

public class LayerList extends ArrayList<MapTileSource> {
}
