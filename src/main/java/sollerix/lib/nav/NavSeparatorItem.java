/*
 * A navigation row that shows a single trimmed title as a section separator. Its title resource is
 * resolved at construction, and getView rebinds the title on every call.
 */
package sollerix.lib.nav;

import sollerix.lib.AppBase;
import sollerix.lib.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class NavSeparatorItem extends NavItem {
    /**
     * Set at construction so the constructor's setTitleRes can resolve the string. getView later
     * replaces it with the caller's context.
     */
    private Context _context = AppBase.getContext();
    private final int _layoutId = sollerix.lib.R.layout.list_item_nav_sep;
    private TextView _titleTextView;
    private String _title = "";

    public NavSeparatorItem(int titleRes) {
        setTitleRes(titleRes);
    }

    @Override
    public long getItemId() {
        // Returns the fixed action_sep id, which SpinnerItem also returns.
        return R.id.action_sep;
    }

    @Override
    public View getView(Context context, int position, View convertView, ViewGroup parent) {
        _context = context;

        // Reinflates only when convertView is null or its id differs from the separator layout id.
        if (convertView == null || convertView.getId() != _layoutId) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(_layoutId, null);
        }

        // Unlike NavMenuItem, the title view is looked up and set on every call, including reused
        // views.
        _titleTextView = (TextView) convertView.findViewById(sollerix.lib.R.id.txtTitle);
        setTitle(_title);
        return convertView;
    }

    public void setTitleRes(int titleRes) {
        String title = _context.getString(titleRes);
        setTitle(title);
    }

    /**
     * Null becomes an empty string and surrounding whitespace is removed before it is stored or
     * shown.
     */
    public void setTitle(String title) {
        _title = title == null ? "" : title;
        _title = _title.trim();
        if (_titleTextView == null)
            return;
        _titleTextView.setText(_title);
    }



}
