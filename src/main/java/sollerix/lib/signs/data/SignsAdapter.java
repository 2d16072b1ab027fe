/*
 * Binds a SignsData list to list rows. Work entries use the work-item layout with an SVG icon, a
 * kind label and the title. Sign entries use the plain sign layout with a fixed icon, the title
 * and the subtitle. A tapped row reports only its position to the optional OnSignClickListener,
 * and the caller maps that position back to an entry with getItem.
 */
package sollerix.lib.signs.data;

import sollerix.lib.R;
import sollerix.lib.maps.layers.SvgBitmap;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class SignsAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private SignsData signs;
    private OnSignClickListener listener;

    private class ViewHolder {
        int position;
        ImageView image;
        TextView label;
        TextView name;
    }

    public SignsAdapter(Context context, SignsData pSigns) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.signs = pSigns;
    }

    private void dispatchClick(int position) {
        if (listener == null) return;
        listener.onSignClick(position);
    }

    public interface OnSignClickListener {
        void onSignClick(int position);
    }

    public void setListener(OnSignClickListener pListener) {
        listener = pListener;
    }
    @Override
    public int getCount() {
        return signs.size();
    }

    @Override
    public Object getItem(int position) {
        return signs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the position, not the entry's own id, so callers read the id from getItem
        // instead.
        return position;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        SignsData.Entry sign = signs.get(position);
        ViewHolder holder = null;

        // A recycled view is reused only if it was built for this same position; otherwise a new
        // row is inflated. Because of this, a row built with the Work layout is never rebound to a
        // Sign entry, or the other way round.
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
            if (holder.position != position) {
                convertView = null;
                holder = null;
            }
        }

        if (convertView == null) {
            // The layout choice depends on the entry type, and the holder fields below rely on
            // both layouts having img, txt and name views.
            convertView = inflater.inflate(
                    sign.getType() == SignsData.SignType.Work ?
                    R.layout.list_item_workitem_simple :
                    R.layout.list_item_sign_simple
                    , null);
            holder = new ViewHolder();
            holder.position = position;
            holder.image = (ImageView)convertView.findViewById(R.id.img);
            holder.label = (TextView)convertView.findViewById(R.id.txt);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            convertView.setTag(holder);
        }

        if (sign.getType() == SignsData.SignType.Work) {
            holder.image.setImageBitmap(
                    SvgBitmap.loadBitmap(
                            sign.getImage(), SvgBitmap.ViewType.Medium));
            int n;
            // Maps the work kind to a label: 1 areal, 2 route, 3 labeling, 4 nature. Any other
            // value falls back to the network label; for example, kind 7 shows label_sign_network.
            switch (sign.getKind()) {
                case 1:
                    n = R.string.label_sign_areal;
                    break;
                case 2:
                    n = R.string.label_sign_route;
                    break;
                case 3:
                    n = R.string.label_sign_labeling;
                    break;
                case 4:
                    n = R.string.label_sign_nature;
                    break;
                default:
                    n = R.string.label_sign_network;
                    break;
            }
            holder.label.setText(n);
            holder.name.setText(sign.getTitle());
        } else {
            holder.image.setImageResource(R.drawable.ic_sign);
            holder.label.setText(sign.getTitle());
            holder.name.setText(sign.getSubtitle());
        }
        // A new click listener is set on every bind and replaces the old one, so a recycled row
        // reports the position it is bound to now. dispatchClick checks for null, so taps made
        // before setListener are ignored.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { dispatchClick(position); }});
        return convertView;
    }
}
