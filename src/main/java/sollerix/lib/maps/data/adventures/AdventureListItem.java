/*
 * One row of a sectioned adventure list: either a header that carries only a title, or an entry
 * that carries an adventure. A new item is a non-header with a null title and a null adventure.
 */
package sollerix.lib.maps.data.adventures;

public class AdventureListItem {
    private boolean header;
    private String title;
    private Adventure adventure;

    public void setAdventure(Adventure value) {
        adventure = value;
    }

    public void setTitle(String text) {
        title = text;
    }

    public void setHeader(boolean value) {
        header = value;
    }

    public boolean isHeader() {
        return header;
    }

    public String getTitle() {
        return title;
    }

    public Adventure getAdventure() {
        return adventure;
    }
}
