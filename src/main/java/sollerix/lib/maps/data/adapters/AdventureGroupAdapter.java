/*
 * Drives an expandable list whose groups are adventure categories and whose children are single
 * adventures. Group headers show a title, the expand state, a color icon and a show/hide toggle;
 * child rows show adventure details with favorite and download buttons. Toggling a favorite or
 * showing all groups writes to the adventures table through a secondary app database, refreshes
 * the list and informs ActivityMap. Group visibility is toggled on the AdventureGroupList, after
 * which the map reloads its adventures. An ExpandableListener receives download requests and a
 * change notice when a group toggle reports that it was the first effective one.
 */
package sollerix.lib.maps.data.adapters;

import sollerix.lib.DebugFlags;
import sollerix.lib.R;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureGroup;
import sollerix.lib.maps.data.adventures.AdventureGroupList;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.maps.layers.SvgBitmap.ViewType;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.tracking.TrailSignCache;

import android.content.Context;
import android.provider.BaseColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.NumberFormat;

public class AdventureGroupAdapter extends BaseExpandableListAdapter {
	private ExpandableListener listener;
	
	private AdventureGroupList groups;
	
	private String ascentLabel;
	private String noCategoryLabel;
	private NumberFormat numberFormat;
	
	private boolean showDownload = false;
	
	private LayoutInflater layoutInflater;
	
	
	public interface ExpandableListener {
		void onDownload(long adventureId);
		void onChanged();
	}
	
	
	public AdventureGroupAdapter(Context context, AdventureGroupList adventureGroups) {
		layoutInflater = LayoutInflater.from(context);
		
		ascentLabel = context.getString(R.string.label_ascent_time);
		noCategoryLabel = context.getString(R.string.label_no_category);
		
		numberFormat = NumberFormat.getInstance();
		numberFormat.setMinimumFractionDigits(0);
		numberFormat.setMaximumFractionDigits(0);
		
		this.groups = adventureGroups;
		
		int maxZoom = Preferences.getInstance().getLastDownloadMaxZoom();
		// Download buttons are offered when the last download's max zoom is 0 or between 1 and 17;
		// 14 gives true, while 18 or a negative value gives false. This is decided once, at
		// construction.
		showDownload = maxZoom == 0 || (maxZoom > 0 && maxZoom < 18); 
	}
	

	private void requestDownload(long adventureId) {
		if (listener == null) return;
		listener.onDownload(adventureId);
	}
	
	/**
	 * Flips the flag in memory first, then persists the new value keyed by the database id.
	 * Afterwards it closes the database, refreshes rows and tells ActivityMap using getId, so both
	 * ids must refer to the same adventure.
	 */
	private void toggleFavorite(Adventure adventure) {
		adventure.setFavorite(!adventure.isFavorite());
		
		final String sql = "update adventures set favorite = " + (adventure.isFavorite() ? "1" : "0")
			+ " where " + BaseColumns._ID + " = " + adventure.getDbId();
		RetryingDatabase database = DatabaseManager.getAppSecondary();
		database.execSql(sql);
		database.close();
		
		super.notifyDataSetChanged();
		ActivityMap.setItemSelected(adventure.getId(), adventure.isFavorite());
	}
	
	/**
	 * Rows are refreshed and the map reloaded on every toggle. The listener's onChanged runs only
	 * when toggleGroup reports the toggle as first effective.
	 */
	private void toggleGroupVisibility(AdventureGroup group) {
		boolean isFirstEffective = groups.toggleGroup(group);
		super.notifyDataSetChanged();
		ActivityMap.reloadAdventures();
		if (!isFirstEffective) return;
		if (listener != null) listener.onChanged();
	}
	
	/**
	 * An ascentTime of 0 shows "-". Otherwise it is split into whole units of 60 and the
	 * remainder, so 3725 passes 62 and 5 to the ascentLabel format.
	 */
	private String formatAscent(long ascentTime) {
		if (ascentTime == 0) return "-";
		
		long minutes = ((ascentTime - ascentTime % 60) / 60);
		return String.format(
			ascentLabel,
			minutes,
			ascentTime - minutes * 60
		);
	}
	

