/*
 * A navigation list row with an icon, a title and an optional description. Setters store the
 * value. Once getView has inflated and bound the row views, the setters also push the value to
 * those views, so changes after binding show without another getView. A description that is empty
 * after trimming hides the description view.
 */
package sollerix.lib.nav;

import sollerix.lib.AppBase;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class NavMenuItem extends NavItem {
    private Context _context;

    private int _itemId;
    private ImageView _icon;
    private TextView _titleTextView;
    private TextView _descriptionTextView;
    /**
     * The layout can be replaced by the three-argument constructor. _defaultLayoutId keeps the
     * initial value.
     */
    private int _layoutId = sollerix.lib.R.layout.list_item_nav_menu;
    private int _defaultLayoutId = _layoutId;
    private int _iconRes = 0;
    private String _title = "";
    private String _description = "";
    /**
     * Integer.MAX_VALUE means "no custom color". Those colors are applied only when they differ
     * from it.
     */
    private int _titleColor = Integer.MAX_VALUE;
    private int _descriptionColor = Integer.MAX_VALUE;

    public NavMenuItem(int itemId, int iconRes, int titleRes) {
        this(itemId, iconRes, titleRes, 0);
    }

    /**
     * _context is assigned first because setTitleRes and setDescriptionRes resolve strings through
     * it. A descriptionRes of 0 means no description.
     */
    public NavMenuItem(int itemId, int iconRes, int titleRes, int descriptionRes) {
        _context = AppBase.getContext();
        _itemId = itemId;
        setIconRes(iconRes);
        setTitleRes(titleRes);
        setDescriptionRes(descriptionRes);
    }

    /**
     * Takes the title text directly, with no resource lookup and no trimming, and uses the given
     * layout. A null title becomes an empty string.
     */
    public NavMenuItem (int itemId, String title, int layoutResId) {
        _itemId = itemId;
        _title = title == null ? "" : title;
        _layoutId = layoutResId;
    }

    /**
     * Does nothing until getView has bound a description view.
     */
    private void updateDescriptionView() {
        if (_descriptionTextView == null)
            return;
        if (_description.length() == 0) {
            _descriptionTextView.setVisibility(View.GONE);
        } else {
            _descriptionTextView.setText(_description);
            _descriptionTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public long getItemId() {
        return _itemId;
    }


    @Override
    public View getView(Context context, int position, View convertView, ViewGroup parent) {
        _context = context;

        if (convertView == null || convertView.getId() != _layoutId) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(_layoutId, null);

            convertView.setBackgroundResource(sollerix.lib.R.drawable.listview_selector);

            _icon = (ImageView) convertView.findViewById(sollerix.lib.R.id.imgMenu);
            // An icon resource of 0 means no icon, so the image is left as the layout defines it.
            if (_iconRes != 0)
                _icon.setImageResource(_iconRes);

            _titleTextView = (TextView) convertView.findViewById(sollerix.lib.R.id.txtTitle);
            _titleTextView.setText(_title);

            _descriptionTextView = (TextView) convertView.findViewById(sollerix.lib.R.id.txtDescription);
            if (_titleColor != Integer.MAX_VALUE)
                _titleTextView.setTextColor(_titleColor);
            if (_descriptionColor != Integer.MAX_VALUE)
                _descriptionTextView.setTextColor(_descriptionColor);

            updateDescriptionView();
        }

        return convertView;
    }

    public void setIconRes(int iconRes) {
        _iconRes = iconRes;
        if (_icon == null)
            return;
        _icon.setImageResource(_iconRes);
    }

    /**
     * Null becomes an empty string and the text is trimmed. For example, "  Maps " is stored and
     * shown as "Maps".
     */
    public void setTitle(String title) {
        _title = title == null ? "" : title;
        _title = _title.trim();
        if (_titleTextView == null)
            return;
        _titleTextView.setText(_title);
    }

    public void setTitleRes(int titleRes) {
        // Resolves the string through the stored context.
        String title = _context.getString(titleRes);
        setTitle(title);
    }

    public void setDescription(String description) {
        _description = description == null ? "" : description;
        _description = _description.trim();
        updateDescriptionView();
    }

    public void setDescriptionRes(int descriptionRes) {
        // Zero means no description. The field is cleared and a bound view is hidden.
        if (descriptionRes == 0)
            setDescription("");
        else {
            String description = _context.getString(descriptionRes);
            setDescription(description);
        }
    }
}
