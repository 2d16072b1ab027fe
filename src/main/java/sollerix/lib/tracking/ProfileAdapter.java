/*
 * Supplies list rows for the activity profiles of a ProfileList created in the constructor,
 * showing each profile's icon, category name, interval details and colour. Localised labels are
 * read once in the constructor and combined by formatDetails. getView binds each row through a
 * ProfileViewHolder stored as the view's tag.
 */
package sollerix.lib.tracking;

import sollerix.lib.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class ProfileAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ProfileList profiles;
	private String detailsFormat;
	private String automaticLabel;
	private String secondsLabel;
	private String metersLabel;

	public ProfileAdapter(Context ctx) {
		inflater = LayoutInflater.from(ctx);
		detailsFormat = ctx.getString(R.string.label_profiles_details);
		automaticLabel = ctx.getString(R.string.label_profiles_automatic);
		metersLabel = ctx.getString(R.string.label_profiles_meters);
		secondsLabel = ctx.getString(R.string.label_profiles_seconds);
		profiles = new ProfileList();
	}

	/**
	 * 0 for either interval shows the automatic label. For example, seconds 10 and meters 0 fill
	 * detailsFormat with "10 " plus the seconds label, then the automatic label.
	 */
	private String formatDetails(int seconds, int meters) {
		
		String secString = seconds==0 ? automaticLabel : seconds + " " + secondsLabel;
		String mString = meters==0 ? automaticLabel : meters + " " + metersLabel;
		
		return String.format(detailsFormat, secString, mString); 
	}
	
	@Override
	public int getCount() {
		return profiles.size();
	}

	@Override
	public Object getItem(int position) {
		return profiles.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row IDs are profile IDs, not positions.
		return profiles.get(position).getProfileId();
	}

	/**
	 * Caches a row's child views and the ID of the profile the row was built for, so getView can
	 * tell whether a recycled row matches.
	 */
	private class ProfileViewHolder {
		private int profileId;
		private TextView nameView;
		private TextView detailsView;
		private ImageView colorView;
		private ImageView typeIcon;
	}

	@Override
	public View getView(int position, View view, ViewGroup arg2) {
		ActivityProfile prof = profiles.get(position);
		ProfileViewHolder viewHolder = null;
		
		// A recycled row is reused only when it was built for the same profile; otherwise a fresh
		// row is inflated, so each row stays tied to one profile ID.
		if(view!=null) {
			viewHolder = (ProfileViewHolder)view.getTag();
			if(viewHolder.profileId != prof.getProfileId()) {
				view = null;
				viewHolder = null;
			}
		}

		if(view==null) {
			view = inflater.inflate(R.layout.list_item_profile, null);
			viewHolder = new ProfileViewHolder();
			viewHolder.typeIcon = (ImageView)view.findViewById(R.id.imgType);
			viewHolder.nameView = (TextView)view.findViewById(R.id.txtName);
			viewHolder.detailsView = (TextView)view.findViewById(R.id.txtDetails);
			viewHolder.colorView = (ImageView)view.findViewById(R.id.imgColor);
			viewHolder.profileId = prof.getProfileId();
			view.setTag(viewHolder);
		}

		
		viewHolder.typeIcon.setImageResource(prof.getIconRes());
		// Only profile 255 gets this background colour on its type icon.
		if(prof.getProfileId()==255)
			viewHolder.typeIcon.setBackgroundColor(0xffa4b897);
		viewHolder.nameView.setText(prof.getCategory());
		// The time interval fills the first slot of the format and the distance interval the
		// second.
		viewHolder.detailsView.setText(formatDetails(prof.getTInterval(), prof.getDInterval()));
		viewHolder.colorView.setBackgroundColor(prof.getColor());
		return view;
	}
}
