/*
 * A list of navigation entries drawn as icon-and-title rows from a single layout. It also holds
 * the index of the selected entry.
 */
package sollerix.lib.nav;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class NavMenuList extends NavItems {
    /**
     * Starts at 0 and is changed only through setSelected or direct field access.
     */
    public int _selected = 0;

    /**
     * A failed lookup of the entry is only logged. A non-null convertView is always reused and
     * just rebound with the entry's icon and title.
     */
    @Override
    public View getView(LayoutInflater inflater, int position, View convertView, ViewGroup parent) {
        NavEntry item = null;
        try {
            item = super.get(position);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (convertView == null) {
            convertView = inflater.inflate(sollerix.lib.R.layout.list_item_nav_tracking_item, null);
            convertView.setBackgroundResource(sollerix.lib.R.drawable.listview_selector);
        }
        ImageView icon = (ImageView) convertView.findViewById(sollerix.lib.R.id.imgMenu);
        icon.setImageResource(item.getIconRes());
        TextView title = (TextView) convertView.findViewById(sollerix.lib.R.id.txtTitle);
        title.setText(item.getTitle());
        return convertView;
    }

    public int getSelected() {
        return _selected;
    }

    public void setSelected(int selected) {
        _selected = selected;
    }
}
