/*
 * Shows a list of AppTagInfo items, optionally split into named groups, and hands the tapped item
 * to a listener. setGroupsAndListener has to run before onCreateDialog, because the adapter reads
 * the stored groups once, when the dialog is built. AdventureAdapter flattens the groups into Row
 * objects: a header row per group when there is more than one group, then one row per item. The
 * click handler maps the tapped position back to its item, calls the listener and dismisses the
 * dialog.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.R;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class AdventureChooserDialog extends DialogFragment {

    private SelectionListener listener;

    /**
     * The adapter copies these groups into rows when the dialog is created, so calling this again
     * afterwards leaves a list that is already shown unchanged.
     */
    public void setGroupsAndListener(NamedItemList[] groups, SelectionListener listener) {
        this.groups = groups;
        this.listener = listener;
    }

    /**
     * The listener is optional, and the dialog is dismissed either way.
     */
    private void selectItem(AppTagInfo item) {
        if (listener != null)
            listener.onItemSelected(item);

        super.dismiss();
    }

    private NamedItemList[] groups;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        Activity act = super.getActivity();
        LayoutInflater inflater = LayoutInflater.from(act);
        View view = inflater.inflate(R.layout.dialog_list, null);

        // With null groups the adapter has no rows, and the dialog shows only its title and Close
        // button.
        final AdventureAdapter adapter = new AdventureAdapter(act, groups);
        ListView listView = view.findViewById(R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()  {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is a row index, so a tap on a header row passes its null item to
                // selectItem.
                selectItem((AppTagInfo)adapter.getItem(position));
            }
        });
        listView.setAdapter(adapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setView(view);
        // Close only dismisses and does not call the listener; neither does back or an outside
        // tap.
        builder.setNegativeButton(R.string.label_close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dismiss();
            }
        });
        builder.setCancelable(true);

        builder.setCustomTitle(
            DialogTitles.createTitleView(inflater, R.drawable.ic_launcher, act.getString(R.string.app_name)));

        AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    private class RowList extends ArrayList<Row> {
    }
    
    /**
     * Exactly one of item and header is set, and item == null marks a header row, which decides
     * the layout and label in getView.
     */
    private class Row {
        private AppTagInfo item;
        private String header;
        
        Row(AppTagInfo item) {
            this.item = item;
        }

        Row(String header) {
            this.header = header;
        }
    }

    private class AdventureAdapter extends BaseAdapter {

        private RowList rows;
        private LayoutInflater inflater;

        AdventureAdapter(Context context, NamedItemList[] groups) {
            this.inflater = LayoutInflater.from(context);
            this.rows = buildRows(groups);
        }

        /**
         * Groups A{x, y} and B{z} give rows [A, x, y, B, z], while a single group gives just its
         * items with no header.
         */
        private RowList buildRows(NamedItemList[] groups) {
            RowList rows = new RowList();
            if (groups == null)
                return rows;
            int total = groups.length;
            for (NamedItemList list: groups) {
                if (total > 1)
                    rows.add(new Row(list.getName()));
                for (AppTagInfo info: list)
                    rows.add(new Row(info));
            }

            return rows;
        }

        public int getCount() {
            return rows.size();
        }

        public Object getItem(int position) {
            return rows.get(position).item;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * A recycled convertView is reused only if its holder was built for this same position.
         * Header and item rows use different layouts, so matching the position keeps the reused
         * layout right for the row.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View lv = null;
            ViewHolder vh = null;
            Row row = rows.get(position);

            if (convertView != null) {
                // Every view this adapter creates gets its ViewHolder tag at the setTag call
                // below, so the cast holds for recycled views.
                vh = (ViewHolder)convertView.getTag();
                if (vh.position == position)
                    lv = convertView;
            }

            if (lv == null) {
                lv = inflater.inflate(row.item == null ? R.layout.list_item_header : R.layout.list_item_application_tag, null);

                vh = new ViewHolder();
                vh.position = position;
                // Header layouts label through txtName and item layouts through txt; icon is
                // looked up only for item rows and stays null for headers.
                vh.label = lv.findViewById(row.item == null ? R.id.txtName : R.id.txt);
                if (row.item != null)
                    vh.icon = lv.findViewById(R.id.img);

                lv.setTag(vh);
            }

            if (row.item == null)
                vh.label.setText(row.header);
            else {
                vh.icon.setImageDrawable(row.item.getIcon());
                vh.label.setText(row.item.getName());
            }

            return lv;
        }
    
        /**
         * position records which row the view was inflated for, and getView checks it before
         * reusing a view.
         */
        private class ViewHolder {
            int position;
            TextView label;
            ImageView icon;
        }
    }

    public interface SelectionListener {
        void onItemSelected(AppTagInfo info);
    }
}
