// A mapsforge vector map file found in the vector map folder, offered as one map layer.
package sollerix.lib.maps.map;

import sollerix.lib.Shared;
import sollerix.lib.maps.map.source.MapTileSource;

import android.content.Context;

import java.io.File;

public class VectorMapLayer extends MapTileSource {

	private String mapFile;

	public VectorMapLayer(Context context, String fileName, String mapFile, int minZoom, int maxZoom) {
		super(new File(mapFile).toURI().toString(), minZoom, maxZoom, 0, 0);

		int idx = fileName.lastIndexOf(".");
		super.title = idx > 0 ? fileName.substring(0, idx) : fileName;
		super.description = mapFile;
		super.fileName = fileName;
		this.mapFile = mapFile;
	}

	/**
	 * A map file is rendered from its own data, it has no tile URL.
	 */
	@Override
	public String getTileUrl(org.oscim.core.Tile tile) {
		return null;
	}

	@Override
	public String getMapFile() {
		return mapFile;
	}

	@Override
	public MapRegion[] getRegions() {
		return new MapRegion[]{MapRegion.Global};
	}

	@Override
	public Shared.MapType getMapType() {
		return Shared.MapType.MapsForge;
	}

	@Override
	public boolean isOnline() {
		return false;
	}
}
