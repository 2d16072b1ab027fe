/*
 * Lists the distinct activity types or track types found in the tracks table, each with an icon
 * and label, and reports the tapped type to a listener. setUseTrackTypes picks the mode before the
 * dialog is created. onCreateDialog builds the dialog with the wait frame showing and passes the
 * mode to LoadTypesTask, which queries on a worker thread and hands an adapter to showAdapter on
 * the main thread. A tap goes through onItemChosen to the listener method that matches the mode,
 * then closes the dialog.
 */
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.tracking.TrackType;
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
import android.widget.TextView;

public class TypeSelectDialog extends DialogFragment {
    private TypeSelectListener listener;
    private Activity activity;
    /**
     * False by default, which means activity types. It is read both when loading and when
     * reporting a tap, so it must be set before the dialog is created.
     */
    private boolean useTrackTypes;

    private ListView list;
    private FrameLayout waitFrame;
    /**
     * Null until LoadTypesTask finishes; the list is hidden until then.
     */
    private TypeAdapter adapter;

    /**
     * Which listener method runs follows the mode the list was loaded in. dismiss() is called even when
     * there is no listener.
     */
    private void onItemChosen(int pos) {
        if (this.listener != null) {
            int type = adapter.getType(pos);
            if (this.useTrackTypes) {
                this.listener.onTrackTypeSelected(type);
            } else {
                this.listener.onActivityTypeSelected(type);
            }
        }
        super.dismiss();
    }

    /**
     * Called on the main thread from onPostExecute. It relies on list and waitFrame being assigned
     * first in onCreateDialog.
     */
    private void showAdapter(TypeAdapter adapter) {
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
        // Removes the dividers between rows.
        this.list.setDivider(null);
        this.list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                onItemChosen(position);
            }
        });

        AlertDialog.Builder bld = new AlertDialog.Builder(this.activity);
        bld.setView(view);
        bld.setCancelable(true);
        bld.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Closes the dialog without calling the listener.
                dismiss();
            }
        });

        View title = DialogTitles.createTitleView(inf, R.drawable.ic_launcher, this.activity.getString(R.string.menu_select));
        bld.setCustomTitle(title);

        AlertDialog dlg = bld.create();
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(true);
        dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // The mode is passed as the task argument, so the background code reads its own copy
        // instead of the field.
        new LoadTypesTask(this).execute(this.useTrackTypes);

        return dlg;
    }

    public void setListener(TypeSelectListener listener) {
        this.listener = listener;
    }

    public void setUseTrackTypes(boolean useTypes) {
        this.useTrackTypes = useTypes;
    }

    public interface TypeSelectListener {
        public abstract void onActivityTypeSelected(int type);

        public abstract void onTrackTypeSelected(int type);
    }

    private class LoadTypesTask extends AsyncTask<Boolean, Void, TypeAdapter> {
        /**
         * Back-reference used for the adapter context and for showAdapter.
         */
        TypeSelectDialog owner;

        LoadTypesTask(TypeSelectDialog owner) {
            this.owner = owner;
        }

        @Override
        protected TypeAdapter doInBackground(Boolean... params) {
            // Runs off the main thread.
            return this.loadTypes(params);
        }

        @Override
        protected void onPostExecute(TypeAdapter result) {
            // Runs on the main thread.
            this.applyAdapter(result);
        }

        protected TypeAdapter loadTypes(Boolean... params) {
            // Unboxes the single mode argument passed to execute.
            boolean useTrackTypes = params[0];
            RetryingDatabase db = DatabaseManager.getAppPrimary();
            // Track mode leaves out type 0, while activity mode keeps every value, including 0.
            // Neither query sorts, so the row order is whatever the database returns.
            Cursor c = db.rawQuery(useTrackTypes
                            ? "select distinct(track_type) from tracks where track_type <> 0"
                            : "select distinct(act_type) from tracks"
                    , null);
            // The array is sized from the row count and filled one cursor row at a time.
            int num = c.getCount();
            int[] types = new int[num];
            for (int i = 0; i < num; i++) {
                c.moveToNext();
                types[i] = c.getInt(0);
            }
            c.close();
            db.close();
            // The adapter carries the mode so getView picks the matching icon and label source.
            return new TypeAdapter(this.owner.activity, types, useTrackTypes);
        }

        protected void applyAdapter(TypeAdapter adapter) {
            this.owner.showAdapter(adapter);
        }
    }

    private class TypeAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private int[] types;
        private boolean isTrackTypes;

        TypeAdapter(Context context, int[] types, boolean isTrackTypes) {
            this.inflater = LayoutInflater.from(context);
            this.types = types;
            this.isTrackTypes = isTrackTypes;
        }

        /**
         * Used by onItemChosen to turn a tapped position into the type value.
         */
        public int getType(int position) {
            return this.types[position];
        }

        @Override
        public int getCount() {
            return this.types.length;
        }

        @Override
        public Object getItem(int position) {
            return this.types[position];
        }

        @Override
        public long getItemId(int position) {
            // The row id is just the position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup arg2) {
            // A recycled view is kept only if it was built for this position; otherwise a new row
            // is inflated.
            TypeViewHolder holder = null;
            if (convertView != null) {
                holder = (TypeViewHolder) convertView.getTag();
                if (holder.position != position) {
                    convertView = null;
                    holder = null;
                }
            }
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.list_item_category, null);
                holder = new TypeViewHolder();
                holder.position = position;
                holder.icon = (ImageView) convertView.findViewById(R.id.img);
                holder.label = (TextView) convertView.findViewById(R.id.txt);
                convertView.setTag(holder);
            }
            // Track types take their icon and name resources from TrackType.TrackTypeEnum.
            // Activity types get a bitmap from SvgBitmap and a label from Adventure.ActivityType.
            if (this.isTrackTypes) {
                TrackType.TrackTypeEnum t = TrackType.TrackTypeEnum.fromValue(this.types[position]);
                holder.icon.setImageResource(t.getIconRes());
                holder.label.setText(t.getNameRes());
            } else {
                holder.icon.setImageBitmap(SvgBitmap.adventureBitmap(this.types[position], 2));
                holder.label.setText(Adventure.ActivityType.fromCode(this.types[position]).getLabelResId());
            }
            return convertView;
        }

        /**
         * Caches the icon and label views and the position the row was inflated for.
         */
        private class TypeViewHolder {
            int position;
            ImageView icon;
            TextView label;
        }
    }
}
