// The map providers of the app and the lookup of a map layer by its file name (the saved tile source).
package sollerix.lib.maps.map;

import sollerix.lib.AppBase;
import sollerix.lib.maps.map.source.MapProvider;
import sollerix.lib.maps.map.source.MapTileSource;

import android.content.Context;

import java.util.ArrayList;

public class MapRegistry {

	private static MapRegistry instance;

	private ArrayList<MapProvider> providers = new ArrayList<>();

	private MapRegistry(Context context) {
		providers.add(new SollerixMapSource(context));
		providers.add(new BingMapSource(context));
		providers.add(new WikiMapProvider(context));

		// The vector provider needs the vector map folder, which initialize finds.
		if (VectorMapProvider.getVectorEnabled() && VectorMapProvider.getMapDirectory() != null)
			providers.add(new VectorMapProvider(context));
	}

	public static synchronized MapRegistry getInstance() {
		if (instance == null)
			instance = new MapRegistry(AppBase.getContext());
		return instance;
	}

	/**
	 * Where maps can be downloaded from by hand.
	 */
	public static String getDownloadUrl() {
		return "http://download.mapsforge.org/";
	}

	public ArrayList<MapProvider> getProviders() {
		ArrayList<MapProvider> result = new ArrayList<>();
		for (MapProvider provider : providers) {
			if (provider.isEnabled())
				result.add(provider);
		}
		return result;
	}

	/**
	 * The layer with the given file name. An unknown or empty name gives the first layer
	 * available in the app's regions, so a map is always shown.
	 */
	public MapTileSource getMap(String name) {
		MapTileSource first = null;

		for (MapProvider provider : getProviders()) {
			if (!provider.isAvailableInRegion())
				continue;

			for (MapTileSource layer : provider.getLayers()) {
				if (name != null && name.equals(layer.getFileName()))
					return layer;
				if (first == null)
					first = layer;
			}
		}

		return first;
	}
}