	/**
	 * Joins the getId of every adventure in every group, in list order, with commas: three
	 * adventures give something like "12,15,40". It returns an empty string when no group holds
	 * any adventures.
	 */
	public String getAdventureIdsCsv() {
		String result = "";
		for (AdventureGroup group : groups) {
			for (Adventure adventure : group.getAdventures()) {
				if (result.length() > 0) result += ",";
				result += Long.toString(adventure.getId());
			}
		}
		return result;
	}
	
	/**
	 * Changes only the in-memory flag and writes nothing to the database. It stops at the first
	 * adventure whose getId matches, and an unknown id leaves everything unchanged.
	 */
	public void setFavoriteById(long adventureId, boolean value) {
		for (AdventureGroup group : groups) {
			for (Adventure adventure : group.getAdventures()) {
				if (adventure.getId() == adventureId) {
					adventure.setFavorite(value);
					super.notifyDataSetChanged();
					ActivityMap.setItemSelected(adventureId, value);
					return;
				}
			}
		}
	}
	
	
	public void setListener(ExpandableListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Opens the database once and issues one update per adventure while marking each group and
	 * adventure visible. It closes the database before refreshing rows and reloading the map.
	 */
	public void showAllGroups() {
		RetryingDatabase database = DatabaseManager.getAppSecondary();
		for (AdventureGroup group : groups) {
			group.setAllVisible(true);
			for (Adventure adventure : group.getAdventures()) {
				adventure.setVisible(true);
				database.execSql("update adventures set visible = 1 where _id = " + adventure.getDbId());
			}
		}
		database.close();
		super.notifyDataSetChanged();
		ActivityMap.reloadAdventures();
	}

	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		AdventureGroup group = groups.get(groupPosition);
		return group.getAdventures().get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		AdventureGroup group = groups.get(groupPosition);
		// The child id is getId, whereas getChildView keys recycled rows by getDbId.
		return group.getAdventures().get(childPosition).getId();
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		final AdventureGroup group = groups.get(groupPosition);
		final Adventure adventure = group.getAdventures().get(childPosition);
		final long adventureId = adventure.getDbId();
		View row = null;
		ChildViewHolder holder = null;
		
		if (convertView != null) {
			holder = (ChildViewHolder)convertView.getTag();
			// A recycled child row is reused only if it last showed the same database id; any
			// other row is replaced by a freshly inflated one.
			if (holder.adventureId != adventureId) {
				convertView = null;
				holder = null;
			}
		}
		
		row = convertView;
		if (convertView == null) {
			holder = new ChildViewHolder();
			row = layoutInflater.inflate(R.layout.list_item_adventure_short, null);

			holder.typeIcon = (ImageView)row.findViewById(R.id.imgType);
			holder.signIcon = (ImageView)row.findViewById(R.id.imgSign);
			holder.directionIcon = (ImageView)row.findViewById(R.id.imgAdventureDirectionBig);
			holder.nameText = (TextView)row.findViewById(R.id.txtName);
			holder.lengthText = (TextView)row.findViewById(R.id.txtLength);
			holder.timeText = (TextView)row.findViewById(R.id.txtTime);
			// ascentText and descentText are null-checked when bound, since the short layout may
			// lack them.
			holder.ascentText = (TextView)row.findViewById(R.id.txtAscent);
			holder.descentText = (TextView)row.findViewById(R.id.txtDescent);

			holder.favoriteIcon = (ImageView)row.findViewById(R.id.imgFavorite);
			holder.downloadIcon = (ImageView)row.findViewById(R.id.imgDownload);
			
			if (DebugFlags.isDebug()) holder.idText = (TextView)row.findViewById(R.id.txtId);
		}
		
		holder.nameText.setText(adventure.getName());
		holder.lengthText.setText(TrackingData.formatDistanceLabel(adventure.getLength(), false));
		holder.timeText.setText(formatAscent(adventure.getAscentTime()));
		
		holder.typeIcon.setImageBitmap(SvgBitmap.bitmapFor(adventure, ViewType.Big));
		
		holder.signIcon.setImageDrawable(TrailSignCache.getSign(adventure.getMarker()));
		holder.directionIcon.setImageResource(adventure.getLoop().getIconRes());
		
		if (holder.ascentText != null) holder.ascentText.setText(TrackingData.formatDistance(adventure.getAscent()));
		if (holder.descentText != null) holder.descentText.setText(TrackingData.formatDistance(Math.abs(adventure.getDescent())));
		
		holder.favoriteIcon.setImageResource(adventure.getFavoriteIcon());
		holder.favoriteIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleFavorite(adventure);
			}
		});
		
		// When downloads are not offered, the icon is hidden instead of being given a listener.
		// Rows are reused only for the same adventure and the flag never changes, so a hidden icon
		// is never reused where it should show.
		if (showDownload) {
			holder.downloadIcon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					requestDownload(adventure.getId());
				}
			});				
		} else {
			holder.downloadIcon.setVisibility(View.INVISIBLE);
		}
		
		// idText is assigned only in debug builds, so this write needs the same guard.
		if (DebugFlags.isDebug()) holder.idText.setText(numberFormat.format(adventureId));
		
		holder.adventureId = adventureId;
		row.setTag(holder);
		
		return row;
	}
	
	@Override
	public int getChildrenCount(int groupPosition) {
		return groups.get(groupPosition).getAdventures().size();
	}
	
	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Group ids are plain positions, which matches hasStableIds returning false.
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		final AdventureGroup adventureGroup = groups.get(groupPosition);
		View row = null;
		GroupViewHolder holder = null;
		
		if (convertView != null) {
			holder = (GroupViewHolder)convertView.getTag();
			// A header row is reused only for the same group position; a missing tag also forces a
			// new row.
			if (holder == null || holder.groupIndex != groupPosition) {
				convertView = null;
				holder = null;
			}
		}
		
		row = convertView;
		if (convertView == null) {
			holder = new GroupViewHolder();
			row = layoutInflater.inflate(R.layout.list_item_header_poi, null);

			holder.groupIndex = groupPosition;
			holder.expandIcon = (ImageView)row.findViewById(R.id.imgExpand);
			holder.viewIcon = (ImageView)row.findViewById(R.id.imgView);
			holder.colorIcon = (ImageView)row.findViewById(R.id.imgColor);
			holder.titleText = (TextView)row.findViewById(R.id.txtName);

			row.setTag(holder);
			
			// The click listener is attached only when the header is inflated. It captures the
			// group that sat at this position at that moment.
			holder.viewIcon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleGroupVisibility(adventureGroup);
				}
			});
		}
		
		final String title = adventureGroup.getTitle();
		// A null or empty title falls back to the no-category label.
		holder.titleText.setText(title == null || title.length() == 0 ? noCategoryLabel : title);
		
		holder.expandIcon.setImageResource(
			isExpanded ? R.drawable.ic_list_expand_on : R.drawable.ic_list_expand_off
		);
		// With a single group there is nothing to hide it relative to, so the toggle is hidden;
		// otherwise its icon mirrors whether the whole group is visible.
		if (getGroupCount() == 1) {
			holder.viewIcon.setVisibility(View.INVISIBLE);
		} else {
			holder.viewIcon.setVisibility(View.VISIBLE);
			holder.viewIcon.setImageResource(
				adventureGroup.isAllVisible() ? R.drawable.ic_btn_show_white : R.drawable.ic_btn_hide_white
			);
		}
		
		holder.colorIcon.setImageBitmap(adventureGroup.getIcon());
		
		return row;
	}
	
	@Override
	public boolean hasStableIds() {
		return false;
	}
	
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	
	/**
	 * Caches a header row's views, together with the position it was built for.
	 */
	private class GroupViewHolder {
		public TextView titleText;
		public ImageView expandIcon;
		public ImageView viewIcon;
		public ImageView colorIcon;
		public long groupIndex;
	}
	
	/**
	 * Caches a child row's views, together with the database id of the adventure last bound to it.
	 */
	private class ChildViewHolder {
		public ImageView typeIcon;
		public ImageView signIcon;
		public ImageView directionIcon;
		public TextView nameText;
		public TextView lengthText;
		public TextView timeText;
		public TextView ascentText;
		public TextView descentText;
		
		public ImageView favoriteIcon;
		public ImageView downloadIcon;
		
		public TextView idText;
		
		public long adventureId;
	}

}
