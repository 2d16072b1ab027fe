/*
 * Embeds a small VTM map that opens at the saved position or fits the stored adventure boundary.
 * Its base layers are built from the stored tile-source preference, with adventure and POI layers
 * above them. Construction inflates the layout and runs setupMap, which does nothing unless
 * AppBase reports all flags set. Otherwise setupMap takes the map from the view in
 * restoreMapPosition, builds the base layers in loadMap, then appends the overlays. loadMap needs
 * the map field set by restoreMapPosition, so that order must hold.
 */
package sollerix.lib.controls;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.download.BoundingBox;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureMarker;
import sollerix.lib.maps.data.adventures.PoiMarker;
import sollerix.lib.maps.layers.AdventureLayer;
import sollerix.lib.maps.layers.GestureTileLayer;
import sollerix.lib.maps.layers.ItemMarkerLayer2;
import sollerix.lib.maps.layers.MapLayerUpdater;
import sollerix.lib.maps.layers.PoiLayer;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.maps.map.MapRegistry;
import sollerix.lib.maps.map.VectorMapProvider;
import sollerix.lib.maps.map.source.MapTileSource;
import sollerix.lib.maps.providers.CachedTileSource;
import sollerix.lib.maps.providers.GestureListener;
import sollerix.lib.maps.providers.SqliteTileCache;
import sollerix.lib.maps.providers.TileFileCache;
import sollerix.lib.settings.Preferences;
import sollerix.lib.theme.Themes;
import sollerix.lib.utils.LocaleDefaults;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import java.io.File;

import org.oscim.android.MapView;
import org.oscim.layers.TileGridLayer;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.tiling.TileSource;
import org.oscim.tiling.source.mapfile.MapFileTileSource;

public class MiniMap extends RelativeLayout implements GestureListener {

    private MarkerSymbol mapMarker, startMarker, stopMarker;

    private org.oscim.map.Map map;

    private MapView mapView;

    /**
     * With this default the boundary fit still takes 1000 ms, since the fit is capped at that
     * value.
     */
    private final int defaultAnimationDuration = 3000;

    /**
     * Read when the delayed fit runs, so a value set within the first second after construction
     * still applies.
     */
    private int animationDuration = defaultAnimationDuration;

    private MapLayerUpdater mapFileLayer, vectorLayer;

    private PoiLayer<MarkerItem> markerLayer;
    private TileGridLayer backgroundLayer;
    private org.oscim.layers.tile.vector.labeling.LabelLayer labelLayer;
    private GestureTileLayer rasterLayer;
    private CachedTileSource rasterSource;
    private TileFileCache tileCache;
    private org.oscim.layers.tile.buildings.BuildingLayer buildingLayer;
    private AdventureLayer adventureLayer;
    private LayerEventHandler layerEventHandler = new LayerEventHandler();
    private MarkerEventHandler markerEventHandler = new MarkerEventHandler();


    public MiniMap(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }


    public MiniMap(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }


    /**
     * The raster and vector layers report gestures here through setListener(this) in loadMap. All
     * four callbacks return false and take no action.
     */
    @Override
    public boolean onTap(double latitude, double longitude, org.oscim.event.MotionEvent point) {
        return false;
    }

    @Override
    public boolean onDoubleTap(double latitude, double longitude, org.oscim.event.MotionEvent point) {
        return false;
    }

    @Override
    public boolean onLongPress(double latitude, double longitude, org.oscim.event.MotionEvent point) {
        return false;
    }

    @Override
    public boolean onPress(double latitude, double longitude, org.oscim.event.MotionEvent point) {
        return false;
    }


    private class MarkerEventHandler implements PoiLayer.PoiListener<PoiMarker> {

        @Override
        public boolean onTap(int i, PoiMarker item) {
            return false;
        }

        @Override
        public boolean onLongPress(int i, PoiMarker item) {
            return false;
        }
    }


    private class LayerEventHandler
            implements ItemMarkerLayer2.ItemTapListener<AdventureMarker> {
        @Override
        public boolean onTap(int index, AdventureMarker marker) {
            return false;
        }
        /**
         * Long presses on adventure markers return true, while taps return false.
         */
        @Override
        public boolean onLongPress(int index, AdventureMarker marker) {
            return true;
        }
    }


