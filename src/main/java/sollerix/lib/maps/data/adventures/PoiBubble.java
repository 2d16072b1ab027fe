/*
 * Shows a map bubble for a point of interest with an optional link preview, and opens the linked
 * point's screen when tapped. setLink stores an HtmlPoi that bindItem later reads, so the link
 * must be set before binding for the preview to match; the link stays until it is replaced.
 * bindItem hides the preview parts and shows them again only when the link's preview has content.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityLinkPoi;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.maps.providers.DefaultMarkerBubble;
import sollerix.lib.maps.providers.MapMarkerItem;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.oscim.android.MapView;

public class PoiBubble extends DefaultMarkerBubble {
    private ImageView linkImage;
    private TextView linkText;
    private View separator;
    private View linkInfoView;
    private HtmlPoi link;

    public PoiBubble(final MapView mapView) {
        super(R.layout.bubble_adventure_poi, mapView);

        View v = super.getView();
        v.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openLink(mapView);
            }
        });

        linkImage = (ImageView)v.findViewById(R.id.linkImage);
        linkText = (TextView)v.findViewById(R.id.linkText);
        separator = v.findViewById(R.id.sep);
        linkInfoView = v.findViewById(R.id.linkInfo);
    }

    private void showLinkInfo(HtmlPoi.PoiPreview preview) {
        // Without preview content, the separator and the info area stay hidden as bindItem left
        // them. With content, the image and the text are each hidden when null.
        if ((preview != null) && preview.hasContent()) {
            Bitmap bitmap = preview.getBitmap();
            if (bitmap == null) {
                linkImage.setVisibility(View.GONE);
            } else {
                linkImage.setImageBitmap(bitmap);
                linkImage.setVisibility(View.VISIBLE);
            }

            String text = preview.getText();
            if (text == null) {
                linkText.setVisibility(View.GONE);
            } else {
                linkText.setText(text);
                linkText.setVisibility(View.VISIBLE);
            }

            separator.setVisibility(View.VISIBLE);
            linkInfoView.setVisibility(View.VISIBLE);
        }
    }

    private void openLink(MapView mapView) {
        // The activity starts only for a link with a name, but every tap closes the menus and
        // hides the bubble.
        if ((link != null) && link.hasName()) {
            Intent intent = new Intent(mapView.getContext(), ActivityLinkPoi.class);
            intent.putExtra("poi_id", link.getPoiId());
            intent.putExtra("args_lat", link.getLat());
            intent.putExtra("args_lng", link.getLon());
            mapView.getContext().startActivity(intent);
        }

        Context ctx = mapView.getContext();
        if (ctx instanceof ActivityMap) ((ActivityMap)ctx).closeMenus();
        super.hide();
    }

    public void setLink(HtmlPoi link) {
        this.link = link;
    }

    @Override
    public void bindItem(MapMarkerItem item) {
        super.bindItem(item);
        separator.setVisibility(View.GONE);
        linkInfoView.setVisibility(View.GONE);

        if (link == null) return ;
        showLinkInfo(link.getPreview());
    }
}
