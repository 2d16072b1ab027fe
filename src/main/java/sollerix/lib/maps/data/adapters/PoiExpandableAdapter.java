/*
 * Backs an expandable list in which each group is a category of points of interest and each child
 * is a point, shown with its icon, name, distance and a bearing arrow. The adapter holds the group
 * list and the last known location and heading. setCurrentLocation has the groups recompute
 * distances, setBearing only stores the heading, and both redraw the list. Row buttons and popup
 * menu items go through private helpers to a PoiActionListener, and these helpers do nothing while
 * no listener is set. The show/hide button on a group header toggles the category in the group
 * list, reports its bounding box as a status message and tells the map that points changed.
 */
package sollerix.lib.maps.data.adapters;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.download.BoundingBox;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.PoiCategory;
import sollerix.lib.maps.data.adventures.PoiGroupList;
import sollerix.lib.maps.data.adventures.Pois;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackingData;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

/**
 * Адаптер данных списка мест интереса
 */
public class PoiExpandableAdapter extends BaseExpandableListAdapter
{
    /**
     * Receiver of every user action from rows; it is null until setListener is called, and while
     * it is null, favourite, centre and navigate actions are ignored and no status is sent.
     */
    private PoiActionListener listener;
    private PoiGroupList groups;
    private Context context;
    /**
     * Null until setCurrentLocation is called; while it is null, child rows hide the arrow and the
     * distance.
     */
    private TrackPoint currentLocation;
    /**
     * Current heading, subtracted from each point's bearing to rotate that point's arrow.
     */
    private float bearing;
    private LayoutInflater inflater;
    /**
     * Labels are read once here for the popup menu that getChildView builds on each click.
     */
    private String favoriteAddLabel;
    private String favoriteRemoveLabel;
    private String showOnMapLabel;
    private String gotoPointLabel;

    /**
     * Конструктор
     *
     * @param context
     * @param groups
     */
    public PoiExpandableAdapter(Context context, PoiGroupList groups)
    {
        this.groups = groups;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.favoriteAddLabel = context.getString(R.string.action_favorites_add);
        this.favoriteRemoveLabel = context.getString(R.string.action_favorites_remove);
        this.showOnMapLabel = context.getString(R.string.action_show_to_map);
        this.gotoPointLabel = context.getString(R.string.action_goto_point);
    }

    /**
     * Переключение избранной точки
     *
     * @param poi
     */
    private void toggleFavorite(Poi poi)
    {
        // Used only by the layout without a menu button, where one button both adds and removes a
        // favourite.
        if (poi.isFavorite())
        {
            this.removeFavorite(poi);
        }
        else
        {
            this.addFavorite(poi);
        }
    }

