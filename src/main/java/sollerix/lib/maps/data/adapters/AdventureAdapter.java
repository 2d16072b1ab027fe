/*
 * Binds an AdventureList to rows of an Android list, using either a detailed layout with map,
 * details and visibility buttons or a short layout without them. getView reuses a recycled row
 * only when its holder was last bound to the same adventure id. Otherwise it inflates a fresh row
 * and caches its child views in an AdventureViewHolder stored as the row's tag. Button clicks go
 * through small private helpers to the ItemActionListener, and are ignored while no listener is
 * set.
 */
package sollerix.lib.maps.data.adapters;

import sollerix.lib.DebugFlags;
import sollerix.lib.R;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.tracking.TrailSignCache;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.NumberFormat;

public class AdventureAdapter extends BaseAdapter {
	private ItemActionListener listener;
	
	private AdventureList adventures;
	
	private boolean detailed;
	private String packageName;
	private String lengthLabel;
	private String ascentLabel;
	private NumberFormat numberFormat;
	
	private LayoutInflater layoutInflater;
	private Resources resources;
	private int layoutResId;
	
	
	public interface ItemActionListener {
		void onToggleVisibility(Adventure adventure);
		void onDetails(Adventure adventure);
		void onShowOnMap(Adventure adventure);
	}
	
	
	public AdventureAdapter(Context context, AdventureList adventures, boolean detailed) {
		layoutInflater = LayoutInflater.from(context);
		resources = context.getResources();
		
		this.detailed = detailed;
		// The layout is fixed once per adapter, so every row it builds has the same shape. This is
		// why getView can test only the detailed flag before touching the detailed-only views.
		layoutResId = this.detailed ? R.layout.list_item_adventure : R.layout.list_item_adventure_short;
		
		packageName = context.getPackageName();
		
		lengthLabel = context.getString(R.string.label_length);
		ascentLabel = context.getString(R.string.label_ascent_time);
		
		// Formats numbers as whole values in the default locale, used for the length and the debug
		// id; with an English locale, 1234.6 becomes "1,235".
		numberFormat = NumberFormat.getInstance();
		numberFormat.setMinimumFractionDigits(0);
		numberFormat.setMaximumFractionDigits(0);
		
		this.adventures = adventures;
	}
	
	/**
	 * Splits ascentTime into whole units of 60 and the remainder, and passes both to the
	 * ascentLabel format string; 130 gives 2 and 10. A value of 0 is formatted normally, not
	 * replaced by a dash.
	 */
	private String formatAscent(long ascentTime) {
		long minutes = ((ascentTime - ascentTime % 60) / 60);
		return String.format(
			ascentLabel,
			minutes,
			ascentTime - minutes * 60
		);
	}
	
	private void openDetails(Adventure adventure) {
		if (listener == null) return;
		listener.onDetails(adventure);
	}
	
	private void showOnMap(Adventure adventure) {
		if (listener == null) return;
		listener.onShowOnMap(adventure);
	}
	
	/**
	 * The listener is told first, and only then are rows refreshed so the visibility icon reflects
	 * the new state. Without a listener nothing changes, not even the refresh.
	 */
	private void toggleVisibility(Adventure adventure) {
		if (listener == null) return;
		listener.onToggleVisibility(adventure);
		
		super.notifyDataSetChanged();
	}
	
	
	@Override
	public int getCount() {
		return adventures.size();
	}

	@Override
	public Object getItem(int index) {
		return adventures.get(index);
	}

