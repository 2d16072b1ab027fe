/*
 * Fills a marker bubble layout with an item's title, description, sub-description and image, hides
 * each view whose value is missing, and closes the bubble when it is tapped.
 */
package sollerix.lib.maps.providers;

import sollerix.lib.R;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.oscim.android.MapView;

public class DefaultMarkerBubble extends MarkerBubble {
    public DefaultMarkerBubble(int layoutId, MapView mapView) {
        super(layoutId, mapView);

        // Tapping anywhere on the bubble hides it through MarkerBubble.hide().
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
    }

    @Override
    public void onHidden() {
    }

    @Override
    public void bindItem(MapMarkerItem item) {
        TextView title = (TextView)view.findViewById(R.id.bubble_title);
        if (title != null) {
            String text = item.getTitle();
            if (text != null && text.length() > 0) {
                title.setText(text);
                title.setVisibility(View.VISIBLE);
            } else {
                title.setVisibility(View.GONE);
            }
        }

        TextView desc = (TextView)view.findViewById(R.id.bubble_description);
        if (desc != null) {
            String text = item.getDescription();
            if (text != null && text.length() > 0) {
                desc.setText(text);
                desc.setVisibility(View.VISIBLE);
            } else {
                desc.setVisibility(View.GONE);
            }
        }

        TextView subDesc = (TextView)view.findViewById(R.id.bubble_subdescription);
        if (subDesc != null) {
            String text = item.getSubDescription();
            if (text != null && text.length() > 0) {
                subDesc.setText(text);
                subDesc.setVisibility(View.VISIBLE);
            } else {
                subDesc.setVisibility(View.GONE);
            }
        }

        ImageView image = (ImageView)view.findViewById(R.id.bubble_image);
        // The image is handled last, so returning here when the layout has no image view skips
        // nothing.
        if (image == null)
            return;

        Drawable drawable = item.getImage();
        if (drawable != null) {
            image.setImageDrawable(drawable);
            image.setVisibility(View.VISIBLE);
        } else {
            image.setVisibility(View.GONE);
        }
    }
}
