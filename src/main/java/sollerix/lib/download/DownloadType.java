/*
 * Describes one downloadable item, such as a list of adventures, a single adventure or a photo,
 * with its size, display names, status flags and a web query URL. The constructor builds the URL,
 * and each setBounds call rebuilds it from a bounding box and an adventure, so getUrl reflects the
 * most recent of these calls.
 */
package sollerix.lib.download;

import sollerix.lib.AppBase;
import sollerix.lib.Shared;
import sollerix.lib.maps.data.adventures.Adventure;

import android.annotation.SuppressLint;

public class DownloadType
{
    public Type type;
    public long size;
    public String displayName;
    public String groupName;
    public String sortKey;
    public boolean pending;
    public boolean complete;
    private String url;
    private org.oscim.core.BoundingBox boundingBox;
    private Adventure adventure;

    public DownloadType(Type type, String groupName, String sortKey, long size, String displayName)
    {
        this.type = type;
        this.size = size;
        this.displayName = displayName;
        this.groupName = groupName;
        this.sortKey = sortKey;
        // Bounds and adventure are still null here, so the URL starts out as the tag query.
        buildUrl();
    }

    /**
     * Formats a coordinate with five decimals and a dot separator for the web query.
     */
    @SuppressLint("DefaultLocale")
    private String formatCoordinate(double value)
    {
        // Example: 8.5 gives "8.50000" ("8,50000" in a comma locale, then turned into "8.50000")
        // and becomes "8.50000000001" after the fixed suffix is added.
        return String.format("%.05f", value).replace(',', '.') + "000001";
    }

    private void buildUrl()
    {
        // For the Adventures type, the bounding-box query is used only when maps are disabled, the
        // app is not of the listed app type and bounds are set; otherwise the tag query is used.
        if (type == Type.Adventures)
        {
            if (AppBase.getInstance().areMapsEnabled()
                    || Shared.AppConfig.getAppType() == Shared.AppType.TopoNavigator
                    || boundingBox == null)
            {
                url = buildTagUrl();
            }
            else
            {
                url = String.format("http://adventure-maps.example/guide/php/get_adventures_in_bbox.php?bbox=%s",
                        String.format("%s,%s,%s,%s",
                                formatCoordinate(boundingBox.getMinLongitude()),
                                formatCoordinate(boundingBox.getMinLatitude()),
                                formatCoordinate(boundingBox.getMaxLongitude()),
                                formatCoordinate(boundingBox.getMaxLatitude())
                        ));
            }
        }
        else
        {
            // Other types, Photo included, read a single adventure by its web path once setBounds
            // has supplied one; until then they fall back to the tag query.
            if (adventure != null)
            {
                url = String.format("http://adventure-maps.example/guide/php/read_adventure.php?name=%s", adventure.getWebPath());
            }
            else
            {
                url = buildTagUrl();
            }
        }
    }

    private String buildTagUrl()
    {
        return String.format("http://adventure-maps.example/guide/php/get_adventures_by_tag_android.php?tag=%s", Shared.AppConfig.getApplicationTag());
    }

    public String getUrl()
    {
        return url;
    }

    /**
     * Either argument may be null; the URL is rebuilt immediately.
     */
    public void setBounds(org.oscim.core.BoundingBox bounds, Adventure adventure)
    {
        boundingBox = bounds;
        this.adventure = adventure;
        buildUrl();
    }

    public enum Type
    {
        Adventures, Adventure, Photo;
    }
}
