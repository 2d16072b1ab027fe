/*
 * A tappable bubble for an app marker. A click on either its image or the bubble view opens the
 * app's URL through an ACTION_VIEW intent, closes the map activity's menus and hides the bubble.
 * The app to open is set with setApp before the bubble is shown, which AppMarkerItem.showInBubble
 * does. If no app is set, a click only closes menus and hides.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.maps.data.adventures.App;
import sollerix.lib.maps.providers.DefaultMarkerBubble;
import sollerix.lib.maps.providers.MapMarkerItem;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import org.oscim.android.MapView;

public class AppBubble extends DefaultMarkerBubble {

    private ImageView image;
    private App app;

    public AppBubble(final MapView mapView) {
        super(R.layout.bubble_app, mapView);

        image = (ImageView) view.findViewById(R.id.bubble_image);

        // open the app on click
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openApp(mapView);
            }
        });

        // open the app on click
        getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openApp(mapView);
            }
        });
    }

    private void openApp(MapView mapView) {
        Context context = mapView.getContext();
        if(app != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The new-task flag lets startActivity work even when the map view's context is not an
            // Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse(app.getUrl()));
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // no installed app handles this URL, so there is nothing to open
            }
        }
        // Menus close and the bubble hides whether or not an app was set or its launch failed.
        if(context instanceof ActivityMap) {
            ((ActivityMap)context).closeMenus();
        }
        super.hide();
    }

    public void setApp(App app) {
        this.app = app;
    }

    @Override
    public void bindItem(MapMarkerItem item) {
        super.bindItem(item);
    }
}
