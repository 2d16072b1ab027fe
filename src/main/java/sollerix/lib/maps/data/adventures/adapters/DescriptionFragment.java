package sollerix.lib.maps.data.adventures.adapters;

import sollerix.lib.R;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventurePhoto;
import sollerix.lib.maps.data.adventures.AdventurePhotoList;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.utils.NavigationState;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class DescriptionFragment extends BaseAdventureFragment {

    public interface PoiSelectListener {
        void onPoiSelected(Poi poi);
    }

    /**
     * Passed as the base URL to loadDataWithBaseURL for the generated detail HTML.
     */
    private final String baseUrl = "app:adventureDetails";
    private Activity activity;
    private View rootView, photoStrip;
    private WebView webView;
    private Adventure adventure;
    private LinearLayout.LayoutParams photoParams;
    private LayoutInflater inflater;
    private PoiSelectListener poiListener;
    /**
     * Holds one id per photo, its list index; the previous/next methods and their has-checks all
     * read it.
     */
    private NavigationState selector = new NavigationState();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes, so the adventure and the selector position
        // survive activity recreation.
        super.setRetainInstance(true);
    }

    private void onPhotoClicked(final int position) {
        // The selector moves first, so later previous/next steps start from the clicked photo.
        selector.setIndex(position);
        super.selectPhoto(position);
    }

    private void bindPhotoClick(final LinearLayout thumb, final int position) {
        thumb.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { onPhotoClicked(position); }
        });
    }

    private void onPoiLink(String link) {
        if (poiListener == null)
            return;
        poiListener.onPoiSelected(new Poi(link));
    }

    private void schedulePageLoaded() {
        // The Handler posts to the calling thread's looper, so notifyPageLoaded fires there 250 ms
        // after the page finishes loading.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                notifyPageLoaded();
            }
        }, 250);
    }

    @Override
    public int getTitle() {
        return R.string.nav_adventure_text;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = super.getActivity();
        this.inflater = inflater;

        rootView = inflater.inflate(R.layout.fragment_adventure_main, container, false);

        webView = (WebView) rootView.findViewById(R.id.webView);
        photoStrip = rootView.findViewById(R.id.scrollImages);

        webView.getSettings().setSupportZoom(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                schedulePageLoaded();
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("poi://")) {
                    onPoiLink(url.substring(6));
                    return true;
                }
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }
                // Any other URL is also reported as handled, so the WebView never navigates away
                // from the detail page.
                return true;
            }
        });

        Resources res = super.getResources();
        int h = res.getDimensionPixelSize(R.dimen.photo_thumb_height);
        int w = res.getDimensionPixelSize(R.dimen.photo_thumb_width);
        // Thumbnails are square: the side is the height dimension unless that is zero, then the
        // width.
        if (h != 0)
            w = h;

        photoParams = new LinearLayout.LayoutParams(w, w);

        // Renders an adventure that was set before the view existed.
        setAdventure(adventure);
        return rootView;
    }

    public class PhotoItem {
        private String title, description, path;
        public PhotoItem(String title, String description, String path) {
            this.title = title;
            this.description = description;
            this.path = path;
        }
        public String getTitle() { return title; }
        public String getPath() { return path; }
        public String getDescription() { return description; }
    }

    public void setPoiListener(PoiSelectListener listener) {
        poiListener = listener;
    }

    public PhotoItem getPreviousPhoto() {
        if (!selector.hasPrevious())
            return null;
        // The index selector.previous() yields is cast to int to pick from the photo list; the
        // item carries title, description and the absolute path of the file
        // Adventure.getAdventurePhoto returns.
        AdventurePhoto photo = adventure.getPhotos().get((int) selector.previous());
        return new PhotoItem(photo.getTitle(), photo.getDescription(),
                Adventure.getAdventurePhoto(photo, false).getAbsolutePath());
    }

    public PhotoItem getNextPhoto() {
        if (!selector.hasNext())
            return null;
        AdventurePhoto photo = adventure.getPhotos().get((int) selector.next());
        return new PhotoItem(photo.getTitle(), photo.getDescription(),
                Adventure.getAdventurePhoto(photo, false).getAbsolutePath());
    }

    public boolean hasPrevious() { return selector.hasPrevious(); }
    public boolean hasNext() { return selector.hasNext(); }

    public void setAdventure(Adventure adventure) {
        this.adventure = adventure;
        // The adventure is stored before this guard so a later onCreateView can render it; without
        // a WebView or host nothing is drawn yet.
        if (adventure == null || webView == null || super.getAdventureHost() == null)
            return;

        Resources res = super.getAdventureHost().getAdventureResources();

        String html = "";
        if (adventure != null) {
            html = this.adventure.getDetail(res);
            // The host is told to refresh each time the detail HTML is rebuilt.
            notifyRefresh();
        }

        webView.loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null);

        long[] ids;
        if (this.adventure == null) {
            ids = new long[0];
            photoStrip.setVisibility(View.GONE);
        } else {
            LinearLayout imgFrame = (LinearLayout) rootView.findViewById(R.id.frameImages);
            // The strip is cleared first, so repeated calls do not stack duplicate thumbnails.
            imgFrame.removeAllViews();

            AdventurePhotoList images = this.adventure.getPhotos();

            ids = new long[images.size()];
            for (int i = 0; i < images.size(); i++) {
                // Ids cover every photo, including those skipped below for lacking a drawable, so
                // previous/next can reach a photo with no thumbnail and click positions stay equal
                // to list indices.
                ids[i] = i;
                BitmapDrawable drawable = images.get(i).getDrawable();
                if (drawable == null)
                    continue;
                LinearLayout thumb = (LinearLayout) inflater.inflate(R.layout.photo_thumbnail, null);
                thumb.setLayoutParams(photoParams);
                thumb.setGravity(Gravity.CENTER);

                ImageView image = new ImageView(activity);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setImageDrawable(drawable);
                thumb.addView(image);

                imgFrame.addView(thumb);
                bindPhotoClick(thumb, i);
            }

            // Visibility follows the number of photos, not the number of thumbnails actually
            // added.
            if (ids.length == 0)
                photoStrip.setVisibility(View.GONE);
            else
                photoStrip.setVisibility(View.VISIBLE);
        }

        // The selector is reset with the new ids on each render.
        selector.setIds(ids);
    }
}
