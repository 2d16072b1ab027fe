/*
 * Lists map sources with their cache size and zoom range, and lets the user read a map's
 * description or delete its cache. The constructor builds the item list and starts a background
 * task that recomputes each tile source's file size. After every recomputed source, the task posts
 * a message to a Handler, which calls refresh so rows redraw as sizes arrive. getView binds header
 * rows and map rows to two different layouts and reuses a recycled row only when it was built for
 * the same name. Deleting goes through a dialog whose callback also redraws the list.
 */
package sollerix.lib.maps.data.adapters;

import sollerix.lib.R;
import sollerix.lib.activities.ActivitySelectMap;
import sollerix.lib.activities.DeleteMapDialog;
import sollerix.lib.maps.map.source.MapTileSource;
import sollerix.lib.settings.Preferences;
import sollerix.lib.utils.ColorUtils;
import sollerix.lib.utils.DialogTitles;
import sollerix.lib.utils.LocaleDefaults;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MapListAdapter extends BaseAdapter
{
    /**
     * Parent for the info dialog and source of the fragment manager that shows the delete dialog.
     */
    ActivitySelectMap activity;
    private LayoutInflater inflater;
    private RegionFavoritesList items;
    private String zoomsFormat;
    private String deleteLabel;
    private NumberFormat numberFormat;
    private int selectedColor;

    public MapListAdapter(ActivitySelectMap context)
    {
        this.activity = context;
        this.inflater = LayoutInflater.from(context);
        // Sizes are printed with exactly two decimals in the default locale, so 1.5 becomes "1.50"
        // (the decimal separator follows the locale).
        this.numberFormat = NumberFormat.getInstance(LocaleDefaults.getDefaultLocale());
        this.numberFormat.setMaximumFractionDigits(2);
        this.numberFormat.setMinimumFractionDigits(2);

        // Background applied in getView to the row whose tile source file name matches the one
        // stored in Preferences.
        this.selectedColor = ColorUtils.getColor(context, R.color.list_item_selected);
        this.items = new RegionFavoritesList();
        this.zoomsFormat = context.getString(R.string.label_zooms_values);
        this.deleteLabel = context.getString(R.string.map_delete_cache);
        // Started last so that items exists before the task walks it; the task shares this same
        // list instance and reads it on its own thread.
        new CacheClearTask(this, this.items).start();
    }

    /**
     * Форматирование размера кеша
     *
     * @param sizeBytes
     * @return
     */
    private String formatSize(long sizeBytes)
    {
        // The division is on longs, so the remainder below one KB is dropped before the float
        // conversion: 1,572,864 bytes gives 1536, which passes the first check and becomes 1.5,
        // shown as "1.50 MB", while 500 bytes gives 0 and is shown as "0 KB".
        float mbyteSize = sizeBytes / 1024;
        String format = " KB";

        // The checks are strict, so exactly 1024 KB stays in KB; each step divides by 1024 again,
        // and nothing goes past GB.
        if (mbyteSize > 1024)
        {
            mbyteSize = mbyteSize / 1024;
            format = " MB";
        }
        if (mbyteSize > 1024)
        {
            mbyteSize = mbyteSize / 1024;
            format = " GB";
        }
        // Zero skips the formatter and prints a bare "0" rather than "0.00".
        String size = (mbyteSize == 0) ? "0" : numberFormat.format(mbyteSize);
        size += format;
        return size;
    }

    /**
     * Отображение информации о карте
     *
     * @param tileSource
     */
    private void showMapInfo(MapTileSource tileSource)
    {
        View titleView = DialogTitles.createDefaultTitleView(this.inflater, tileSource.getTitle());
        // The description is wrapped in blank lines for spacing; the OK button has no listener and
        // only closes the dialog.
        new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_info)
                .setMessage("\n" + tileSource.getDescription() + "\n").
                        setPositiveButton(R.string.label_ok, null)
                .setCustomTitle(titleView)
                .show();
    }

    /**
     * Запрос подтверждения удаления кеша
     *
     * @param tileSource
     */
    private void confirmDelete(MapTileSource tileSource)
    {
        DeleteMapDialog dialog = new DeleteMapDialog();
        // The callback only redraws the list; the sizes shown afterwards come from each tile
        // source's getFileSize.
        dialog.init(tileSource, new DeleteMapDialog.MapDeleteListener()
        {
            @Override
            public void onMapDeleted()
            {
                MapListAdapter.this.notifyDataSetChanged();
            }
        });
        dialog.show(activity.getSupportFragmentManager(), "DeleteMap");
    }

    public void refresh()
    {
        // Called by the background size task's Handler after each tile source is measured.
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(int i)
    {
        return items.get(i);
    }

    @Override
    public long getItemId(int i)
    {
        // Ids are positions, so they shift whenever the list changes.
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup)
    {
        final MapSource source = items.get(position);
        ViewHolder holder = null;
        // A recycled row is kept only if its holder was built for this same source name; otherwise
        // it is dropped and a fresh row is inflated below.
        if (view != null)
        {
            holder = (ViewHolder) view.getTag();
            if (!source.getName().equals(holder.key))
            {
                view = null;
            }
        }
        // The root class tells the two row kinds apart: header rows are LinearLayout and map rows
        // RelativeLayout, so a recycled row whose root has the other class is replaced.
        if (source.isHeader())
        {
            // представление заголовка
            if (view == null || (view.getClass() != LinearLayout.class))
            {
                view = this.inflater.inflate(R.layout.list_item_header, null);
                holder = new ViewHolder();

                holder.key = source.getName();
                holder.nameView = (TextView) view.findViewById(R.id.txtName);
                view.setTag(holder);
            }
        }
        else
        {
            if (view == null || (view.getClass() != RelativeLayout.class))
            {
                // представление файла карты кеша
                view = this.inflater.inflate(R.layout.list_item_map, null);
                holder = new ViewHolder();

                holder.key = source.getName();
                holder.nameView = (TextView) view.findViewById(R.id.txtName);
                holder.sizeView = (TextView) view.findViewById(R.id.txtSize);
                holder.zoomsView = (TextView) view.findViewById(R.id.txtZooms);
                holder.aboutButton = (ImageView) view.findViewById(R.id.imgAbout);
                holder.deleteButton = (ImageView) view.findViewById(R.id.imgDelete);
                holder.sizeFrame = (LinearLayout) view.findViewById(R.id.frameSize);

                view.setTag(holder);
            }
        }
        holder.nameView.setText(source.getName());

        if (!source.isHeader())
        {
            MapTileSource tileSource = source.getTileSource();
            if (tileSource != null)
            {
                holder.zoomsView.setText(String.format(zoomsFormat, tileSource.getMinZoom(), tileSource.getMaxZoom()));

                long size = tileSource.getFileSize();
                // A negative size leaves whatever size text the reused row already shows; the
                // delete button appears only for an online source with a positive size.
                if (size >= 0)
                {
                    holder.sizeView.setText(formatSize(size));
                }
                holder.deleteButton.setVisibility((size > 0 && tileSource.isOnline()) ? View.VISIBLE : View.GONE);
            }
            // Both listeners look the tile source up again at click time rather than using the
            // local value read above.
            holder.aboutButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showMapInfo(source.getTileSource());
                }
            });
            holder.deleteButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    confirmDelete(source.getTileSource());
                }
            });

            // Highlights the row whose tile source file name equals the one stored in Preferences.
            if (tileSource != null && tileSource.getFileName().equals(Preferences.getTileSource()))
            {
                view.setBackgroundColor(selectedColor);
            }
        }

        return view;
    }

    /**
     * Элементы представления строки списка карт
     */
    private class ViewHolder
    {
        public String key;
        public TextView nameView;
        public TextView sizeView;
        public TextView zoomsView;
        public ImageView deleteButton;
        public ImageView aboutButton;
        public LinearLayout sizeFrame;
    }

    /**
     * Фоновая задача подсчёта размера кеша
     */
    private static class CacheClearTask implements Runnable
    {
        /**
         * Static, so each new task replaces it, and the shared handler refreshes the adapter
         * constructed most recently.
         */
        private static MapListAdapter adapter;
        private ExecutorService executor;
        private RegionFavoritesList items;

        /**
         * Created when this class is first initialised, which happens inside the adapter
         * constructor, so it is bound to that thread's Looper; messages carry no data and only
         * trigger a refresh.
         */
        private static Handler handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                adapter.refresh();
            }
        };

        /**
         * Конструктор
         */
        CacheClearTask(MapListAdapter mapAdapter, RegionFavoritesList itemList)
        {
            adapter = mapAdapter;
            items = itemList;
        }

        private void start()
        {
            // One worker thread runs the single task; shutdown right after execute lets the task
            // finish and then ends the thread.
            this.executor = Executors.newFixedThreadPool(1);
            executor.execute(this);
            executor.shutdown();
        }

        @Override
        public void run()
        {
            // Headers and sources without a tile source are skipped; every measured source sends
            // its own message, so the list is redrawn once per source rather than once at the end.
            for (MapSource source : items)
            {
                if (source.isHeader())
                {
                    continue;
                }
                MapTileSource tileSource = source.getTileSource();
                if (tileSource == null)
                {
                    continue;
                }
                tileSource.updateFileSize();
                Message msg = handler.obtainMessage(-1, null);
                handler.sendMessage(msg);
            }
        }

    };
}
