/*
 * Loads SVG assets and rasterizes them into bitmaps at a size chosen by view type. Adventure icons
 * are found by a path built from a view prefix, type code and difficulty; results are returned as
 * Android bitmaps or wrapped as map bitmaps or marker symbols. A missing stream or a failed decode
 * yields null, and each wrapper passes that null on.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.maps.data.adventures.Adventure;

import android.graphics.Bitmap;

import java.io.InputStream;

public class SvgBitmap
{
    private static PoiType poiType = PoiType.Osm;

    public enum PoiType
    {
        Sollerix,
        Osm
    }
    public enum ViewType
    {
        Big, Medium, Small, Map, RoundMap, Emulation, SiteButton
    }

    /**
     * All seven view types are matched, so the final 20 is returned only for a null type.
     */
    public static float getSize(ViewType type)
    {
        if (type == ViewType.Small)
            return 25f;
        if (type == ViewType.Emulation)
            return 40f;
        if (type == ViewType.Map)
            return 30f;
        if (type == ViewType.RoundMap)
            return 35f;
        if (type == ViewType.Big)
            return 60f;
        if (type == ViewType.Medium)
            return 30f;
        if (type == ViewType.SiteButton)
            return 350f;

        return 20;
    }

    /**
     * Uses the Big path prefix but the Small size; e.g. type 3, difficulty 2 loads
     * "adventures/view_3_2.svg" at size 25.
     */
    public static Bitmap adventureBitmap(int type, int difficulty) {
        return loadBitmap("adventures/" + prefixFor(ViewType.Big) + type + "_" + difficulty, ViewType.Small);
    }

    public static Bitmap adventureBitmap(int type, int difficulty, ViewType viewType) {
        return loadBitmap("adventures/" + prefixFor(viewType) + type + "_" + difficulty, viewType);
    }

    /**
     * Returns null for a null stream or when decoding throws; the stream is closed either way.
     */
    public static Bitmap decodeStream(InputStream is, float size)
    {
        if (is == null)
            return null;

        Bitmap b = null;
        try {
            // Scale is dpi over 160 (320 dpi gives 2.0) and the size is passed squared, e.g. Small
            // 25 gives 625.
            b = org.oscim.android.canvas.AndroidSvgBitmap.getResourceBitmap(is,
                    org.oscim.backend.CanvasAdapter.dpi / 160.0F,
                    size * size, 0, 0, 100);
        }
        catch (Exception ex)
        {
        }
        // Runs after the decode whether it succeeded or not; close errors are ignored.
        try {
            is.close();
        }
        catch (Exception ex)
        {
        }
        return b;
    }

    public static Bitmap decodeStream(InputStream is, ViewType type)
    {
        return decodeStream(is, getSize(type));
    }

    public static org.oscim.android.canvas.AndroidBitmap symbolFor(String symbol, float size)
    {
        Bitmap bmp = loadBitmap(symbol, size);
        if (bmp == null)
            return null;

        return new org.oscim.android.canvas.AndroidBitmap(bmp);
    }

    public static org.oscim.android.canvas.AndroidBitmap symbolFor(String symbol, ViewType type)
    {
        Bitmap bmp = loadBitmap(symbol, type);
        if (bmp == null)
            return null;

        return new org.oscim.android.canvas.AndroidBitmap(bmp);
    }

    public static org.oscim.layers.marker.MarkerSymbol markerSymbol(Adventure adventure, ViewType viewType) {
        Bitmap src = bitmapFor(adventure, viewType);
        if (src == null)
            return null;
        // Emulation markers are anchored at their bottom center, all others at the center.
        org.oscim.layers.marker.MarkerSymbol.HotspotPlace place =
                viewType == ViewType.Emulation ? org.oscim.layers.marker.MarkerSymbol.HotspotPlace.BOTTOM_CENTER : org.oscim.layers.marker.MarkerSymbol.HotspotPlace.CENTER;

        return new org.oscim.layers.marker.MarkerSymbol(new org.oscim.android.canvas.AndroidBitmap(src), place);
    }
    /**
     * Without an adventure, type 11 is used with difficulty 0 for Emulation and 1 otherwise;
     * Emulation always uses difficulty 0. E.g. type code 5, difficulty 2, Map loads
     * "adventures/map_5_2.svg" at 30.
     */
    public static Bitmap bitmapFor(Adventure adventure, ViewType viewType) {
        int difficulty = viewType == ViewType.Emulation ? 0 : 1;
        int type = 11;
        if (adventure != null) {
            type = adventure.getType().getCode();
            if (viewType != ViewType.Emulation)
                difficulty = adventure.getDifficulty();
        }
        return adventureBitmap(type, difficulty, viewType);
    }
    public static Bitmap loadBitmap(String symbol, float size)
    {
        // The ".svg" extension is appended here; a null stream makes decodeStream return null.
        InputStream is = org.oscim.android.AndroidAssets.readFileAsStream(symbol + ".svg");
        return SvgBitmap.decodeStream(is, size);
    }

    public static Bitmap loadBitmap(String symbol, ViewType type)
    {
        return loadBitmap(symbol, getSize(type));
    }

    private static String prefixFor(ViewType type) {
        // Only Big uses the "view_" prefix; every other view type gets "map_".
        return type == ViewType.Big ? "view_" : "map_";
    }
}
