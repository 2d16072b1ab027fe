/*
 * Offers up to three Bing tile layers under one display name, which serves as both the source name
 * and its group name. loadLayers builds a fresh LayerList on each call and adds a layer only when
 * the app's map filter accepts its key, so the list may be empty.
 */
package sollerix.lib.maps.map;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.maps.map.source.LayerList;
import sollerix.lib.maps.map.source.MapProvider;

import android.content.Context;

public class BingMapSource extends MapProvider {

	private String name;

	public BingMapSource(Context context) {
		name = context.getString(R.string.map_bing_name);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getGroupName() {
		return name;
	}

	@Override
	protected LayerList loadLayers() {
		LayerList list = new LayerList();
		Context context = AppBase.getContext();
		// Every layer gets the same four subdomain labels. The three layers differ only in key,
		// the letter before {T} in the template, their string resources and the last numeric
		// argument.
		String[] subDomains = new String[]{"0", "1", "2", "3"};

		if (Shared.AppConfig.matchesMapFilter("ms_maps")) {
			BingTileMap layer = new BingTileMap(context, "ms_maps", "http://ecn.t{S}.tiles.virtualearth.net/tiles/r{T}.jpeg?g={V}&mkt={L}", R.string.map_bing_maps, R.string.map_bing_maps_desc, 0, 19, 18, subDomains);
			list.add(layer);
		}

		if (Shared.AppConfig.matchesMapFilter("ms_earth")) {
			BingTileMap layer = new BingTileMap(context, "ms_earth", "http://ecn.t{S}.tiles.virtualearth.net/tiles/a{T}.jpeg?g={V}&mkt={L}", R.string.map_bing_sat, R.string.map_bing_sat_desc, 0, 19, 19, subDomains);
			list.add(layer);
		}

		if (Shared.AppConfig.matchesMapFilter("ms_hybrid")) {
			BingTileMap layer = new BingTileMap(context, "ms_hybrid", "http://ecn.t{S}.tiles.virtualearth.net/tiles/h{T}.jpeg?g={V}&mkt={L}", R.string.map_bing_hybrid, R.string.map_bing_hybrid_desc, 0, 19, 20, subDomains);
			list.add(layer);
		}

		return list;
	}
}
