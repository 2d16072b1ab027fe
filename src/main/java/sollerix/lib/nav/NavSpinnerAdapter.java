/*
 * Spinner adapter over a NavItems collection. It reports the collection's size and ids, and hands
 * row rendering to NavItems.getView with one inflater created from the given context.
 */
package sollerix.lib.nav;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;

public class NavSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
    private NavItems _items;
    private LayoutInflater _inflater;

    public NavSpinnerAdapter(Context context, NavItems items) {
        super();
        _items = items;
        _inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return _items.size();
    }

    @Override
    public Object getItem(int position) {
        // Any exception from the lookup, such as an index outside the list, gives null instead.
        try {
            return _items.get(position);
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // Positions outside 0..size-1 give id 0 rather than an exception.
        if (position < 0 || position >= _items.size())
            return 0;
        return _items.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Dropdown views come from BaseAdapter, which by default uses getView as well.
        return _items.getView(_inflater, position, convertView, parent);
    }
}
