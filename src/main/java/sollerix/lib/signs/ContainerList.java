// The sign containers (adventures, tracks, standalone) shown as groups in ActivitySigns.
package sollerix.lib.signs;

import java.util.ArrayList;

public class ContainerList extends ArrayList<SignContainer> {
}
