// Popup menu dialog: items with an icon, a title and an optional check mark; a click reports the item and closes it.
package sollerix.lib.controls.contextmenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Items are added before show. An icon of 0 shows no icon; None items show no check mark.
 */
public class ContextMenu extends DialogFragment {

    /**
     * None marks a plain item, and False or True marks a check item that is shown unchecked or
     * checked.
     */
    public enum CheckState { None, False, True }

    public interface OnItemClickListener {
        void onItemClick(int id, CheckState state);
    }

    /**
     * One menu row. Its id is what the listener gets, and its two resources are used as given.
     */
    private static class Item {
        int id;
        int iconRes;
        int titleRes;
        CheckState state;
    }

    /**
     * Optional; if it is not set, onCreateDialog uses the activity the fragment is attached to.
     */
    private Activity activity;
    /**
     * Rows are shown in the order they were added, so a row's position in the dialog is its index
     * here.
     */
    private ArrayList<Item> items = new ArrayList<>();
    private OnItemClickListener listener;

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * A plain item is a check item whose state is None.
     */
    public void addItem(int id, int iconRes, int titleRes) {
        addCheckItem(id, iconRes, titleRes, CheckState.None);
    }

    public void addCheckItem(int id, int iconRes, int titleRes, CheckState state) {
        Item item = new Item();
        item.id = id;
        item.iconRes = iconRes;
        item.titleRes = titleRes;
        item.state = state;
        items.add(item);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * A click on a check item reports its toggled state, for example False becomes True.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (activity == null) {
            activity = getActivity();
        }

        BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public Object getItem(int position) {
                return items.get(position);
            }

            @Override
            public long getItemId(int position) {
                // The adapter id is the caller's id, not the position.
                return items.get(position).id;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                Item item = items.get(position);
                // Items with state None get a plain one-line row, and all others get the row with
                // a check mark.
                TextView view = (TextView) LayoutInflater.from(activity).inflate(item.state == CheckState.None ?
                        android.R.layout.simple_list_item_1 : android.R.layout.simple_list_item_checked, parent, false);
                view.setText(item.titleRes);
                // An iconRes of 0 sets no drawable, so the row shows only its title.
                view.setCompoundDrawablesWithIntrinsicBounds(item.iconRes, 0, 0, 0);
                // Only the checked layout inflates a CheckedTextView, so only check items get a
                // mark set.
                if (view instanceof CheckedTextView) {
                    ((CheckedTextView) view).setChecked(item.state == CheckState.True);
                }
                return view;
            }
        };

        return new AlertDialog.Builder(activity)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the position in the adapter, and that is also the index into
                        // items.
                        Item item = items.get(which);
                        // The state stored for the item is left as it was; only the toggled value
                        // goes to the listener, so True is reported as False. To show the new
                        // state, the caller has to add the items again.
                        CheckState state = item.state == CheckState.None ? CheckState.None :
                                (item.state == CheckState.True ? CheckState.False : CheckState.True);
                        // With no listener a click only closes the menu, because AlertDialog
                        // closes when a list item is clicked.
                        if (listener != null) {
                            listener.onItemClick(item.id, state);
                        }
                    }
                })
                .create();
    }
}
