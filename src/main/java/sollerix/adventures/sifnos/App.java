/*
 * Binds this app to the library base, which reads these values. AppBase uses the adventure service
 * class in createMapIntent, the tile service class in newTileDownloadIntent and the single Greece
 * region in getTileSuffix.
 */
package sollerix.adventures.sifnos;

import sollerix.lib.AppBase;
import sollerix.lib.maps.map.MapRegion;

public class App extends AppBase {

	@Override
	public Class<?> getBuildConfigClass() { return BuildConfig.class; }

	@Override
	public Class<?> getAdventureServiceClass() { return AdventureServiceSifnos.class; }

	@Override
	public Class<?> getTileServiceClass() { return TileDownloadServiceSifnos.class; }

	@Override
	public MapRegion[] getRegions() { return new MapRegion[] { MapRegion.Greece }; }
}
