/*
 * Shows a map bubble for either a photo or a point of interest and opens a matching detail screen
 * when tapped. One of setPhoto, setPoi or setSite must be called first to pick the mode and fill
 * the fields that openDetails reads; the last call wins. A tap on the image or anywhere on the
 * bubble runs openDetails, which checks that mode's data, starts the viewer activity if the data
 * is usable, and hides the bubble in every case.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.activities.ActivityImageViewer;
import sollerix.lib.activities.ActivityLinkPoi;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.maps.providers.DefaultMarkerBubble;
import sollerix.lib.maps.providers.MapMarkerItem;
import sollerix.lib.sites.Site;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.oscim.android.MapView;

public class AdventureBubble extends DefaultMarkerBubble {
    private String imagePath;
    private String title;
    private String description;
    private double latitude;
    private double longitude;
    /**
     * True after setPoi or setSite and false after setPhoto; it picks both the check and the
     * activity in openDetails.
     */
    private boolean isPoi;

    public AdventureBubble(final MapView mapView) {
        super(R.layout.bubble_adventure_photo, mapView);

        View.OnClickListener openListener = new View.OnClickListener() {
            public void onClick(View v) {
                openDetails(mapView);
            }
        };

        View imageView = view.findViewById(R.id.bubble_image);
        imageView.setOnClickListener(openListener);
        view.setOnClickListener(openListener);
    }

    private void openDetails(MapView mapView) {
        try {
        	if (isPoi) {
        		// A coordinate of exactly 0 on either axis counts as unset, so a point on the
        		// equator or the prime meridian also just hides the bubble.
        		if (latitude == 0 || longitude == 0) {
        			super.hide();
        			return;
        		}
        		HtmlPoi p = new HtmlPoi(latitude, longitude, "");
        		if(!p.hasName()) {
        			super.hide();
        			return;
        		}
        	} else {
	            if (imagePath == null || imagePath.equals("")) {
	            	super.hide();
	            	return;
	            }
        	}
        	
            // Menus on the map screen are closed before the new activity starts, and the bubble is
            // hidden afterwards even when an exception was logged.
            Context ctx = mapView.getContext();
            if (ctx instanceof ActivityMap) ((ActivityMap)ctx).closeMenus();
            Intent intent;
            if (isPoi) {
            	intent = new Intent(ctx, ActivityLinkPoi.class);
            	intent.putExtra("args_lat", latitude);
                intent.putExtra("args_lng", longitude);
                intent.putExtra("args_hide_menu", true);
            } else {
            	intent = new Intent(ctx, ActivityImageViewer.class);
	            intent.putExtra("image_filename", imagePath);
	            intent.putExtra("image_title", title);
	            intent.putExtra("image_description", description);
            }
            ctx.startActivity(intent);
        } catch (Exception e) {
            AppBase.getInstance().getLogger().logError(e, getClass());
        }

        super.hide();
    }

    public void setPoi (Poi poi) {
    	imagePath = null;
        title = poi.getName();
        description = null;
        latitude = poi.getLatitude();
        longitude = poi.getLongitude();
        isPoi = true;
    }

    
    @Override
    public void bindItem(MapMarkerItem item) {
        super.bindItem(item);
    }
    
    /**
     * Same as setPoi but reads the coordinates from a Site; the photo fields are cleared so a
     * stale image path is not reused.
     */
    public void setSite (Site site) {
    	imagePath = null;
        title = site.getName();
        description = null;
        latitude = site.getLat();
        longitude = site.getLng();
        isPoi = true;
    }
    
    public void setPhoto (String imagePath, String title, String description) {
        this.imagePath = imagePath;
        this.title = title;
        this.description = description;
        isPoi = false;
    }
}
