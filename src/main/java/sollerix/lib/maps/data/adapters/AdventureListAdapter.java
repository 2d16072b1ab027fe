/*
 * Shows a SectionedAdventureList as one flat list in which header entries become title rows and
 * the remaining entries become adventure rows. Adventure rows carry the same details and favorite
 * and download buttons as the grouped adapter's children. Each entry is keyed by the negative of
 * its index for headers and by its database id for adventures. That key serves as the item id and
 * also decides whether a recycled row may be reused, so header and adventure layouts are never
 * mixed. Favorite toggles are written to the database; download clicks are passed to the
 * OnDownloadListener.
 */
package sollerix.lib.maps.data.adapters;

import sollerix.lib.DebugFlags;
import sollerix.lib.R;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureListItem;
import sollerix.lib.maps.data.adventures.SectionedAdventureList;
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
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.NumberFormat;

public class AdventureListAdapter extends BaseAdapter {
	private OnDownloadListener listener;
	
	private SectionedAdventureList entries;
	
	private String ascentLabel;
	private NumberFormat numberFormat;
	
	private boolean showDownload = false;
	
	private LayoutInflater layoutInflater;
	
	
	public interface OnDownloadListener {
		void onDownload(long adventureId);
	}
	
	
	public AdventureListAdapter(Context context, SectionedAdventureList entries) {
		layoutInflater = LayoutInflater.from(context);
		
		ascentLabel = context.getString(R.string.label_ascent_time);
		
		numberFormat = NumberFormat.getInstance();
		numberFormat.setMinimumFractionDigits(0);
		numberFormat.setMaximumFractionDigits(0);
		
		this.entries = entries;
		
		int maxZoom = Preferences.getInstance().getLastDownloadMaxZoom();
		// Downloads are offered when the last max zoom is 0 or from 1 to 17; for example, 10 shows
		// the button and 18 hides it.
		showDownload = maxZoom == 0 || (maxZoom > 0 && maxZoom < 18); 
	}
	
	/**
	 * An ascentTime of 0 shows "-". Otherwise 130 passes 2 and 10 to the ascentLabel format.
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
	 * The in-memory flag is flipped before the database is fetched. If no database is returned,
	 * the method stops with the new flag held only in memory, and no refresh or map notice
	 * happens.
	 */
	private void toggleFavorite(Adventure adventure) {
		adventure.setFavorite(!adventure.isFavorite());
		
		final String sql = "update adventures set favorite = " + (adventure.isFavorite() ? "1" : "0")
			+ " where " + BaseColumns._ID + " = " + adventure.getDbId();
		RetryingDatabase database = DatabaseManager.getAppSecondary();
		if (database == null) return;
		database.execSql(sql);
		database.close();
		
		super.notifyDataSetChanged();
		ActivityMap.setItemSelected(adventure.getId(), adventure.isFavorite());
	}
	
	private void requestDownload(long adventureId) {
		if (listener == null) return;
		listener.onDownload(adventureId);
	}

	/**
	 * Header entries are skipped, so only adventure ids are joined; a list holding only headers
	 * yields an empty string.
	 */
	public String getAdventureIdsCsv() {
		String result = "";
		for (AdventureListItem entry : entries) {
			if (entry.isHeader()) continue;
			if (result.length() > 0) result += ",";
			result += Long.toString(entry.getAdventure().getId());
		}
		return result;
	}
	
	
	public void setListener(OnDownloadListener listener) {
		this.listener = listener;
	}
	
	@Override
	public int getCount() {
		return entries.size();
	}

	@Override
	public Object getItem(int index) {
		return entries.get(index);
	}

	@Override
	public long getItemId(int index) {
		AdventureListItem entry = entries.get(index);
		// A header at index 3 gets id -3; a header at index 0 gets 0.
		if (entry.isHeader()) return -index;
		return entry.getAdventure().getDbId();
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		final AdventureListItem entry = entries.get(index);
		// This is the same key as getItemId, and it is stored in the holder to match recycled
		// rows.
		final long adventureId = (entry.isHeader() ? -index : entry.getAdventure().getDbId());
		View row = null;
		RowViewHolder holder = null;
		
		if (convertView != null) {
			holder = (RowViewHolder)convertView.getTag();
			// A recycled row is kept only when its key matches. A header row, which has no
			// adventure views, is therefore never bound as an adventure, and the reverse also
			// holds.
			if (holder.adventureId != adventureId) {
				convertView = null;
				holder = null;
			}
		}
		
		row = convertView;
		if (convertView == null) {
			holder = new RowViewHolder();
			// The layout is chosen by entry kind. A header holder fills only nameText and leaves
			// every other field null.
			if (entry.isHeader()) {
				row = layoutInflater.inflate(R.layout.list_item_header, null);
				
				holder.nameText = (TextView)row.findViewById(R.id.txtName);
			} else {
				row = layoutInflater.inflate(R.layout.list_item_adventure_short, null);
				
				holder.typeIcon = (ImageView)row.findViewById(R.id.imgType);
				holder.signIcon = (ImageView)row.findViewById(R.id.imgSign);
				holder.directionIcon = (ImageView)row.findViewById(R.id.imgAdventureDirectionBig);
				holder.nameText = (TextView)row.findViewById(R.id.txtName);
				holder.lengthText = (TextView)row.findViewById(R.id.txtLength);
				holder.timeText = (TextView)row.findViewById(R.id.txtTime);
				holder.ascentText = (TextView)row.findViewById(R.id.txtAscent);
				holder.descentText = (TextView)row.findViewById(R.id.txtDescent);

				holder.favoriteIcon = (ImageView)row.findViewById(R.id.imgFavorite);
				holder.downloadIcon = (ImageView)row.findViewById(R.id.imgDownload);
				
				if (DebugFlags.isDebug()) holder.idText = (TextView)row.findViewById(R.id.txtId);
			}
			row.setTag(holder);
		}

		if (entry.isHeader()) {
			holder.nameText.setText(entry.getTitle());
		} else {
			final Adventure adventure = entry.getAdventure();
			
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
			
			// The decision is made once per adapter, so a row hidden here stays correct when
			// reused for the same entry.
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
			
			// For adventure rows the debug id shown is the database id, and idText exists only in
			// debug builds.
			if (DebugFlags.isDebug()) holder.idText.setText(numberFormat.format(adventureId));
		}
		
		// Stores the key so the next getView call can tell whether this row still fits its entry.
		holder.adventureId = adventureId;
		row.setTag(holder);
		
		return row;
	}
	
	
	/**
	 * Holds a row's views and key; for header rows only nameText and adventureId are set.
	 */
	private class RowViewHolder {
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
