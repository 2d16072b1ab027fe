/*
 * Shows one help page, either as a region-sorted adventure list (helpType "paths") or as HTML in a
 * WebView. setup must be called before the view is created, since onCreateView branches on
 * helpType. HelpFragmentContentTask builds the HTML off the UI thread, from custom HTML or from a
 * localized asset page. Link clicks are intercepted by URL scheme and either forwarded to the
 * HelpFragmentListener or handled here. setLoading toggles the wait overlay while either async
 * task runs.
 */
package sollerix.lib.help;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityLinkPoi;
import sollerix.lib.controls.TnWebView;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.imagecache.CachedImage;
import sollerix.lib.maps.data.adapters.AdventureListAdapter;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureListItem;
import sollerix.lib.maps.data.adventures.HtmlPoi;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.SectionedAdventureList;
import sollerix.lib.settings.Preferences;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

public class HelpFragment extends Fragment {
    /**
     * Callbacks for the owner; every notify method drops the event when no listener is set.
     */
    public interface HelpFragmentListener {
        void onAdventureRequested(Adventure adventure);
        void onPathsRequested();
        void onPoiRequested(Poi poi);
        void onGifRequested(String url);
        void onPageRequested(String url);
        void onPanoramaRequested(String url);
        void onPhotoRequested(CachedImage photo);
        void onFileRequested(String path);
    }

