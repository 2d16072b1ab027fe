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
import org.oscim.layers.g;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.layers.marker.c;
import org.oscim.tiling.f;
import org.oscim.tiling.source.mapfile.e;

/**
 * Preview map whose gesture callbacks all return false, leaving events unconsumed. It opens at the
 * saved position or the stored adventure boundary.
 */
public class MiniMap extends RelativeLayout implements GestureListener {

    private MarkerSymbol mapMarker, startMarker, stopMarker;

    private org.oscim.map.c map;

    private MapView mapView;

    private final int defaultAnimationDuration = 3000;

    private int animationDuration = defaultAnimationDuration;

    private MapLayerUpdater mapFileLayer, vectorLayer;

    private PoiLayer<c> markerLayer;
    private g backgroundLayer;
    private org.oscim.layers.tile.vector.labeling.b labelLayer;
    private GestureTileLayer rasterLayer;
    private CachedTileSource rasterSource;
    private TileFileCache tileCache;
    private org.oscim.layers.tile.buildings.a buildingLayer;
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


    @Override
    public boolean onTap(double latitude, double longitude, org.oscim.event.e point) {
        return false;
    }

    @Override
    public boolean onDoubleTap(double latitude, double longitude, org.oscim.event.e point) {
        return false;
    }

    @Override
    public boolean onLongPress(double latitude, double longitude, org.oscim.event.e point) {
        return false;
    }

    @Override
    public boolean onMapPress(double latitude, double longitude, org.oscim.event.e point) {
        return false;
    }


    private class MarkerEventHandler implements PoiLayer.PoiListener<PoiMarker> {

        @Override
        public boolean onItemSingleTap(int i, PoiMarker item) {
            return false;
        }

        @Override
        public boolean onItemLongPress(int i, PoiMarker item) {
            return false;
        }
    }


    private class LayerEventHandler
            implements ItemMarkerLayer2.ItemTapListener<AdventureMarker> {
        @Override
        public boolean onAdventureTap(int index, AdventureMarker marker) {
            return false;
        }
        @Override
        public boolean onAdventureLongPress(int index, AdventureMarker marker) {
            // The only handler that consumes its event: adventure long presses stop here.
            return true;
        }
    }


    private MarkerSymbol createMarker(String iconName, MarkerSymbol.HotspotPlace hotspot) {

        org.oscim.android.canvas.a bitmap = SvgBitmap.loadFromAsset(iconName, SvgBitmap.ViewType.Medium);
        if (bitmap == null)
            return null;

        return new MarkerSymbol(bitmap, hotspot);

    }


    private void setupMap() {

        // Until every AppBase flag is set nothing is built, and getMap and getMapView return null.
        if (!AppBase.getInstance().isAllFlagsSet())
            return;

        mapMarker = SvgBitmap.loadForAdventure((Adventure)null, SvgBitmap.ViewType.Map);
        startMarker = createMarker("adventures/flag_start", MarkerSymbol.HotspotPlace.LOWER_LEFT_CORNER);
        stopMarker = createMarker("adventures/flag_stop", MarkerSymbol.HotspotPlace.LOWER_LEFT_CORNER);

        // restoreMapPosition must run before loadMap because it assigns map, and loadMap returns
        // early while map is null.
        mapView = (MapView) super.findViewById(R.id.mapView);

        restoreMapPosition(mapView);

        loadMap(Preferences.getTileSource());

        // Added after loadMap, so these come after the base layers in the layer list.
        adventureLayer = new AdventureLayer(map);
        this.map.l().add(adventureLayer);

        markerLayer = new PoiLayer<>(mapView, markerEventHandler);
        this.map.l().add(markerLayer);

    }


