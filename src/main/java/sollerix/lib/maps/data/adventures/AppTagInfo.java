// One application tag the app can switch to: tag, id, long and short text, and its icon.
package sollerix.lib.maps.data.adventures;

import android.graphics.drawable.Drawable;

public class AppTagInfo {
    private String tag;
    private int tagId;
    private String text;
    private String textShort;
    private Drawable icon;

    public AppTagInfo(String tag, int tagId, String text, String textShort, Drawable icon) {
        this.tag = tag;
        this.tagId = tagId;
        this.text = text;
        this.textShort = textShort;
        this.icon = icon;
    }

    public String getTag() {
        return tag;
    }

    public int getTagId() {
        return tagId;
    }

    public String getText() {
        return text;
    }

    public String getTextShort() {
        return textShort;
    }

    public Drawable getIcon() {
        return icon;
    }

    /**
     * The chooser lists a tag by its full text.
     */
    public String getName() {
        return text;
    }
}