    private Context context;
    private AdventureListAdapter adapter;
    private ListView listView;
    private FrameLayout waitFrame;
    private View darkFrame;
    private TnWebView webView;
    /**
     * helpId serves as the pager's page title; helpType picks the layout and names the asset page.
     */
    private String helpId;
    private String helpType;
    /**
     * When non-empty, getContent uses this instead of building a page from assets.
     */
    private String customHtml;
    private HelpFragmentListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is retained so that fields set through setup and setListener survive
        // configuration changes.
        super.setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;
        if (this.helpType.equals("paths")) {
            // nearest adventures
            rootView = inflater.inflate(R.layout.fragment_data, container, false);
            waitFrame = (FrameLayout)rootView.findViewById(R.id.frameWait);

            listView = (ListView) rootView.findViewById(R.id.list);
            listView.setOnItemClickListener(new ListView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    onAdventureClicked(position);
                }
            });
            // The task's constructor shows the wait overlay at once, before the background work
            // starts.
            new HelpFragmentRegionsTask(this).execute();
        } else {
            rootView = inflater.inflate(R.layout.activity_help, container, false);
            waitFrame = (FrameLayout)rootView.findViewById(R.id.frameWait);
            darkFrame = rootView.findViewById(R.id.frameDark);

            // html view
            webView = (TnWebView)rootView.findViewById(R.id.webViewHelp);
            webView.setWebChromeClient(new WebChromeClient());
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Reveals the WebView and hides the overlay once rendering finishes.
                    webView.setVisibility(View.VISIBLE);
                    waitFrame.setVisibility(View.GONE);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url.startsWith("goto://paths/")) {
                        notifyPaths();
                    } else if (url.startsWith("poi://")) {
                        notifyPoi(url.substring(6));
                    } else if (url.startsWith("poitext://")) {
                        openPoiText(url.substring(10));
                    } else if (url.startsWith("photo://")) {
                        notifyPhoto(url.substring(8));
                    } else if (url.startsWith("gif://")) {
                        notifyGif(url);
                    } else if (url.startsWith("panorama://")) {
                        notifyPanorama(url.substring(11));
                    } else if (url.startsWith("page://")) {
                        notifyPage(url.substring(7));
                    } else if (url.startsWith("adv://")) {
                        openAdventureByPath(url.substring(6));
                    } else if (url.startsWith("file://")) {
                        notifyFile(url.substring(7));
                    } else {
                        // Other schemes, such as http, go to an ACTION_VIEW intent; a failure,
                        // such as no app to handle the link, is ignored.
                        try {
                            Uri uriHelp = Uri.parse(url);
                            Intent helpIntent = new Intent(Intent.ACTION_VIEW, uriHelp);
                            startActivity(helpIntent);
                        } catch (Exception ex){
                            // ignore
                        }
                    }
                    // Returning true for every URL keeps the WebView itself from ever navigating
                    // away from the help page.
                    return true;
                }
            });

            // zoom
            int zoom = Preferences.getInstance().getWebFontSize();
            // A zoom of 0 keeps the default size, 1 scales it by 1.25 and any other positive value
            // by 1.5. For example, a default of 16 becomes 20 or 24.
            if (zoom > 0) {
                WebSettings settings = webView.getSettings();
                double defaultSize = (double)settings.getDefaultFontSize();
                double factor = 1.25;
                if (zoom != 1) {
                    factor = 1.5;
                }
                settings.setDefaultFontSize((int)(defaultSize * factor));
            }

            // load html page
            new HelpFragmentContentTask().execute(this);
        }

        return rootView;
    }

    private void openPoiText(String url) {
        // Strips one trailing slash before parsing, as WebView links may carry one.
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }

        HtmlPoi poi = HtmlPoi.parse(url);
        // Incomplete POI data or a detached fragment ends the request silently.
        if (poi == null || poi.hasName() == false) {
            return;
        }

        Activity parent = getActivity();
        if (parent == null) {
            return;
        }

        Intent linkPoi = new Intent(parent, ActivityLinkPoi.class);
        linkPoi.putExtra("poi_id", poi.getPoiId());
        linkPoi.putExtra("args_lat", poi.getLat());
        linkPoi.putExtra("args_lng", poi.getLon());
        parent.startActivity(linkPoi);
    }

    private String getContent() {
        // Custom HTML, which HelpPagerAdapter.setPageList passes already wrapped, wins over
        // building an asset page from helpType.
        if (this.customHtml != null && this.customHtml.length() != 0) {
            return this.customHtml;
        }

        return HelpHtml.buildHelpPage(this.context, this.helpType);
    }

    private void notifyPage(String page) {
        if (this.listener == null) {
            return;
        }

        this.listener.onPageRequested(page);
    }

    private void notifyPaths() {
        if (this.listener == null) {
            return;
        }

        this.listener.onPathsRequested();
    }

    private void openAdventureByPath(String webPath) {
        if (this.listener == null) {
            return;
        }

        long id = 0;
        RetryingDatabase db = DatabaseManager.getAppPrimary();
        // escape quotes so the path cannot break out of the literal
        String sql = "select * from adventures where web_path like '%" + webPath.replace("'", "''") + "'";
        // The query runs synchronously on the calling thread, which here is the WebView callback
        // on the UI thread.
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            id = cursor.getLong(cursor.getColumnIndex("tn_id"));
        }
        cursor.close();
        db.close();

        if (id == 0) {
            return;
        }

        this.listener.onAdventureRequested(new Adventure(id));
    }

    private void notifyPoi(String poi) {
        if (this.listener == null) {
            return;
        }

        this.listener.onPoiRequested(new Poi(poi));
    }

    private void notifyPhoto(String url) {
        if (this.listener == null) {
            return;
        }

        this.listener.onPhotoRequested(new CachedImage(url));
    }

    private void notifyGif(String url) {
        if (this.listener == null) {
            return;
        }

        this.listener.onGifRequested(url);
    }

    private void notifyPanorama(String url) {
        if (this.listener == null) {
            return;
        }

        this.listener.onPanoramaRequested(url);
    }

    private void notifyFile(String path) {
        if (this.listener == null) {
            return;
        }

        this.listener.onFileRequested(path);
    }

    public String getHelpId() {
        return this.helpId;
    }

    public void setListener(HelpFragmentListener listener) {
        this.listener = listener;
    }

    public void setup(Context context, String helpId, String helpType, String customHtml) {
        this.context = context;
        this.helpId = helpId;
        this.helpType = helpType;
        this.customHtml = customHtml;
    }

    public String getHelpType() {
        return this.helpType;
    }

    private void onAdventureClicked(int position) {
        // Positions map straight to adapter items; the adapter exists only after the regions task
        // has finished.
        AdventureListItem item = (AdventureListItem)adapter.getItem(position);
        notifyAdventure(item.getAdventure());
    }

    private void notifyAdventure(Adventure adventure) {
        if (this.listener == null) {
            return;
        }

        this.listener.onAdventureRequested(adventure);
    }

    private void showAdventures(SectionedAdventureList regions) {
        // A null result leaves the list empty, with no adapter set.
        if (regions == null) {
            return;
        }

        adapter = new AdventureListAdapter(this.context, regions);
        listView.setAdapter(adapter);
    }

    private void loadHtml(String content) {
        webView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
        setLoading(false);
    }

    /**
     * listView and darkFrame come from only one of the two layouts, hence the null checks; both
     * layouts contain waitFrame.
     */
    private void setLoading(boolean loading) {
        if (loading) {
            if (listView != null) {
                listView.setVisibility(View.INVISIBLE);
            }
            waitFrame.setVisibility(View.VISIBLE);
            if (darkFrame != null) {
                darkFrame.setVisibility(View.VISIBLE);
            }
        } else {
            waitFrame.setVisibility(View.GONE);
            if (listView != null) {
                listView.setVisibility(View.VISIBLE);
            }
            if (darkFrame != null) {
                darkFrame.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the HTML in the background. The fragment handed to execute is stored in
     * doInBackground and read in onPostExecute, which AsyncTask runs afterwards on the UI thread.
     */
    private class HelpFragmentContentTask extends AsyncTask<HelpFragment, Void, String> {
        private HelpFragment fragment;

        @Override
        protected String doInBackground(HelpFragment... activityRegions) {
            return buildContent(activityRegions);
        }

        protected String buildContent(HelpFragment... activityRegions) {
            this.fragment = activityRegions[0];
            return this.fragment.getContent();
        }

        @Override
        protected void onPostExecute(String content) {
            displayContent(content);
        }

        protected void displayContent(String content) {
            this.fragment.loadHtml(content);
        }
    }

    /**
     * The constructor runs on the caller's thread and shows the overlay. The list is built in the
     * background, then onPostExecute fills the adapter and hides the overlay.
     */
    private class HelpFragmentRegionsTask extends AsyncTask<Void, Void, SectionedAdventureList> {
        private HelpFragment fragment;

        public HelpFragmentRegionsTask(HelpFragment fragment) {
            this.fragment = fragment;
            this.fragment.setLoading(true);
        }

        @Override
        protected SectionedAdventureList doInBackground(Void... aVoid) {
            return loadRegions(aVoid);
        }

        protected SectionedAdventureList loadRegions(Void... aVoid) {
            return new SectionedAdventureList(Adventure.SortType.Region);
        }

        @Override
        protected void onPostExecute(SectionedAdventureList result) {
            displayRegions(result);
        }

        protected void displayRegions(SectionedAdventureList result) {
            this.fragment.showAdventures(result);
            this.fragment.setLoading(false);
        }
    }
}
