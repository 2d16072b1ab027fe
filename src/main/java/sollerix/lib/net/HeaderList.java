// The extra headers WebClient adds to a request, in the order they were added.
package sollerix.lib.net;

import java.util.ArrayList;

public class HeaderList extends ArrayList<Header> {
    public HeaderList getHeaders() {
        return this;
    }
}
