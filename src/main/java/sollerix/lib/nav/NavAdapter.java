// List adapter for a navigation drawer: each NavItem builds its own row.
package sollerix.lib.nav;

import sollerix.lib.R;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Shows a list of NavItem rows. With disableSeparators, rows that report the id action_sep
 * (separators and spinner rows) cannot be clicked.
 */
public class NavAdapter extends BaseAdapter {
    private Context _context;
    private ArrayList<NavItem> _items;
    private boolean _disableSeparators;

    public NavAdapter(Context context, ArrayList<NavItem> items, boolean disableSeparators) {
        _context = context;
        _items = items;
        _disableSeparators = disableSeparators;
    }

    @Override
    public int getCount() {
        return _items.size();
    }

    @Override
    public Object getItem(int position) {
        return _items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return _items.get(position).getItemId();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return !_disableSeparators;
    }

    @Override
    public boolean isEnabled(int position) {
        return !_disableSeparators || getItemId(position) != R.id.action_sep;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return _items.get(position).getView(_context, position, convertView, parent);
    }
}
