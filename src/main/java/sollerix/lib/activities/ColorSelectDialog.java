/*
 * Shows a cancelable list of the distinct colours stored in the tracks table as swatches and
 * reports the tapped colour to a listener. onCreateDialog builds the dialog with the wait frame
 * showing, then starts LoadColorsTask. That task reads the colours on a worker thread, builds a
 * ColorAdapter and hands it back on the main thread to showAdapter, which swaps the wait frame for
 * the list. A tap goes through onColorSelected to the listener and closes the dialog. The listener
 * only hears about the choice if setListener was called before the tap.
 */
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

public class ColorSelectDialog extends DialogFragment {
    /**
     * Optional; while null, a tap only closes the dialog.
     */
    private ColorSelectListener listener;
    /**
     * Captured in onCreateDialog before the load task starts, because the task builds its adapter
     * with this context.
     */
    private Activity activity;

    private ListView list;
    private FrameLayout waitFrame;
    /**
     * Stays null until LoadColorsTask finishes; list taps can only happen after that, since the
     * list is hidden until then.
     */
    private ColorAdapter adapter;

    /**
     * Reached only from a list click, so adapter is already set. dismiss() is called even when there is
     * no listener.
     */
    private void onColorSelected(int pos) {
        if (this.listener != null) {
            this.listener.onColorChosen(this.adapter.getColor(pos));
        }
        super.dismiss();
    }

    /**
     * Runs on the main thread from onPostExecute. It needs list and waitFrame, which are assigned
     * in onCreateDialog before the task is started.
     */
    private void showAdapter(ColorAdapter adapter) {
        this.adapter = adapter;
        this.list.setAdapter(this.adapter);
        this.list.setVisibility(View.VISIBLE);
        this.waitFrame.setVisibility(View.GONE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        this.activity = super.getActivity();
        LayoutInflater inf = LayoutInflater.from(this.activity);

        View view = inf.inflate(R.layout.dialog_list_wait, null);
        this.waitFrame = (FrameLayout) view.findViewById(R.id.frameWait);
        this.list = (ListView) view.findViewById(R.id.list);
        // Removes the dividers so the swatches sit next to each other.
        this.list.setDivider(null);
        this.list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                onColorSelected(position);
            }
        });

        AlertDialog.Builder bld = new AlertDialog.Builder(this.activity);
        bld.setView(view);
        bld.setCancelable(true);
        bld.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Closes the dialog without notifying the listener.
                dismiss();
            }
        });

        View title = DialogTitles.createTitleView(inf, R.drawable.ic_launcher, this.activity.getString(R.string.menu_select));
        bld.setCustomTitle(title);

        AlertDialog dlg = bld.create();
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(true);
        dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Started last, after every view field is assigned, so showAdapter finds them set. A new
        // load starts each time the dialog is created.
        new LoadColorsTask(this).execute();

        return dlg;
    }

    public void setListener(ColorSelectListener listener) {
        this.listener = listener;
    }

    public interface ColorSelectListener {
        public abstract void onColorChosen(int color);
    }

    private class LoadColorsTask extends AsyncTask<Void, Void, ColorAdapter> {
        /**
         * Back-reference used for the adapter context and to call showAdapter.
         */
        ColorSelectDialog owner;

        LoadColorsTask(ColorSelectDialog owner) {
            this.owner = owner;
        }

        @Override
        protected ColorAdapter doInBackground(Void... params) {
            // Runs off the main thread, so the database query does not block the UI.
            return this.loadColors(params);
        }

        @Override
        protected void onPostExecute(ColorAdapter result) {
            // Runs on the main thread, where touching the list is allowed.
            this.applyAdapter(result);
        }

        protected ColorAdapter loadColors(Void... params) {
            RetryingDatabase db = DatabaseManager.getAppPrimary();
            // One row per distinct colour value. The query has no ORDER BY, so the list order is
            // whatever the database returns.
            Cursor c = db.rawQuery("select distinct(color) from tracks", null);
            // The array is sized from the row count and filled in cursor order. With 3 rows,
            // moveToNext steps from before the first row to rows 0, 1 and 2.
            int num = c.getCount();
            int[] colors = new int[num];
            for (int i = 0; i < num; i++) {
                c.moveToNext();
                colors[i] = c.getInt(0);
            }
            // The cursor is closed before the database handle it came from.
            c.close();
            db.close();
            return new ColorAdapter(this.owner.activity, colors);
        }

        protected void applyAdapter(ColorAdapter adapter) {
            this.owner.showAdapter(adapter);
        }
    }

    private class ColorAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private int[] colors;

        /**
         * Keeps the given array reference; positions index straight into it.
         */
        ColorAdapter(Context context, int[] colors) {
            this.inflater = LayoutInflater.from(context);
            this.colors = colors;
        }

        public int getColor(int position) {
            return this.colors[position];
        }

        @Override
        public int getCount() {
            return this.colors.length;
        }

        @Override
        public Object getItem(int position) {
            return this.colors[position];
        }

        @Override
        public long getItemId(int position) {
            // The row id is just the position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup arg2) {
            // A recycled view is reused only if it was built for this same position. For example,
            // a view made for position 0 and offered for position 5 is dropped and a fresh one is
            // inflated.
            ColorViewHolder holder = null;
            if (convertView != null) {
                holder = (ColorViewHolder) convertView.getTag();
                if (holder.position != position) {
                    convertView = null;
                    holder = null;
                }
            }
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.list_item_color, null);
                holder = new ColorViewHolder();
                holder.position = position;
                holder.swatch = (ImageView) convertView.findViewById(R.id.img);
                convertView.setTag(holder);
            }
            // Set on every call, so both reused and new rows show the colour for this position.
            holder.swatch.setBackgroundColor(this.colors[position]);
            return convertView;
        }

        /**
         * Caches the swatch view and the position the row was inflated for, which getView
         * compares.
         */
        private class ColorViewHolder {
            int position;
            ImageView swatch;
        }
    }
}