    private void addLayer(int index, org.oscim.layers.d layer) {

        if (this.map == null)
            return;

        this.map.l().add(index, layer);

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

        // The choice is saved as the preference before the source is looked up and applied.
        Preferences.setTileSource(value);

        MapTileSource tileSource = MapRegistry.getInstance().findSource(value);

        if (tileSource.getMapType() == Shared.MapType.Raster) {

            org.oscim.renderer.h.a(-4079170);

            this.tileCache = new TileFileCache();
            this.rasterSource = new CachedTileSource(this.tileCache, tileSource);

            this.rasterSource.onTick(16384L);
            tileSource.getTileUrl(this.rasterSource);

            this.backgroundLayer = new org.oscim.layers.g(this.map, -4802893, 2.4f, 12);
            this.rasterLayer = new GestureTileLayer(this.map, tileSource, 4);
            this.rasterLayer.setListener(this);

            // Background layer at index 0, raster tiles above it at 1.
            addLayer(0, this.backgroundLayer);
            addLayer(1, this.rasterLayer);

        }
        else {

            // Switching to a vector source drops the raster source and cache references.
            if (this.rasterSource != null) {
                this.rasterSource = null;
            }

            if (this.tileCache != null) {
                this.tileCache = null;
            }

            org.oscim.renderer.h.a(-789521);

            f vectorTileSource;

            if (tileSource.getMapType() == Shared.MapType.VectorVtm) {

                vectorTileSource = new org.oscim.tiling.source.a.a();

                // VTM tiles are cached in a SQLite database named from the application tag plus
                // ".map".
                SqliteTileCache cache = new SqliteTileCache(this.getContext(), "osm", Shared.AppConfig.getApplicationTag() + ".map");
                cache.onTick(4096L);

                ((org.oscim.tiling.source.a.a) vectorTileSource).a(cache);
            }
            else {

                vectorTileSource = new e();
                ((e) vectorTileSource).c(LocaleDefaults.getDefaultLocale().getLanguage());
                ((e) vectorTileSource).b(tileSource.getAttribution());

                File file = VectorMapProvider.getAdcFile(tileSource.getAttribution());

                // With a local file, its layer sits at index 1 and baseIndex shifts buildings and
                // labels up one. Without it: vector 0, buildings 1, labels 2. With it: vector 0,
                // file 1, buildings 2, labels 3.
                if (file != null) {
                    e source = new e();
                    source.b(file.getAbsolutePath());
                    mapFileLayer = new MapLayerUpdater(this.map, source);
                    baseIndex++;
                }

            }

            this.vectorLayer = new MapLayerUpdater(this.map, vectorTileSource);
            this.vectorLayer.setListener(this);

            this.buildingLayer = new org.oscim.layers.tile.buildings.a(this.map, this.vectorLayer);
            this.labelLayer = new org.oscim.layers.tile.vector.labeling.b(this.map, this.vectorLayer);

            addLayer(0, this.vectorLayer);

            if (this.mapFileLayer != null) {
                addLayer(1, this.mapFileLayer);
            }

            addLayer(baseIndex + 1, this.buildingLayer);
            addLayer(baseIndex + 2, this.labelLayer);

            setTheme(tileSource);

        }

        org.oscim.core.e mapPosition = this.map.j();

        // Only when the position exceeds tileSource.getMaxZoom() is it capped to that value and
        // reapplied.
        if (mapPosition.g > tileSource.getMaxZoom()) {
            mapPosition.a(tileSource.getMaxZoom());
            this.map.a(mapPosition);
        }

        this.map.i();
        this.map.a(true);

    }


    /**
     * Restore the previous map position, or zoom to the adventure boundary.
     *
     * @param mapView	The map.
     */
    private final void restoreMapPosition(MapView mapView) {
        this.map = mapView.a();

        org.oscim.core.e mapPosition = Preferences.getMapPosition();

        // A stored position is used only when h() and i() are both nonzero; otherwise the
        // adventure boundary is tried.
        if (mapPosition.h() != 0 && mapPosition.i() != 0) {
            this.map.a(mapPosition);
        }
        else {
            // try to find a boundary
            final BoundingBox boundingBox = Preferences.getInstance().getAdventureBoundary();

            if (boundingBox != null) {
                // new Handler() needs a Looper on the calling thread. The fit to the boundary runs
                // 1000 ms later and animates over 1000 ms.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        map.m().a(1000L, boundingBox);
                    }
                }, 1000);
            }

        }

    }


    private void setTheme(MapTileSource tileSource) {

        if (this.map == null)
            return;

        // Raster sources take no theme. Vector themes use the font scale from preferences.
        if (tileSource.getMapType() == Shared.MapType.Raster)
            return;

        org.oscim.theme.b theme = org.oscim.theme.g.a(Themes.DEFAULT);
        theme.a(Preferences.getInstance().getVectorMapFontScale());
        this.map.a(theme, true);

    }


    public org.oscim.map.c getMap() {
        return map;
    }


    public MapView getMapView() {
        return mapView;
    }


    public void setMaxAnimationDuration(int value) {
        this.animationDuration = value;
    }


}
