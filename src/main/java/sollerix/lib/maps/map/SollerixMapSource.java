/*
 * Supplies two raster terrain layers, added only when the map filter accepts "sollerix". They
 * share one URL template and differ in file key, string resources and a numeric argument.
 */
package sollerix.lib.maps.map;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.maps.map.source.LayerList;
import sollerix.lib.maps.map.source.MapProvider;

import android.content.Context;

public class SollerixMapSource extends MapProvider {

	private String name;
	private String groupName;

	public SollerixMapSource(Context context) {
		name = context.getString(R.string.map_sollerix_name);

		groupName = "";
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getGroupName() {
		return groupName;
	}

	@Override
	protected LayerList loadLayers() {
		LayerList list = new LayerList();
		Context context = AppBase.getContext();

		if (Shared.AppConfig.matchesMapFilter("sollerix")) {
			// The template uses {Z}, {X}, {Y} and {T}, which RasterTileMap fills whenever its
			// boundsMode is not 1.
			list.add(new RasterTileMap(context, "tn_gr", "http://203.0.113.10/wms/wmsolv3xyz2.php?z={Z}&x={X}&y={Y}&t={T}", R.string.map_sollerix_map_terrain_gr, R.string.map_sollerix_map_terrain_gr_desc, 1, 18, 15, 0));
			list.add(new RasterTileMap(context, "tn_en", "http://203.0.113.10/wms/wmsolv3xyz2.php?z={Z}&x={X}&y={Y}&t={T}", R.string.map_sollerix_map_terrain_en, R.string.map_sollerix_map_terrain_en_desc, 1, 18, 16, 0));
		}

		return list;
	}
}
