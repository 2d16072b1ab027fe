// A list of NavEntry choices that builds the row of each one.
package sollerix.lib.nav;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Entries shown by NavSpinnerAdapter. A subclass decides how a row looks.
 */
public abstract class NavItems extends ArrayList<NavEntry> {
    public abstract View getView(LayoutInflater inflater, int position, View convertView, ViewGroup parent);
}