	@Override
	public long getItemId(int index) {
		// The row id is the database id, while getView matches recycled rows by getId; the two are
		// separate values on Adventure.
		return adventures.get(index).getDbId();
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		final Adventure adventure = adventures.get(index);
		View row = null;
		AdventureViewHolder holder = null;
		
		// A recycled row is kept only if its holder last showed this same adventure (by getId).
		// Any other row is dropped and a new one is inflated, so a row is never rebound to a
		// different adventure.
		if (convertView != null) {
			holder = (AdventureViewHolder)convertView.getTag();
			if (holder.adventureId != adventure.getId()) {
				convertView = null;
				holder = null;
			}
		}
		
		row = convertView;
		if (convertView == null) {
			row = layoutInflater.inflate(layoutResId, null);
			
			holder = new AdventureViewHolder();
			holder.typeIcon = (ImageView)row.findViewById(R.id.imgType);
			holder.signIcon = (ImageView)row.findViewById(R.id.imgSign);
			holder.directionIcon = (ImageView)row.findViewById(R.id.imgAdventureDirectionBig);
			holder.nameText = (TextView)row.findViewById(R.id.txtName);
			holder.lengthText = (TextView)row.findViewById(R.id.txtLength);
			holder.timeText = (TextView)row.findViewById(R.id.txtTime);
			if (detailed) {
				holder.viewIcon = (ImageView)row.findViewById(R.id.imgMap);
				holder.detailsIcon = (ImageView)row.findViewById(R.id.imgDetails);
				holder.visibilityIcon = (ImageView)row.findViewById(R.id.imgView);
				
				holder.viewIcon.setBackgroundResource(R.drawable.button_background_transparent);
				holder.detailsIcon.setBackgroundResource(R.drawable.button_background_transparent);
				holder.visibilityIcon.setBackgroundResource(R.drawable.button_background_transparent);
				
				// idText is looked up only in debug builds, so the later write to it must check
				// the same flag or it would hit a null field.
				if (DebugFlags.isDebug()) holder.idText = (TextView)row.findViewById(R.id.txtId);
			}
			row.setTag(holder);
		}
		
		holder.nameText.setText(adventure.getName());
		holder.lengthText.setText(String.format(lengthLabel, numberFormat.format(adventure.getLength())));
		// The short and detailed layouts may differ here, so timeText is null-checked rather than
		// assumed.
		if (holder.timeText != null) holder.timeText.setText(formatAscent(adventure.getAscentTime()));

		// The drawable is resolved by name at runtime: type code "x" with difficulty 2 gives
		// "activity_x_2". getIdentifier returns 0 when no drawable has that name.
		final String typeResourceName = "activity_" + adventure.getType().getCode() + "_" + adventure.getDifficulty();
		holder.typeIcon.setImageResource(resources.getIdentifier(typeResourceName, "drawable", packageName));

		holder.signIcon.setImageDrawable(TrailSignCache.getSign(adventure.getMarker()));

		holder.directionIcon.setImageResource(adventure.getLoop().getIconRes());
		
		if (detailed) {
			// Listeners are attached on every bind so each one captures the adventure currently
			// shown in this row.
			holder.viewIcon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showOnMap(adventure);
				}
			});
			holder.detailsIcon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					openDetails(adventure);
				}
			});
			holder.visibilityIcon.setImageResource(
					adventure.isVisible() ? R.drawable.ic_btn_show : R.drawable.ic_btn_hide
			);
			holder.visibilityIcon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleVisibility(adventure);
				}
			});
			
			if (DebugFlags.isDebug()) holder.idText.setText(numberFormat.format(adventure.getId()));
		}
		
		// Records which adventure the row now shows; the recycling check at the top of getView
		// compares against this value.
		holder.adventureId = adventure.getId();
		row.setTag(holder);
		
		return row;
	}
	
	
	/**
	 * Caches a row's child views; the detailed-only views and idText stay null in rows that never
	 * looked them up.
	 */
	private class AdventureViewHolder {
		public ImageView typeIcon;
		public ImageView signIcon;
		public ImageView directionIcon;
		public TextView nameText;
		public TextView lengthText;
		public TextView timeText;
		
		public ImageView viewIcon;
		public ImageView detailsIcon;
		public ImageView visibilityIcon;
		
		public TextView idText;
		
		public long adventureId;
	}

}
