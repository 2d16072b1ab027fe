/*
 * List adapter over a fixed array of backup files. Each row shows a file's name and its
 * last-modified time in short date-time form. A recycled row is reused only when its holder
 * recorded the same position; otherwise a new row is inflated.
 */
package sollerix.lib.settings.backup;

import sollerix.lib.R;
import sollerix.lib.utils.DateTime;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;

public class BackupFileAdapter extends BaseAdapter
{
    private Context context;

    private LayoutInflater inflater;

    private File[] files;

    /**
     * Caches a row's two text views and the position the row was inflated for.
     */
    private class ItemViewHolder
    {
        private int position;

        private TextView nameView;
        private TextView dateView;
    }

    public BackupFileAdapter(Context context, File[] files)
    {
        this.context = context;

        inflater = LayoutInflater.from(context);
        this.files = files;
    }

    @Override
    public int getCount()
    {
        // The array must be non-null. An empty array gives an empty list.
        return files.length;
    }

    @Override
    public Object getItem(int i)
    {
        return files[i];
    }

    @Override
    public long getItemId(int i)
    {
        // The position doubles as the item id.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        ItemViewHolder holder = null;

        File item = files[position];

        if(view != null)
        {
            holder = (ItemViewHolder)view.getTag();
            // A recycled view tagged for another position is dropped, so a row view only ever
            // serves the position it was built for.
            if(holder != null && holder.position != position)
            {
                view = null;
                holder = null;
            }
        }

        if(view == null)
        {
            view = inflater.inflate(R.layout.list_item_restore, null);

            holder = new ItemViewHolder();
            holder.position = position;
            holder.nameView = (TextView)view.findViewById(R.id.txtName);
            holder.dateView = (TextView)view.findViewById(R.id.txtDate);

            view.setTag(holder);
        }

        holder.nameView.setText(item.getName());
        // lastModified gives milliseconds since the epoch, or 0 if the time cannot be read.
        holder.dateView.setText(new DateTime(item.lastModified()).formatDateTimeShort(context));

        return view;
    }
}
