/*
 * Supplies one optional online raster overlay layer, added only when the app's map filter includes
 * wiki_map.
 */
package sollerix.lib.maps.map;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.maps.map.source.LayerList;
import sollerix.lib.maps.map.source.MapProvider;

import android.content.Context;

public class WikiMapProvider extends MapProvider {
    private String providerName;
    private String layerName;

    public WikiMapProvider(Context context) {
        this.providerName = context.getString(R.string.map_wikimap_name);
        this.layerName = "";
    }

    @Override
    public String getName() {
        return providerName;
    }

    @Override
    public String getGroupName() {
        return layerName;
    }

    @Override
    protected LayerList loadLayers() {
        LayerList layers = new LayerList();
        Context context = AppBase.getContext();

        // Passes min zoom 6, max zoom 21 and tile size 22; the template's {S}, {X}, {Y} and {Z}
        // are filled per tile by WikiMapTileSource.
        if (Shared.AppConfig.matchesMapFilter("wiki_map"))
            layers.add(new WikiMapTileSource(context, "wiki_map", "http://i{S}.wikimapia.org/?x={X}&y={Y}&zoom={Z}&type=map&lng=14",
                    R.string.map_wikimap, R.string.map_wikimap_desc, 6, 21, 22));

        return layers;
    }
}
