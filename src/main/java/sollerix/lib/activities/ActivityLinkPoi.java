/*
 * Shows the details of one point of interest. A background task reads the intent extras, which
 * hold a stored POI id, a site id, or a string id with coordinates. From these it builds the HTML
 * description and the list of photo paths, then fills the web view, name, thumbnail strip and
 * favorite icon on the UI thread. The fields poi, poiId, site and imagePaths are written by
 * loadContent on the background thread and read by the click handlers afterwards. Links inside the
 * HTML are routed by URL scheme to the image viewer, the map, the panorama viewer or an external
 * app. The buttons open the map, the near-me list or route selection, or toggle the favorite flag
 * in the database and notify a static listener.
 */
package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.controls.TnWebView;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.download.AdventureTileDownloadService;
import sollerix.lib.help.HelpHtml;
import sollerix.lib.storage.StorageDirs;
import sollerix.lib.imagecache.CachedImage;
import sollerix.lib.maps.data.adventures.HtmlPoi;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.navigation.ActionQueue;
import sollerix.lib.net.WebClient;
import sollerix.lib.routing.Route;
import sollerix.lib.routing.RouteDialogFragment;
import sollerix.lib.sites.Site;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class ActivityLinkPoi extends BaseActivity
        implements ActionQueue.Action, RouteDialogFragment.RouteDialogCallback {

    /**
     * Result of loadContent: the HTML wrapped in the page template, and the title text, which
     * stays null when there is no site name and no "<p " split in the HTML.
     */
    private class PoiContent {
        public String html;
        public String title;
    }

    //
    // Notify when poi changed status
    //
    public interface PoiListener {
        /**
         * Receives the row id of the site or POI whose favorite flag changed, together with its
         * new state.
         */
        void onNotify(long poiId, boolean isFavorite);
    }

    /**
     * Static, so one listener is shared by every instance and outlives the activity until it is
     * replaced or cleared.
     */
    private static PoiListener listener;

    //
    // load aux string data into a background thread
    //
    private class PoiLoadTask extends AsyncTask {
   
    	private ActivityLinkPoi activity;
        
        public PoiLoadTask(ActivityLinkPoi activity) {
        	this.activity = activity;
        }
        
        protected PoiContent loadPoi(Intent... params) {
        	return this.activity.loadContent(params[0]);
        }
        
        protected void showResult(PoiContent result) {             		
        	this.activity.showContent(result);        
        }

		@Override
		protected Object doInBackground(Object[] params) {
			// The cast holds because onCreate executes the task with new Intent[]{intent}; only
			// the first element is read.
			return this.loadPoi((Intent[])params);			
		}
		
		@Override
		protected void onPostExecute(Object result) {
			this.showResult((PoiContent)result);
		}
       
    }
    

    @Override
    protected boolean interceptBackPressed() {
        return false;
    }

    private Site site;
    private Poi poi;
    private long poiId;
    private ArrayList<String> imagePaths;
    private TnWebView helpWebView;
    private View imagesScroll;
    private TextView nameView;
    private ImageView favoriteIcon;
    private LinearLayout.LayoutParams thumbParams;

    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    public void onDismissed() {
    }

    @Override
    public void execute() {
        // Runs when ActionQueue executes this action; it simply closes the screen.
        super.finish();
    }

    protected void openPoi(String poiLink) {
        openMap(new Poi(poiLink));
    }

    private void openPanorama(String fileName) {
        Intent intent = new Intent(this, ActivityPanorama.class);
        intent.putExtra("image_panorama", fileName);
        super.startActivity(intent);
    }

    private boolean onMapClicked() {
        // open map
        openMap(poi);
        return true;
    }

    /**
     * Resolves the name to its local cache path through CachedImage; if that file does not exist,
     * the click does nothing.
     */
    protected void openImageFile(String fileName) {
        CachedImage img = new CachedImage(fileName);
        final File f = new File(img.getLocalPath());

        if (!f.exists())
            return;

        Intent intent = new Intent(this, ActivityImageViewer.class);
        intent.putExtra("image_filename", img.getLocalPath());
        intent.putExtra("image_title", img.getFragment());
        intent.putExtra("image_description", "");

        super.startActivity(intent);

    }

    private void openImageUrl(String websrc) {

        String urlGif = websrc;
        String title = "";

        final int queryStart = websrc.indexOf('?');

        if (queryStart > 0) {
            final String aux = websrc.substring(queryStart + 1);
            title = WebClient.urlDecode(aux);
            urlGif = websrc.substring(0, queryStart);
        }

        Intent intent = new Intent(this, ActivityImageViewer.class);

        intent.putExtra("image_filename", urlGif);

        intent.putExtra("image_title", title);
        intent.putExtra("image_description", "");
        super.startActivity(intent);

    }

    private void showContent(ActivityLinkPoi.PoiContent args) {
        // A null result means loadContent found no HTML, so the screen is left as it is.
        if (args == null)
            return;

        showThumbnails();
  
        this.updateTitle(args.title);

        // All link clicks in this HTML are caught by the WebViewClient installed in onCreate.
        helpWebView.loadDataWithBaseURL(null, args.html, "text/html", "utf-8", null);

        this.updateFavoriteIcon();
    }

    /**
     * Chooses its source in this order: a nonzero "args_id", then a positive "site_id", then the
     * "poi_id" string with "args_lat"/"args_lng". It sets poi, poiId, site and imagePaths as side
     * effects and returns null when the HTML is empty.
     */
    private ActivityLinkPoi.PoiContent loadContent(Intent intent) {

        String html = null;
        String tnTitle = "";

        poiId = intent.getLongExtra("args_id", 0);

        if (poiId != 0) {
            poi = new Poi(poiId);
            // Looks up the description and photos from the stored POI's coordinates and its tn id.
            final HtmlPoi htmlPoi = new HtmlPoi(poi.getLatitude(), poi.getLongitude(), poi.getTnId());
            imagePaths = htmlPoi.getPhotos();
            html = htmlPoi.getName();

        } else if (intent.getLongExtra("site_id", 0) > 0) {

            site = Site.loadById(intent.getLongExtra("site_id", 0));

            final HtmlPoi htmlPoi = new HtmlPoi(site);
            imagePaths = htmlPoi.getPhotos();

            tnTitle = site.getName();
            html = htmlPoi.getName();

            double lat = site.getLat();
            double lng = site.getLng();

            // A site with no HTML of its own falls back to a lookup by its coordinates plus the
            // "poi_id" extra.
            if (html == null || html.length() == 0) {

                final String aux = intent.getStringExtra("poi_id");
                final HtmlPoi lookupPoi = new HtmlPoi(lat, lng, aux);
                html = lookupPoi.getName();

                if (aux != null && aux.length() > 0) {
                    poi = new Poi(aux);
                    poiId = poi.getId();
                }
            } else {
                // poiId stays 0 here; openMap passes the POI by its string arguments unless its
                // coordinates match a stored POI.
                poi = new Poi(lat, lng);
                poi.setLevel(14);
            }

        } else {

            final String aux = intent.getStringExtra("poi_id");

            // Missing coordinate extras default to 0.0.
            double lat = intent.getDoubleExtra("args_lat", 0.0);
            double lng = intent.getDoubleExtra("args_lng", 0.0);

            final HtmlPoi htmlPoi = new HtmlPoi(lat, lng, aux);
            imagePaths = htmlPoi.getPhotos();
            html = htmlPoi.getName();

            if (aux != null && aux.length() > 0) {
                poi = new Poi(aux);
                poiId = poi.getId();
            }
        }

        if (html == null || html.length() == 0)
            return null;

        ActivityLinkPoi.PoiContent content = new ActivityLinkPoi.PoiContent();

        // The site name is used as the title only when the "<p " split below does not replace it.
        if (tnTitle != null && tnTitle.length() > 0)
            content.title = tnTitle;

        final String lastPart = "<p ";
        // The last "<p " block is moved under a rule and taken as the title. For "<b>Info</b><p><a
        // ...>Mill</a></p>" the position is 11, the body is "<b>Info</b>" and the title is the
        // trailing paragraph. A position of 0 (the HTML starts with "<p ") skips the split.
        int position = html.lastIndexOf(lastPart);

        if (position > 0) {
            final String body = html.substring(0, position).trim();
            final String titleText = html.substring(position).trim();

            html = body + "<br/><hr/><br/>" + titleText;

            content.title = titleText;

            // Only when no POI id is known yet is the link in the title block parsed to find a
            // stored POI.
            if (poiId == 0) {
                parsePoiLink(content.title);
            }
        }

        // Places the HTML inside the asset template "help_poi.htm".
        content.html = HelpHtml.wrapBody(HelpHtml.readAssetText(getAssets(), "help_poi.htm"), html);

        return content;
    }

    private void parsePoiLink(String htmlContent) {

        if (htmlContent == null)
            return;

        final String head = "<a href=\"poi://";
        final int linkStart = htmlContent.indexOf(head);

        if (linkStart < 0)
            return;

        htmlContent = htmlContent.substring(linkStart + head.length());

        final int end = htmlContent.indexOf(">");

        if (end < 0)
            return;

        final String[] pair = htmlContent.substring(0, end).split("/");

        if (pair.length < 2)
            return;

        poi = new Poi(parseCoordinate(pair[1]), parseCoordinate(pair[0]));

        if (poi.getId() == 0)
            return;

        poiId = poi.getId();

    }

    /**
     * Any parse failure, including a null value, yields 0.0.
     */
    private double parseCoordinate(String value) {
        try {
            return Double.parseDouble(value);
        } catch (Exception ex) {
            return 0.0;
        }
    }

    /**
     * Rebuilds the strip from imagePaths by reading each cached "<path>_t" file. Paths whose file
     * is missing, empty or undecodable are skipped. Each thumbnail added is bound to its index in
     * imagePaths, so a click opens the matching "_p" photo even after earlier entries were
     * skipped.
     */
    private void showThumbnails() {

        LinearLayout linearImages = (LinearLayout) super.findViewById(R.id.frameImages);
        // Clearing first keeps repeated calls from stacking thumbnails.
        linearImages.removeAllViews();

        long[] ids = null;
        if (imagePaths != null) {

            ids = new long[imagePaths.size()];
            LayoutInflater layoutInflater = LayoutInflater.from(this);

            for (int i = 0; i < imagePaths.size(); i++) {

                // ids gets one entry per path, so the visibility check below follows the number of
                // paths.
                ids[i] = i;

                String thumbPath = imagePaths.get(i) + "_t";
                File imgThumb = StorageDirs.getFile(thumbPath);
                byte[] buffer = CachedImage
                        .readCachedFile(imgThumb);
                if (buffer == null || buffer.length == 0)
                    continue;

                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inPreferredConfig = Bitmap.Config.ARGB_8888;

                final Bitmap loadedBitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);

                if (loadedBitmap == null)
                    continue;

                final BitmapDrawable bd = new BitmapDrawable(AppBase
                        .getContext().getResources(), loadedBitmap);

                LinearLayout ll0 = (LinearLayout) layoutInflater.inflate(
                        R.layout.photo_thumbnail, null);

                // thumbParams is built in onCreate. onPostExecute runs on the main thread after
                // onCreate has returned, so the params are set by the time this runs.
                ll0.setLayoutParams(thumbParams);
                ll0.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

                ImageView img = new ImageView(this);
                img.setScaleType(ScaleType.CENTER_CROP);

                img.setImageDrawable(bd);
                ll0.addView(img);
                linearImages.addView(ll0);

                bindThumbClick(ll0, i);
            }
        }

        if (ids == null || ids.length == 0) {
            imagesScroll.setVisibility(View.GONE);
        } else {
            imagesScroll.setVisibility(View.VISIBLE);
        }
    }

    private void bindThumbClick(LinearLayout thumbButton, final int index) {
        thumbButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openPhoto(index);
            }
        });
    }

    private void openPhoto(int index) {

        // The full-size photo sits beside the thumbnail under the "_p" suffix instead of "_t".
        String drawablePath = imagePaths.get(index) + "_p";

        Intent intent = new Intent(this,
                ActivityImageViewer.class);

        final File img = StorageDirs.getFile(drawablePath);

        intent.putExtra("image_filename", img.getAbsolutePath());

        intent.putExtra("image_title", "");
        intent.putExtra("image_description", "");

        super.startActivity(intent);
    }

    /**
     * A POI with id 0 is passed to the map by its string arguments; otherwise it is passed by id.
     * This activity finishes once the map is started.
     */
    private void openMap(Poi poi) {

        if (poi == null)
            return;

        Intent intent = new Intent(this, ActivityMap.class);

        if (poi.getId() == 0)
            intent.putExtra("ADVENTURES_POI_STRING", poi.getStringArgs());
        else
            intent.putExtra("ADVENTURES_POI", poi.getId());

        super.startActivity(intent);
        super.finish();
    }

    private void updateTitle(String title) {
        if (poi != null) {
            String caption = poi.getName();

            if (caption != null && caption.length() > 0) {
                nameView.setText(caption);
                return;
            }
        }

        if (title == null)
            return;

        int position = title.indexOf("</a>");

        if (position < 0) {
            nameView.setText(title);
            return;
        }

        String captionBlock = title.substring(0, position);
        int lastGtPos = captionBlock.lastIndexOf(">");

        // no caption inside the link: hide the name
        if (lastGtPos < 0) {
            nameView.setVisibility(View.GONE);
            return;
        }

        String caption = captionBlock.substring(lastGtPos + 1).trim();

        nameView.setText(caption);
    }


    /**
     * Shows route choices for the current POI; the choice comes back through onRouteSelected.
     */
    private void showRoutes() {
        if (poi == null)
            return;

        RouteDialogFragment routesDialog = new RouteDialogFragment();
        routesDialog.setPoi(poi);
        routesDialog.show(super.getFragmentManager(), "Routes");
    }

    /**
     * A null route means there are no routes. While the tile download service is already running,
     * the map opens without asking. Otherwise "yes" starts a tile download for the route before
     * opening the map, and "no" opens the map only.
     */
    @Override
    public void onRouteSelected(final Route route) {

        if (route == null) {

            super.showMessageRes(R.string.msg_no_routes);

        } else {

            if (AdventureTileDownloadService.isActive()) {
                openRouteMap(route);
                return;
            }

            final LayoutInflater inflater = super.getLayoutInflater();
            final View titleView = DialogTitles.createTitleView(inflater, R.drawable.ic_launcher,
                    super.getString(R.string.app_name));

            new AlertDialog.Builder(this)
                    .setMessage(
                            "\n" + super.getString(R.string.msg_download_tiles_from_route)
                                    + "\n")
                    .setPositiveButton(R.string.label_yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    prepareRoute(route);

                                }
                            })
                    .setNegativeButton(R.string.label_no,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    openRouteMap(route);
                                }
                            }).setCustomTitle(titleView).show();
        }
    }

    private void prepareRoute(Route route) {
        route.startTileDownload(this);
        openRouteMap(route);
    }

    /**
     * The map receives the route id as "ROUTE_COMMAND"; this screen then closes.
     */
    private void openRouteMap(Route route) {

        Intent routesIntent = new Intent(this, ActivityMap.class);
        routesIntent.putExtra("ROUTE_COMMAND", route.getId());
        super.startActivity(routesIntent);
        super.finish();
    }

    private boolean openNearMe() {

        // A coordinate of exactly 0.0 on either axis counts as no location. The method still
        // returns true, so the menu treats the item as handled.
        if (poi == null || poi.getLatitude() == 0.0 || poi.getLongitude() == 0.0)
            return true;


        Intent intent = new Intent(this, ActivityFavorites.class);
        intent.putExtra("is_near", true);
        intent.putExtra("latitude", poi.getLatitude());
        intent.putExtra("longitude", poi.getLongitude());

        super.startActivity(intent);

        return true;
    }

    /**
     * A loaded site takes precedence over the POI, and a POI needs a nonzero poiId (its row id).
     * The inverted flag is written to the sites or pois table, then the in-memory object, the icon
     * and the listener are updated. For a site that is already a favorite, favVal is "0", the site
     * is set to false, and the listener gets (rowId, false).
     */
    private boolean toggleFavorite() {

        if (site == null && (poi == null || poiId == 0))
            return true;

        boolean isFavorite;
        if (site != null)
            isFavorite = site.isFavorite();
        else
            isFavorite = poi.isFavorite();

        final String favVal = isFavorite ? "0" : "1";

        RetryingDatabase db = null;
        long id = 0;
        if (site != null) {
            id = site.getRowId();
            db = DatabaseManager.getSitesSecondary();
            db.execSql("update sites set favorite = " + favVal + " where _id = " + id);
            site.setFavorite(!isFavorite);

        } else {
            id = poiId;
            db = DatabaseManager.getAppSecondary();
            db.execSql("update pois set favorite = " + favVal + " where _id = " + id);
            poi.setFavorite(!isFavorite);
        }

        db.close();

        this.updateFavoriteIcon();

        notifyListener(id, !isFavorite);

        return true;
    }


    private static void notifyListener(long poiId, boolean isFavorite) {

        if (listener == null)
            return;

        // Exceptions thrown by the listener are swallowed, so the toggle completes regardless.
        try {
            listener.onNotify(poiId, isFavorite);
        } catch (Exception ex) {

        }

    }


    // Removes the registered listener
    public static void disablePermanentMenuKey() {
        listener = null;
    }

    public static void setListener(ActivityLinkPoi.PoiListener defListener) {
        listener = defListener;
    }

    /**
     * The buttons are wired before the intent is checked. A null intent returns before the web
     * view setup, the load task, thumbParams and the ActionQueue push.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        final Intent intent = super.getIntent();

        super.setContentView(R.layout.activity_poi_info);

        super.overridePendingTransition(R.anim.fore_right, R.anim.fore_left);

        super.hideActionBar();

        imagesScroll = super.findViewById(R.id.scrollImages);

        nameView = (TextView) super.findViewById(R.id.txtName);

        View btnMap = super.findViewById(R.id.imgMap);

        btnMap.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onMapClicked();
            }
        });

        View btnNearme = super.findViewById(R.id.imgNearMe);
        btnNearme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNearMe();
            }
        });

        View btnNavigation = super.findViewById(R.id.imgNavigation);

        // Without navigation in the product config, the button shows its disabled icon and gets no
        // click handler.
        if (!Shared.AppConfig.isProductNavigation()) {
            ((ImageView) super.findViewById(R.id.imgNavigationInner)).setImageResource(R.drawable.ic_start_navigation_disable);
            btnNavigation.setEnabled(false);
        } else {
            btnNavigation.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showRoutes();
                }
            });
        }

        favoriteIcon = (ImageView) super.findViewById(R.id.imgFavoritesInner);
        View btnFavorites = super.findViewById(R.id.imgFavorites);
        btnFavorites.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleFavorite();
            }
        });


        if (intent == null)
            return;

        if (intent.getBooleanExtra("args_hide_menu", false))
            super.findViewById(R.id.frameMenu).setVisibility(View.GONE);

        helpWebView = (TnWebView) super.findViewById(R.id.webViewHelp);


        helpWebView.getSettings().setDefaultTextEncodingName("utf-8");
        helpWebView.setWebChromeClient(new WebChromeClient());
        helpWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("photo://")) {
                    openImageFile(url.substring(8));
                } else if (url.startsWith("poi://")) {
                    openPoi(url.substring(6));
                } else if (url.startsWith("gif://")) {
                    openImageUrl(url);
                } else if (url.startsWith("panorama://")) {
                    openPanorama(url.substring(11));
                } else {
                    try {
                        final Intent toolBrowser = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(url));
                        ActivityLinkPoi.this.startActivity(toolBrowser);
                    } catch (Exception ex) {

                    }
                }
                return true;

            }
        });

        final ActivityLinkPoi.PoiLoadTask task = new ActivityLinkPoi.PoiLoadTask(this);
        // The task starts before thumbParams is built; its onPostExecute cannot run until this
        // method returns.
        task.execute(new Intent[]{intent});

        final Resources resources = super.getResources();
        final int thumbHeight = resources.getDimensionPixelSize(R.dimen.photo_thumb_height);
        final int thumbWidth = resources.getDimensionPixelSize(R.dimen.photo_thumb_width);

        // Thumbnails are square, using the height unless it is 0, and the width otherwise.
        final int minSize = thumbHeight != 0 ? thumbHeight : thumbWidth;

        thumbParams = new LinearLayout.LayoutParams(
                minSize, minSize);

        // Queued so ActionQueue can call execute; onDestroy removes it again.
        ActionQueue.push(this);
    }

    @Override
    protected void onDestroy() {
        ActionQueue.remove(this);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // Back closes the screen with the reverse slide animation.
            super.finish();
            super.overridePendingTransition(R.anim.back_left, R.anim.back_right);
            return true;

        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected boolean finishWithResultCode(int retCode) {
        super.setResult(retCode);
        super.finish();
        return true;
    }

    /**
     * Does nothing until poi is set; when a site is loaded, the site's flag decides the icon.
     */
    private void updateFavoriteIcon() {
        if (poi == null)
            return;

        if (favoriteIcon == null)
            return;

        int icon;

        if (site != null)
            icon = !site.isFavorite() ? R.drawable.ic_start_favorite_off : R.drawable.ic_start_favorite_on;
        else if (poi != null)
            icon = !poi.isFavorite() ? R.drawable.ic_start_favorite_off : R.drawable.ic_start_favorite_on;
        else
            return;

        favoriteIcon.setImageResource(icon);

    }

    @Override
    public boolean onMenuItemSelected(int featureId, final MenuItem item) {

        // Both the add and the remove favorites items call the same toggle, which reads the
        // current state itself.
        int id = item.getItemId();

        if (id == android.R.id.home)
            return this
                    .finishWithResultCode(Activity.RESULT_OK);

        else if (id == R.id.action_favorites_add
                || id == R.id.action_favorites_remove)
            return toggleFavorite();

        else if (id == R.id.actions_poi_show)
            return this.onMapClicked();
        else if (id == R.id.action_nearme)
            return this.openNearMe();

        return super.onMenuItemSelected(featureId, item);
    }

}
