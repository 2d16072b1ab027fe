/*
 * Lists track work statistics as rows. Positions 0 and 1 are simple rows with fixed label strings,
 * position 2 is a section header, and each later position shows one visible TrackWorkType with its
 * icon. Values come from the TrackWorkStats given to setStats and are formatted with
 * TrackingData.formatAltitude. Until stats are set, rows show labels only.
 */
package sollerix.lib.signs.data;

import sollerix.lib.R;
import sollerix.lib.signs.TrackWorkStats;
import sollerix.lib.signs.work.TrackWorkType;
import sollerix.lib.tracking.TrackingData;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class TrackWorkAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * The visible types are read once, when the adapter is built, so the row count stays fixed.
     * With 4 visible types, getCount returns 7.
     */
    private TrackWorkType[] types = TrackWorkType.getVisibleTypes();
    private String[] headers;
    private TrackWorkStats listener;

    private class ViewHolder {
        int position;
        ImageView image;
        TextView label;
        TextView value;
        ProgressBar progress;
    }

    public TrackWorkAdapter(Context context) {
        inflater = LayoutInflater.from(context);

        // Only indices 0 and 1 are filled and read. The header row at position 2 takes its text
        // from a resource instead.
        headers = new String[3];
        headers[0] = context.getString(R.string.track_work_1);
        headers[1] = context.getString(R.string.track_work_2);
    }

    /**
     * Passing stats triggers a rebind, so each row shows its value.
     */
    public void setStats(TrackWorkStats pListener) {
        listener = pListener;
        super.notifyDataSetChanged();
    }

    @Override public int getCount() {
        return types.length + 3;
    }
    @Override public Object getItem(int position) {
        return position;
    }
    @Override public long getItemId(int position) {
        // The first three rows use their position as the id. Type rows use the type's id; for
        // example, position 5 gives types[2].getId().
        return position < 3 ? position : types[position - 3].getId();
    }
    @Override public View getView(final int position, View convertView, ViewGroup parent) {
        boolean haveType = false;
        boolean isHeader = false;

        TrackWorkType type = null;
        // Position 2 is the header, positions 0 and 1 are simple rows, and positions from 3 up map
        // to types[position - 3].
        if (position == 2) {
            isHeader = true;
        } else if (position > 2) {
            haveType = true;
            type = types[position - 3];
        }

        ViewHolder holder = null;
        // A recycled view is reused only if it was built for the same position. As a result,
        // header, simple and type layouts are never mixed up.
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
            if (holder.position != position) {
                convertView = null;
                holder = null;
            }
        }

        if (convertView == null) {
            holder = new ViewHolder();
            holder.position = position;

            if (isHeader) {
                convertView = inflater.inflate(R.layout.list_item_header, null);
                holder.label = (TextView) convertView.findViewById(R.id.txtName);
            } else {
                // Only the type layout has an icon, so holder.image stays null for simple rows,
                // and simple rows never read it.
                if (haveType) {
                convertView = inflater.inflate(R.layout.list_item_track_work_details, null);
                    holder.image = (ImageView)convertView.findViewById(R.id.img);
                } else {
                    convertView = inflater.inflate(R.layout.list_item_track_work_details_simple, null);
                }
                holder.label = (TextView) convertView.findViewById(R.id.name);
                holder.value = (TextView) convertView.findViewById(R.id.value);
                holder.progress = (ProgressBar) convertView.findViewById(R.id.progress);
            }
            convertView.setTag(holder);
        }

        if (isHeader) {
            holder.label.setText(R.string.track_work_header);
        } else if (!haveType) {
            holder.label.setText(headers[position]);
        } else {
            holder.image.setImageResource(type.getIconRes());
            holder.label.setText(type.getNameRes());
        }

        // Headers never show a value. The progress bar is hidden only once a value is set; before
        // setStats, its visibility is whatever the layout defines.
        if (!isHeader && listener != null) {
            if (haveType) {
                holder.value.setText(
                        TrackingData.formatAltitude(listener.getTypeDistance(type)));
            } else {
                // Simple rows ask the stats for the distance at position 0 or 1.
                holder.value.setText(
                        TrackingData.formatAltitude(listener.getDistance(position)));
            }
            holder.progress.setVisibility(View.GONE);
        }

        return convertView;
    }
}
