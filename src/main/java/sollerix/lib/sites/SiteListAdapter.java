/*
 * Adapter that shows a SiteList in a list view, one inflated row per site with its image, name,
 * region path and favourite star. Tapping the star writes the new favourite flag to the secondary
 * sites database and then updates the site and the view. After setTrackPoint supplies a position,
 * each row also shows the distance and a bearing arrow whose colour depends on distance and whose
 * rotation is the bearing minus the heading offset from setHeadingOffset. Each setter calls
 * notifyDataSetChanged so that visible rows redraw.
 */
package sollerix.lib.sites;

import sollerix.lib.R;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackingData;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class SiteListAdapter extends BaseAdapter {
	
    /**
     * Caches a row's child views and the position the row was built for.
     */
    private class ViewHolder {
        int position;
        ImageView siteImage, bearingImage, favoriteImage;
        TextView nameText, regionText, distanceText;
    };

	private LayoutInflater inflater;

	private SiteList sites;

    private float headingOffset;
    
    /**
     * Stays null until the first non-null track point arrives; while null, rows hide bearing and
     * distance.
     */
    private TrackPoint trackPoint;
    
	public SiteListAdapter(Context context, SiteList sites) {
		inflater = LayoutInflater.from(context);
		this.sites = sites;
	}
	
	/**
	 * The database is written first and the in-memory site is changed only after that; if the
	 * database cannot be opened, nothing changes.
	 */
	private void toggleFavorite(Site site) {
		RetryingDatabase db = DatabaseManager.getSitesSecondary();
		if (db == null) {
			return;
		}

		boolean enable = !site.isFavorite();
		db.execSql("update sites set favorite = " + (enable ? "1" : "0") 
				+ " where _id = " + site.getRowId());

		site.setFavorite(enable);

		notifyDataSetChanged();
	}
	
	public void setHeadingOffset(float f) {
		headingOffset = f;
		notifyDataSetChanged();
	}

	/**
	 * Changes only the first site with the matching row id, and redraws only when a site was
	 * found.
	 */
	public void updateFavorite(long lRowId, boolean bFavorite) {
		boolean bDone = false;
		for (Site site : this.sites) {
			if (site.getRowId() == lRowId) {
				site.setFavorite(bFavorite);
				bDone = true;
				break;
			}
		}
		if (!bDone) return;
		notifyDataSetChanged();
	}
	
	/**
	 * Null is ignored, so once a track point is set, rows keep showing distance and bearing.
	 */
	public void setTrackPoint(TrackPoint trackPoint) {
		if (trackPoint == null) return;
		
		this.trackPoint = trackPoint;
		// Recomputes every site's bearing against the new point before redrawing.
		sites.updateTracking(trackPoint);
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return sites.size();
	}
	
	@Override
	public Object getItem(int position) {
		return sites.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		final Site site = sites.get(position);
		ViewHolder holder = null;
		if (convertView != null) {
			holder = ((ViewHolder) convertView.getTag());
			if (holder != null) {
				// A recycled row is reused only if it was built for this same position; otherwise
				// a new row is inflated.
				if (holder.position != position) convertView = null;
			}
		}
        if (convertView == null) {
        	convertView = inflater.inflate(R.layout.list_item_site, null);
        	holder = new ViewHolder();
        	holder.position = position;
			holder.siteImage = (ImageView) convertView.findViewById(R.id.imgSite);
			holder.nameText = (TextView) convertView.findViewById(R.id.txtName);
			holder.regionText = (TextView) convertView.findViewById(R.id.txtRegion);
			holder.bearingImage = (ImageView) convertView.findViewById(R.id.imgBearing);
			holder.distanceText = (TextView) convertView.findViewById(R.id.txtDistance);
			holder.favoriteImage = (ImageView) convertView.findViewById(R.id.imgFavorite);
       		convertView.setTag(holder);
        }
	        
		holder.siteImage.setImageDrawable(site.getArticleImage());
        holder.nameText.setText(site.getName());
        
        // Joins the region parts in reverse order: ["A", "B", "C"] becomes "C, B, A".
        String regionText = "";
        String[] parts = site.getRegionParts();
        for (int i = parts.length - 1; i >= 0; i--) {
        	if (regionText.length() > 0) regionText += ", ";
        	regionText += parts[i];
        }
        holder.regionText.setText(regionText);
        holder.favoriteImage.setImageResource(site.isFavorite() ? R.drawable.ic_favorite_on : R.drawable.ic_favorite_off);
        
        // A new listener is set on every bind and captures this position's site, so a reused row
        // toggles the site it now shows.
        holder.favoriteImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		        toggleFavorite(site);
			}
		});

        if (trackPoint == null) {
    		holder.bearingImage.setVisibility(View.GONE);
    		holder.distanceText.setVisibility(View.GONE);
        } else {
    		float distance = site.getDistance();
    		
    		// Thresholds are checked from the top down: 120000 gives the plain arrow, 60000 green,
    		// 2000 blue, and 1000 or less red.
    		if (distance > 100000f) {
    			holder.bearingImage.setImageResource(R.drawable.ic_bearing_arrow);
            } else if (distance > 50000f) {
        		holder.bearingImage.setImageResource(R.drawable.ic_bearing_arrow_green);
            } else if (distance > 1000f) {
        		holder.bearingImage.setImageResource(R.drawable.ic_bearing_arrow_blue);
    		} else {
        		holder.bearingImage.setImageResource(R.drawable.ic_bearing_arrow_red);
    		}
    		
            // Distances under 500 go through formatAltitude, and 500 or more through
            // formatDistanceLines; 300 takes the first path and 800 the second.
            if (distance < 500f) {
        		holder.distanceText.setText(TrackingData.formatAltitude(distance));
            } else {
        		holder.distanceText.setText(TrackingData.formatDistanceLines(distance));
            }
    		holder.distanceText.setVisibility(View.VISIBLE);

            // The arrow points relative to the heading: bearing 90 with offset 30 rotates it by
            // 60.
            holder.bearingImage.setRotation(site.getBearing() - headingOffset);
    		holder.bearingImage.setVisibility(View.VISIBLE);
        }
                
        return convertView;
    }

}
