// A row of a navigation drawer list: its id and the view that shows it.
package sollerix.lib.nav;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the drawer rows. NavAdapter asks each row for its id and its view.
 */
public abstract class NavItem {
    public abstract long getItemId();

    public abstract View getView(Context context, int position, View convertView, ViewGroup parent);
}