    /**
     * Returns null when SvgBitmap has no symbol for the name, so the start and stop markers can be
     * null.
     */
    private MarkerSymbol createMarker(String iconName, MarkerSymbol.HotspotPlace hotspot) {

        org.oscim.android.canvas.AndroidBitmap bitmap = SvgBitmap.symbolFor(iconName, SvgBitmap.ViewType.Medium);
        if (bitmap == null)
            return null;

        return new MarkerSymbol(bitmap, hotspot);

    }


    private void setupMap() {

        // Without all flags set, no map or layer is created, and getMap and getMapView return
        // null.
        if (!AppBase.getInstance().isAllFlagsSet())
            return;

        mapMarker = SvgBitmap.markerSymbol((Adventure)null, SvgBitmap.ViewType.Map);
        startMarker = createMarker("adventures/flag_start", MarkerSymbol.HotspotPlace.LOWER_LEFT_CORNER);
        stopMarker = createMarker("adventures/flag_stop", MarkerSymbol.HotspotPlace.LOWER_LEFT_CORNER);

        mapView = (MapView) super.findViewById(R.id.mapView);

        restoreMapPosition(mapView);

        loadMap(Preferences.getTileSource());

        // Added after loadMap, so the adventure and POI layers draw above every base layer.
        adventureLayer = new AdventureLayer(map);
        this.map.layers().add(adventureLayer);

        markerLayer = new PoiLayer<>(mapView, markerEventHandler);
        this.map.layers().add(markerLayer);

    }


    /**
     * Inserts at a fixed index so base layers keep their order beneath the overlays. Silently
     * skipped while map is null.
     */
    private void addLayer(int index, org.oscim.layers.Layer layer) {

        if (this.map == null)
            return;

        this.map.layers().add(index, layer);

    }


    private void init(Context context) {

        LayoutInflater inflater = LayoutInflater.from(context);

        inflater.inflate(R.layout.control_map, this, true);

        setupMap();

    }


    private void loadMap(String value) {

        if (this.map == null)
            return;

        if (!AppBase.getInstance().isAllFlagsSet())
            return;

        int baseIndex = 0;

        Preferences.setTileSource(value);

        MapTileSource tileSource = MapRegistry.getInstance().getMap(value);

        // A raster source gets a grid background at index 0 and the tile layer at index 1. Tiles
        // are served through a CachedTileSource backed by a TileFileCache.
        if (tileSource.getMapType() == Shared.MapType.Raster) {

            org.oscim.renderer.MapRenderer.setBackgroundColor(-4079170);

            this.tileCache = new TileFileCache();
            this.rasterSource = new CachedTileSource(this.tileCache, tileSource);

            this.rasterSource.setCacheSize(16384L);
            tileSource.setCache(this.rasterSource);

            this.backgroundLayer = new org.oscim.layers.TileGridLayer(this.map, -4802893, 2.4f, 12);
            this.rasterLayer = new GestureTileLayer(this.map, tileSource, 4);
            this.rasterLayer.setListener(this);

            addLayer(0, this.backgroundLayer);
            addLayer(1, this.rasterLayer);

        }
        else {

            // Switching to a vector source drops the raster cache references.
            if (this.rasterSource != null) {
                this.rasterSource = null;
            }

            if (this.tileCache != null) {
                this.tileCache = null;
            }

            org.oscim.renderer.MapRenderer.setBackgroundColor(-789521);

            TileSource vectorTileSource;

            // VTM online sources use an SQLite tile cache named after the application tag. Other
            // vector sources read a map file, with labels in the default locale's language.
            if (tileSource.getMapType() == Shared.MapType.VectorVtm) {

                vectorTileSource = new org.oscim.tiling.source.oscimap4.OSciMap4TileSource();

                SqliteTileCache cache = new SqliteTileCache(this.getContext(), "osm", Shared.AppConfig.getApplicationTag() + ".map");
                cache.setCacheSize(4096L);

                ((org.oscim.tiling.source.oscimap4.OSciMap4TileSource) vectorTileSource).setCache(cache);
            }
            else {

                vectorTileSource = new MapFileTileSource();
                ((MapFileTileSource) vectorTileSource).setPreferredLanguage(LocaleDefaults.getDefaultLocale().getLanguage());
                ((MapFileTileSource) vectorTileSource).setMapFile(tileSource.getMapFile());

                // If VectorMapProvider finds an extra file for this map, it gets its own layer and
                // shifts the building and label layers up by one.
                File file = VectorMapProvider.getAdcFile(tileSource.getMapFile());

                if (file != null) {
                    MapFileTileSource source = new MapFileTileSource();
                    source.setMapFile(file.getAbsolutePath());
                    mapFileLayer = new MapLayerUpdater(this.map, source);
                    baseIndex++;
                }

            }

            this.vectorLayer = new MapLayerUpdater(this.map, vectorTileSource);
            this.vectorLayer.setListener(this);

            this.buildingLayer = new org.oscim.layers.tile.buildings.BuildingLayer(this.map, this.vectorLayer);
            this.labelLayer = new org.oscim.layers.tile.vector.labeling.LabelLayer(this.map, this.vectorLayer);

            // Resulting order with the extra file: vector 0, extra 1, buildings 2, labels 3.
            // Without it: vector 0, buildings 1, labels 2.
            addLayer(0, this.vectorLayer);

            if (this.mapFileLayer != null) {
                addLayer(1, this.mapFileLayer);
            }

            addLayer(baseIndex + 1, this.buildingLayer);
            addLayer(baseIndex + 2, this.labelLayer);

            setTheme(tileSource);

        }

        org.oscim.core.MapPosition mapPosition = this.map.getMapPosition();

        // Clamps the current zoom to the source's maximum before the map is cleared and redrawn;
        // e.g. zoom 19 on a source with maximum 17 becomes 17.
        if (mapPosition.zoomLevel > tileSource.getMaxZoom()) {
            mapPosition.setZoomLevel(tileSource.getMaxZoom());
            this.map.setMapPosition(mapPosition);
        }

        this.map.clearMap();
        this.map.updateMap(true);

    }