    /**
     * Изменение состояния группы
     *
     * @param poiCategory
     */
    private void applyGroupChange(PoiCategory poiCategory)
    {
        // The category's own isExpanded flag, which this toggles, drives the show/hide icon of the
        // header button and is separate from the list's expanded state passed to getGroupView. The
        // returned box may be null, and an empty string is reported in that case.
        BoundingBox bbox = this.groups.toggleGroup(poiCategory);
        super.notifyDataSetChanged();
        // A status is sent only when the category ends up with isExpanded true after the toggle.
        if (poiCategory.isExpanded())
        {
            this.notifyStatus((bbox == null) ? "" : bbox.toString());
        }
        // Any exception from the static notifyPoisChanged is caught and ignored, so the toggle and
        // redraw already applied above stay in place.
        try
        {
            ActivityMap.notifyPoisChanged();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Отправка сообщения в слушатель событий адаптера
     *
     * @param msg
     */
    private void notifyStatus(String msg)
    {
        if (this.listener == null)
        {
            return;
        }
        this.listener.onStatusMessage(msg);
    }

    /**
     * Добавление избранной точки в результате нажатия на кнопку
     *
     * @param poi
     */
    private void addFavorite(Poi poi)
    {
        if (this.listener == null)
        {
            return;
        }
        // The listener is told first, then the flag is flipped rather than set to true, and the
        // list is redrawn; with no listener the flag stays unchanged.
        this.listener.onFavoriteAdded(poi.getId());
        poi.setFavorite(!poi.isFavorite());
        super.notifyDataSetChanged();
    }

    /**
     * Удаление избранной точки в результате нажатия на кнопку
     *
     * @param poi
     */
    private void removeFavorite(Poi poi)
    {
        if (this.listener == null)
        {
            return;
        }
        // Mirrors addFavorite: the flag is inverted, not forced to false, and only when a listener
        // exists.
        this.listener.onFavoriteRemoved(poi.getId());
        poi.setFavorite(!poi.isFavorite());
        super.notifyDataSetChanged();
    }

    /**
     * Отображение точки в центре карты
     *
     * @param poi
     */
    private void centerOnPoi(Poi poi)
    {
        if (this.listener == null)
        {
            return;
        }
        this.listener.onPoiCentered(poi);
    }

    /**
     * Построение маршрута к точке
     *
     * @param poi
     */
    private void navigateToPoi(Poi poi)
    {
        if (this.listener == null)
        {
            return;
        }
        this.listener.onPoiNavigate(poi);
    }

    /**
     * Установка азимута движения
     *
     * @param bearing
     */
    public void setBearing(float bearing)
    {
        // Only stores the value; each arrow's rotation is computed at bind time in getChildView.
        this.bearing = bearing;
        super.notifyDataSetChanged();
    }

    /**
     * Установка слушателя событий адаптера
     *
     * @param listener
     */
    public void setListener(PoiActionListener listener)
    {
        this.listener = listener;
    }

    /**
     * Сортировка точек
     *
     * @param sortOrder
     */
    public void sortBy(Pois.SortOrder sortOrder)
    {
        // The group list does the sorting; the adapter only redraws.
        this.groups.sort(sortOrder);
        super.notifyDataSetChanged();
    }

    /**
     * Установка текущего местоположения
     *
     * @param location
     */
    public void setCurrentLocation(TrackPoint location)
    {
        this.currentLocation = location;
        // The group list stores a distance on each point, and getChildView reads it back through
        // getDistance.
        this.groups.updateDistances(this.currentLocation);
        super.notifyDataSetChanged();
    }

    /**
     * Установка/сброс флага избранных точек по идентификатору
     *
     * @param pointId
     * @param value
     */
    public void setFavorite(Long pointId, boolean value)
    {
        // Stops at the first point with the given id across all groups and redraws only in that
        // case, so an unknown id changes nothing. Unlike addFavorite, this sets the flag directly
        // and does not call the listener.
        for (PoiCategory poiCategory : this.groups)
        {
            for (Poi poi : poiCategory.getPois())
            {
                if (poi.getId() == pointId)
                {
                    poi.setFavorite(value);
                    super.notifyDataSetChanged();
                    return;
                }
            }
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        return this.groups.get(groupPosition).getPois().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        // Child ids are point ids, while group ids are positions.
        return this.groups.get(groupPosition).getPois().get(childPosition).getId();
    }

    /**
     * Представление точки
     *
     * @param groupPosition
     * @param childPosition
     * @param isLastChild
     * @param convertView
     * @param parent
     * @return
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        final Poi poi = this.groups.get(groupPosition).getPois().get(childPosition);

        ChildViewHolder holder = null;
        View v = convertView;
        // A recycled row is reused only if it carries a holder built for this same point id;
        // otherwise, including a row with no tag, a new row is inflated.
        if (v != null)
        {
            holder = (ChildViewHolder) v.getTag();
            if ((holder == null) || (holder.poiId != poi.getId()))
            {
                v = null;
            }
        }
        if (v == null)
        {
            v = this.inflater.inflate(R.layout.list_item_poi, null);
            holder = new ChildViewHolder();
            holder.poiId = poi.getId();
            holder.typeIcon = (ImageView) v.findViewById(R.id.imgType);
            holder.nameView = (TextView) v.findViewById(R.id.txtName);
            holder.bearingArrow = (ImageView) v.findViewById(R.id.imgBearing);
            holder.distanceView = (TextView) v.findViewById(R.id.txtDistance);
            holder.menuButton = (ImageView) v.findViewById(R.id.imgMenu);
            holder.favoriteButton = (ImageView) v.findViewById(R.id.imgFavorite);
            holder.infoButton = (ImageView) v.findViewById(R.id.imgInfo);

            // The inflated layout holds either a single menu button or separate favourite and info
            // buttons; whether imgMenu is found decides the background set here and the binding
            // further down.
            if (holder.menuButton != null)
            {
                holder.menuButton.setBackgroundResource(R.drawable.button_background_transparent);
            }
            else
            {
                holder.favoriteButton.setBackgroundResource(R.drawable.button_background_transparent);
                holder.infoButton.setBackgroundResource(R.drawable.button_background_transparent);
            }

            v.setTag(holder);
        }
        holder.typeIcon.setImageResource(poi.getImage());
        holder.nameView.setText(poi.getName());
        // The location is only checked for null here; distance and bearing come from the point
        // itself.
        if (this.currentLocation == null)
        {
            holder.bearingArrow.setVisibility(View.INVISIBLE);
            holder.distanceView.setVisibility(View.INVISIBLE);
        }
        else
        {
            // Arrow colour follows strict thresholds of 100000, 50000 and 1000: a distance of
            // 75000 gives green, 1000 exactly gives red, and 100001 gives the plain arrow.
            float poiDistance = poi.getDistance();
            // стрелка указателя
            if (poiDistance > 100000)
            {
                holder.bearingArrow.setImageResource(R.drawable.ic_bearing_arrow);
            }
            else if (poiDistance > 50000)
            {
                holder.bearingArrow.setImageResource(R.drawable.ic_bearing_arrow_green);
            }
            else if (poiDistance > 1000)
            {
                holder.bearingArrow.setImageResource(R.drawable.ic_bearing_arrow_blue);
            }
            else
            {
                holder.bearingArrow.setImageResource(R.drawable.ic_bearing_arrow_red);
            }
            // расстояние до точки
            if (poiDistance < 500)
            {
                // Values below 500 go through formatAltitude and values from 500 up through
                // formatDistanceLines, so 499 and 500 use different formatters.
                holder.distanceView.setText(TrackingData.formatAltitude(poiDistance));
            }
            else
            {
                holder.distanceView.setText(TrackingData.formatDistanceLines(poiDistance));
            }
            holder.distanceView.setVisibility(View.VISIBLE);
            // The arrow turns by the point's bearing minus the stored heading: a point at 90 with
            // a heading of 30 rotates the arrow by 60.
            float rotateAngle = poi.getBearing() - this.bearing;
            holder.bearingArrow.setRotation(rotateAngle);
            holder.bearingArrow.setVisibility(View.VISIBLE);
        }

        if (holder.menuButton != null)
        {
            holder.favoriteButton.setImageResource((poi.isFavorite()) ? R.drawable.ic_favorite_on : R.drawable.ic_favorite_off);
            // The popup is built fresh on each click, so its entries follow the point's info and
            // favourite state at that moment.
            holder.menuButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    PopupMenu popup = new PopupMenu(context, view);
                    // A point with info gets a show-on-map entry, and any other point gets a
                    // go-to-point entry, so the menu never offers both.
                    if (poi.hasInfo())
                    {
                        popup.getMenu().add(0, R.id.action_location_center, 0, showOnMapLabel);
                    }
                    else
                    {
                        popup.getMenu().add(0, R.id.actions_poi_navigate, 0, gotoPointLabel);
                    }
                    if (poi.isFavorite())
                    {
                        popup.getMenu().add(0, R.id.action_favorites_remove, 0, favoriteRemoveLabel);
                    }
                    else
                    {
                        popup.getMenu().add(0, R.id.action_favorites_add, 0, favoriteAddLabel);
                    }
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                    {
                        @Override
                        public boolean onMenuItemClick(MenuItem item)
                        {
                            int id = item.getItemId();
                            if (id == R.id.action_favorites_add)
                            {
                                addFavorite(poi);
                            }
                            else if (id == R.id.action_favorites_remove)
                            {
                                removeFavorite(poi);
                            }
                            else if (id == R.id.action_location_center)
                            {
                                centerOnPoi(poi);
                            }
                            else if (id == R.id.actions_poi_navigate)
                            {
                                navigateToPoi(poi);
                            }
                            // Every item counts as handled, including ids not matched above.
                            return true;
                        }
                    });
                    popup.show();
                }
            });
        }
        else
        {
            // The layout without a menu button uses the larger favourite icons and binds the two
            // buttons directly.
            holder.favoriteButton.setImageResource(
                    (poi.isFavorite()) ? R.drawable.ic_favorite_on_big : R.drawable.ic_favorite_off_big);
            holder.favoriteButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    toggleFavorite(poi);
                }
            });
            holder.infoButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    centerOnPoi(poi);
                }
            });
        }
        return v;
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        return this.groups.get(groupPosition).getPois().size();
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        return this.groups.get(groupPosition);
    }

    @Override
    public int getGroupCount()
    {
        return this.groups.size();
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        final PoiCategory category = this.groups.get(groupPosition);
        GroupViewHolder holder = null;
        View v = convertView;
        if (v != null)
        {
            holder = (GroupViewHolder) v.getTag();
            // A header is reused only when it was built for the same sort key, so the click
            // listener attached once at inflate time, which captures the category, stays tied to a
            // category with that key.
            if ((holder == null) || (holder.groupId != category.getSortKey()))
            {
                v = null;
            }
        }
        if (v == null)
        {
            v = this.inflater.inflate(R.layout.list_item_header_poi, null);
            holder = new GroupViewHolder();
            holder.groupId = category.getSortKey();
            holder.expandIcon = (ImageView) v.findViewById(R.id.imgExpand);
            holder.colorIcon = (ImageView) v.findViewById(R.id.imgColor);
            holder.viewButton = (ImageView) v.findViewById(R.id.imgView);
            holder.nameView = (TextView) v.findViewById(R.id.txtName);
            v.setTag(holder);
            holder.viewButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    applyGroupChange(category);
                }
            });
        }
        holder.nameView.setText(category.getTitle(this.context));
        // isExpanded is the list's expand state for the group, while category.isExpanded is the
        // flag that the view button toggles.
        holder.expandIcon.setImageResource((isExpanded) ? R.drawable.ic_list_expand_on : R.drawable.ic_list_expand_off);
        holder.viewButton.setImageResource((category.isExpanded()) ? R.drawable.ic_btn_show_white : R.drawable.ic_btn_hide_white);
        // Special categories show a solid colour taken from getPosition; other categories show an
        // icon resource when getIconRes returns a non-zero value, and otherwise the image is left
        // as it is.
        if (category.isSpecial())
        {
            holder.colorIcon.setBackgroundColor(category.getPosition());
        }
        else
        {
            int imgRes = category.getIconRes(context);
            if (imgRes != 0)
            {
                holder.colorIcon.setImageResource(imgRes);
            }
        }
        return v;
    }

    @Override
    public boolean hasStableIds()
    {
        // Reported as false, so the list does not rely on these ids to keep state across data
        // changes.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }

    /**
     * Данные точки
     */
    private class ChildViewHolder
    {
        /**
         * Point id the row was built for, compared in getChildView before the row is reused.
         */
        public long poiId;
        public TextView nameView;
        public TextView distanceView;
        public ImageView typeIcon;
        public ImageView bearingArrow;
        public ImageView menuButton;
        public ImageView favoriteButton;
        public ImageView infoButton;
    }

    /**
     * Данные групп точек
     */
    private class GroupViewHolder
    {
        /**
         * Sort key of the category the header was built for, compared in getGroupView before the
         * header is reused.
         */
        public int groupId;
        public TextView nameView;
        public ImageView expandIcon;
        public ImageView colorIcon;
        public ImageView viewButton;
    }

    /**
     * Прослушиваемые события
     */
    public interface PoiActionListener
    {
        /**
         * Добавление точки в избранное
         *
         * @param pointId
         */
        abstract public void onFavoriteAdded(long pointId);

        /**
         * Удаление точки из избранного
         *
         * @param pointId
         */
        abstract public void onFavoriteRemoved(long pointId);

        /**
         * Отображение точки в центре карты
         *
         * @param poi
         */
        abstract public void onPoiCentered(Poi poi);

        /**
         * Построение маршрута к точке из текущего местоположения
         *
         * @param poi
         */
        abstract public void onPoiNavigate(Poi poi);

        /**
         * Сообщение о состоянии
         *
         * @param message
         */
        abstract public void onStatusMessage(String message);
    }
}
