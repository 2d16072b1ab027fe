/*
 * A list of AppTagInfo with a name that starts empty; nothing here changes it.
 */
package sollerix.lib.maps.data.adventures;

import java.util.ArrayList;

public class NamedItemList extends ArrayList<AppTagInfo> {
    private String name = "";

    public NamedItemList() {
        super();
    }

    public String getName() {
        return name;
    }
}
