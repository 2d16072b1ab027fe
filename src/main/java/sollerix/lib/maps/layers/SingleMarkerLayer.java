/*
 * Marker layer that shows at most one marker: setPoint puts a new item with the default symbol at
 * the given point into slot 0, replacing any earlier one, then repopulates and asks the map to
 * redraw. populate reads size and createItem to build the markers.
 */
package sollerix.lib.maps.layers;

import java.util.ArrayList;
import java.util.List;

import org.oscim.layers.marker.MarkerSymbol;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SingleMarkerLayer<Item extends org.oscim.layers.marker.MarkerItem> extends org.oscim.layers.marker.MarkerLayer
{
  static final Logger log = LoggerFactory.getLogger(SingleMarkerLayer.class);
  private final org.oscim.layers.marker.MarkerSymbol symbol;
  private List<Item> items;

  /**
   * Caps size(); it is never changed here, so size() equals the item count.
   */
  private int maxCount = Integer.MAX_VALUE;

  public SingleMarkerLayer(org.oscim.map.Map map, MarkerSymbol defaultMarker) {
    super(map, defaultMarker);
    this.symbol = defaultMarker;
    this.items = new ArrayList<>();
    // The list is still empty here, so populate builds no markers.
    populate();
  }


    protected Item itemAt(int position) {
        return this.items.get(position);
    }

    public void setPoint(org.oscim.core.GeoPoint point) {
        org.oscim.layers.marker.MarkerItem item = new org.oscim.layers.marker.MarkerItem("", "", point);
        item.setMarker(this.symbol);
        // The list never grows past one item: the first call adds, later calls replace index 0.
        if (this.items.size() == 0)
            this.items.add((Item) item);
        else {
            this.items.remove(0);
            this.items.add(0, (Item) item);
        }
        super.populate();
        mMap.updateMap(false);
    }
    @Override
    public org.oscim.layers.marker.MarkerInterface createItem(int index) {
        return this.itemAt(index);
    }

    @Override
    public int size() {
        return Math.min(items.size(), this.maxCount);
    }

}
