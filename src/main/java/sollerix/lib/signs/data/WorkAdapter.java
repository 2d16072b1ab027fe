/*
 * Binds a WorkItemList to rows showing each work's SVG icon, kind and name. A tapped row reports
 * its position to an optional OnWorkClickListener, and callers map that position back to a
 * WorkItem with getItem.
 */
package sollerix.lib.signs.data;

import sollerix.lib.R;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.signs.work.WorkItem;
import sollerix.lib.signs.work.WorkItemList;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class WorkAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    /**
     * The list is held as given and read on every getCount, getItem and getView call.
     */
    private WorkItemList works;
    private OnWorkClickListener listener;

    private class ViewHolder {
        int position;
        ImageView image;
        TextView label;
        TextView name;
    }

    public WorkAdapter(Context context, WorkItemList pWorks) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.works = pWorks;
    }

    private void dispatchClick(int position) {
        if (listener == null) return;
        listener.onWorkClick(position);
    }

    public interface OnWorkClickListener {
        void onWorkClick(int position);
    }

    public void setListener(OnWorkClickListener pListener) {
        listener = pListener;
    }
    @Override
    public int getCount() {
        return works.size();
    }

    @Override
    public Object getItem(int position) {
        return works.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the position, not the work's id. The id comes from the item returned by
        // getItem.
        return position;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        WorkItem work = works.get(position);
        ViewHolder holder = null;

        // A recycled view is reused only if it was built for this same position; otherwise a fresh
        // row is inflated.
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
            if (holder.position != position) {
                convertView = null;
                holder = null;
            }
        }

        if (convertView == null) {
            convertView = inflater.inflate(
                    R.layout.list_item_workitem_simple
                    , null);
            holder = new ViewHolder();
            holder.position = position;
            holder.image = (ImageView)convertView.findViewById(R.id.img);
            holder.label = (TextView)convertView.findViewById(R.id.txt);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            convertView.setTag(holder);
        }

        // The icon is rendered again from the work's path at medium size on every bind, recycled
        // rows included.
        holder.image.setImageBitmap(
                SvgBitmap.loadBitmap(
                        work.getPath(), SvgBitmap.ViewType.Medium));
        holder.label.setText(work.getKind());
        holder.name.setText(work.getName());
        // A new click listener replaces the old one on every bind, so the row always reports its
        // current position. Taps made before setListener are ignored.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { dispatchClick(position); }});
        return convertView;
    }
}
