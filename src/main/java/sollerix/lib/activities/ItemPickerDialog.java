/*
 * Shows a cancelable list dialog of two or three fixed choices and reports the tapped row's
 * position to a registered listener. onCreateDialog inflates the list layout, fills it through
 * OptionsAdapter and wraps it in an AlertDialog with a custom title and a cancel button. A row tap
 * goes to onItemChosen, which notifies the listener and then dismisses. setListener must be called
 * before a tap for the choice to be delivered; with a null listener the tap only closes the
 * dialog.
 */
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class ItemPickerDialog extends android.support.v4.app.DialogFragment {

    private Activity activity;
    private OnItemPickedListener listener;

    /**
     * The position maps to OptionsAdapter's labels: 0 is color, 1 is activity and 2 is category,
     * which exists only when signs are supported. The listener is told first and the dialog is
     * dismissed either way.
     */
    private void onItemChosen(int which) {
        if (listener != null) {
            listener.onSelected(which);
        }
        super.dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        activity = super.getActivity();
        final LayoutInflater inflater = LayoutInflater.from(activity);
        View v = inflater.inflate(R.layout.dialog_list, null);

        ListView listView = (ListView) v.findViewById(R.id.list);
        listView.setAdapter(new OptionsAdapter(activity));
        listView.setDivider(null);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onItemChosen(position);
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(v);
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
        builder.setCustomTitle(DialogTitles.createTitleView(inflater, R.drawable.ic_launcher, activity.getString(R.string.menu_select)));

        AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        return dialog;
    }

    /**
     * Read-only adapter over labels built once in the constructor; item ids equal positions, which
     * is the value onItemChosen passes on.
     */
    private class OptionsAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private String[] labels;

        OptionsAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            boolean hasCategories = Shared.AppConfig.isSupportsSigns();
            // The array size follows the signs flag, so getCount returns 3 with categories and 2
            // without; the category label, when present, sits at index 2.
            this.labels = new String[hasCategories ? 3 : 2];
            this.labels[0] = context.getString(R.string.lbl_select_color);
            this.labels[1] = context.getString(R.string.lbl_select_activity);
            if (hasCategories) {
                this.labels[2] = context.getString(R.string.lbl_select_category);
            }
        }

        @Override
        public int getCount() {
            return labels.length;
        }

        @Override
        public Object getItem(int position) {
            return labels[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled row is reused when the list hands one in, and a new one is inflated only
            // otherwise; the text is set in both cases so a reused row never keeps an old label.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_general, null);
            }
            ((TextView) convertView.findViewById(R.id.txt)).setText(labels[position]);

            return  convertView;
        }
    }

    public void setListener(OnItemPickedListener listener) {
        this.listener = listener;
    }

    public interface OnItemPickedListener {
        void onSelected(int which);
    }

}
