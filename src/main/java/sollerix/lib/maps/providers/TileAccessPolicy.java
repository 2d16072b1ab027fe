/*
 * Decides, from static settings shared across the whole process, whether a tile may be downloaded.
 * configure records the region bounds. isTileAllowed runs its checks in order, and the first one
 * that applies decides the result.
 */
package sollerix.lib.maps.providers;

import sollerix.lib.DebugFlags;
import sollerix.lib.Shared;
import sollerix.lib.download.BoundingBox;

import org.oscim.core.Tile;

public class TileAccessPolicy {
    private static boolean enabled = true;

    public static void setEnabled(boolean enabled) {
        TileAccessPolicy.enabled = enabled;
    }

    private static boolean customBounds = false;
    private static org.oscim.core.BoundingBox bb;

    public static void configure(BoundingBox boundingBox)
    {
        // For the Sites app type without a region override, bounds are switched off; any earlier
        // bb stays in place but is not used.
        if(Shared.AppConfig.getAppType() == Shared.AppType.Sites && !Shared.AppConfig.isMapOverrideRegionDownload())
        {
            customBounds = false;
            return;
        }

        if(boundingBox != null && boundingBox.isValid())
        {
            bb = boundingBox.scale(3_000);
            customBounds = true;
        }
        else
        {
            customBounds = false;
        }
    }

    public static boolean isTileAllowed(Tile tile)
    {
        // enabled starts as true, so until setEnabled(false) is called every tile passes here and
        // no later check runs.
        if(enabled)
            return true;

        if(DebugFlags.isTileLimit())
            return true;

        // Tiles with zoomLevel at or below 14 pass without a bounds check.
        if(tile.zoomLevel <= 14)
            return true;

        if(!Shared.AppConfig.isMapLimitToBoundary())
            return true;

        if(tile == null)
            return false;

        if(!customBounds)
            return true;

        // This is reached only above zoom 14, with boundary limiting and custom bounds both on.
        // The tile passes if its box intersects the scaled region.
        return tile.getBoundingBox().intersects(bb);
    }

}