    /**
     * Restore the previous map position, or zoom to the adventure boundary.
     *
     * @param mapView	The map.
     */
    private final void restoreMapPosition(MapView mapView) {
        // Sets the map field that loadMap, setTheme and addLayer depend on, so this must run
        // before them.
        this.map = mapView.map();

        org.oscim.core.MapPosition mapPosition = Preferences.getMapPosition();

        // A stored position is used only when getLatitude() and getLongitude() are both nonzero; otherwise the
        // adventure boundary is tried.
        if (mapPosition.getLatitude() != 0 && mapPosition.getLongitude() != 0) {
            this.map.setMapPosition(mapPosition);
        }
        else {
            // try to find a boundary
            final BoundingBox boundingBox = Preferences.getInstance().getAdventureBoundary();

            if (boundingBox != null) {
                // new Handler() needs a Looper on the calling thread. The fit to the boundary runs
                // 1000 ms later and animates over 1000 ms, capped by the maximum animation duration.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        map.animator().animateTo(Math.min(1000L, animationDuration), boundingBox);
                    }
                }, 1000);
            }

        }

    }


    /**
     * Loads the default theme and scales its text by the stored vector font scale. Raster sources
     * keep no theme.
     */
    private void setTheme(MapTileSource tileSource) {

        if (this.map == null)
            return;

        if (tileSource.getMapType() == Shared.MapType.Raster)
            return;

        org.oscim.theme.IRenderTheme theme = org.oscim.theme.ThemeLoader.load(Themes.DEFAULT);
        theme.scaleTextSize(Preferences.getInstance().getVectorMapFontScale());
        this.map.setTheme(theme, true);

    }


    /**
     * Null when setupMap skipped map creation.
     */
    public org.oscim.map.Map getMap() {
        return map;
    }


    public MapView getMapView() {
        return mapView;
    }


    /**
     * Caps the boundary-fit animation, which never exceeds 1000 ms: 500 gives a 500 ms fit, 3000
     * gives 1000 ms.
     */
    public void setMaxAnimationDuration(int value) {
        this.animationDuration = value;
    }


}
