// The entries of one sign container.
package sollerix.lib.signs;

import java.util.ArrayList;

public class SelectableItemList extends ArrayList<SignProperties> {
}
