// One row of NearbyItems: a section heading, a "none" label, or a wrapped item.
package sollerix.lib.maps.data.adapters;

public class ListEntry {
    private long id;
    private String text;
    private Object item;
    private boolean header;
    private boolean noFavorites;

    /**
     * A section heading.
     */
    public ListEntry(long id, String text) {
        this.id = id;
        this.text = text;
        this.header = true;
    }

    /**
     * A label row, shown when a section has no items.
     */
    public ListEntry(long id, String text, boolean noFavorites) {
        this.id = id;
        this.text = text;
        this.noFavorites = noFavorites;
    }

    public ListEntry(long id, Object item) {
        this.id = id;
        this.item = item;
    }

    public long getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public Object getItem() {
        return item;
    }

    public boolean isHeader() {
        return header;
    }

    public boolean isNoFavorites() {
        return noFavorites;
    }
}
