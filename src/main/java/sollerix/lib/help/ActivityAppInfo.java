/*
 * Shows paged info or help content in a ViewPager, with a side drawer that lists the page titles.
 * onCreate and onNewIntent start LoadInfoTask. Its background step, loadContent, reads the intent
 * extras and builds the pager adapter from one of two sources: "!!"-separated titles and ids, or a
 * page list read from a .dat file found by findInfoFile and decoded by readFileContents. On the UI
 * thread, showPage then attaches the adapter, and when there are at least two pages it builds the
 * drawer and opens it. Adapter callbacks launch other activities, and the selected page is saved
 * in Preferences so a later help load can restore it.
 */
package sollerix.lib.help;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityAdventureDetails;
import sollerix.lib.activities.ActivityImageViewer;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.activities.ActivityPanorama;
import sollerix.lib.imagecache.CachedImage;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.nav.DrawerToggleV4;
import sollerix.lib.nav.DrawerToggleV7;
import sollerix.lib.nav.NavAdapter;
import sollerix.lib.nav.NavDrawerListener;
import sollerix.lib.nav.NavItem;
import sollerix.lib.nav.NavMenuItem;
import sollerix.lib.navigation.ActionQueue;
import sollerix.lib.net.WebClient;
import sollerix.lib.settings.Preferences;
import sollerix.lib.storage.StorageDirs;
import sollerix.lib.utils.ColorUtils;
import sollerix.lib.utils.FileOpener;
import sollerix.lib.utils.LocaleDefaults;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Locale;

public class ActivityAppInfo extends FragmentActivity implements ActionQueue.Action {

    private HelpPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private DrawerLayout drawerLayout;
    private FrameLayout mainFrame;
    private ListView drawerList;
    private NavDrawerListener drawerToggle;
    private NavAdapter navAdapter;

    private String[] titles;
    private ImageView toggleButton;

    public ActivityAppInfo() {
        // Runs LocaleDefaults.applyTheme at construction, before any lifecycle callback.
        LocaleDefaults.applyTheme(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replaces the stored intent first so that loadContent, which reads getIntent, sees the
        // new extras when the content reloads.
        super.setIntent(intent);
        new LoadInfoTask(this).execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityMap.onChildActivityStarted();

        getActionBar().hide();

        setContentView(R.layout.activity_app_info);
        toggleButton = (ImageView) findViewById(R.id.imgToggle);
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDrawer();
            }
        });
        // Stays hidden until showPage finds at least two pages.
        toggleButton.setVisibility(View.INVISIBLE);

        overridePendingTransition(R.anim.fore_right, R.anim.fore_left);
        new LoadInfoTask(this).execute();
        // Registers this activity with ActionQueue. execute finishes it when the queue runs this
        // action.
        ActionQueue.push(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                // The menu key toggles the drawer; toggleDrawer does nothing when no drawer was
                // set up.
                toggleDrawer();
                return true;
            case KeyEvent.KEYCODE_BACK:
                // drawerLayout and mainFrame stay null when setupDrawer never ran. isDrawerOpen
                // then throws, and the catch takes the same finishing path as a closed drawer.
                try {
                    if (drawerLayout.isDrawerOpen(mainFrame)) {
                        drawerLayout.closeDrawer(mainFrame);
                    } else {
                        finish();
                        overridePendingTransition(R.anim.back_left, R.anim.back_right);
                        // Leaving with back resets the stored page, so the next help load starts
                        // at page 0.
                        Preferences.getInstance().setLegendSelectedPage(0);
                    }
                } catch (Exception e) {
                    finish();
                    overridePendingTransition(R.anim.back_left, R.anim.back_right);
                    Preferences.getInstance().setLegendSelectedPage(0);
                }
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, android.view.MenuItem item) {
        // drawerToggle exists only after setupDrawer; until then, menu items go straight to the
        // superclass.
        if (drawerToggle != null && drawerToggle.handleOptionsItemSelected(item)) {
            return true;
        }

        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    /**
     * Runs on LoadInfoTask's background thread and returns the page index that showPage should
     * open. It leaves pagerAdapter null when nothing usable is found.
     */
    private int loadContent() {

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        boolean appHelp;
        String header;
        String tag;
        boolean appInfo = false;

        if (null != bundle) {
            appHelp = bundle.getBoolean("appHelp", false);
            // Any bundle without appHelp=true is treated as a request for explicit info pages.
            appInfo = !appHelp;

            header = bundle.getString("appInfoHeader", "");

            // An empty header while AppBase reports resumed switches to file-based help. With an
            // empty header otherwise, the info branch below returns 0 without building an adapter.
            if (0 == header.length() && AppBase.isResumed()) {
                appInfo = false;
            }
        } else {
            header = "";
            appHelp = false;
        }

        if (appInfo) {

            String heading = bundle.getString("appInfoId", "");
            String directory = bundle.getString("appInfoFolder", "");

            // Normalizes a non-empty folder to end with "/", for example "maps" becomes "maps/".
            if (directory.length() > 0) {
                if (!directory.endsWith("/")) {
                    directory = directory + "/";
                }
            }

            if (header.length() > 0) {
                // Example: header "Intro!!Trails" with appInfoId "a!!b" gives two titles paired
                // with two ids. A header with two parts but an id with one part fails the length
                // check, so 0 is returned and no adapter is built.
                titles = header.split("!!");
                String[] headings = heading.split("!!");

                if (titles.length == headings.length) {
                    pagerAdapter = new HelpPagerAdapter(super.getSupportFragmentManager(), this);
                    pagerAdapter.setPages(titles, headings, directory);
                    pagerAdapter.setListener(new HelpPagerAdapter.HelpPagerListener() {
                        @Override
                        public void onPathsRequested() {
                            // Every callback forwards to an activity method; the help branch below
                            // registers an identical set.
                            finishWithResult();
                        }

                        @Override
                        public void onPageSelected(int pageNo) {
                            selectPage(pageNo);
                        }
                        
                        @Override
                        public void onAdventureIdRequested(long adventureId) {
                            openAdventure(adventureId);
                        }

                        @Override
                        public void onPhotoRequested(CachedImage image) {
                            openImage(image);
                        }

                        @Override
                        public void onPoiRequested(Poi poi) {
                            openPoi(poi);
                        }

                        @Override
                        public void onGifRequested(String fileName) {
                            openImageUrl(fileName);
                        }

                        @Override
                        public void onPanoramaRequested(String fileName) {
                            openPanorama(fileName);
                        }

                        @Override
                        public void onFileRequested(String fileName) {
                            openExternal(fileName);
                        }
                    });
                } else
                    return 0;
            } else
                return 0;
        } else {
            if (null == bundle) {
                // A tag that is missing or empty falls back to the application tag.
                tag = null;
            } else {
                tag = bundle.getString("args_tag");
            }
            if (null == tag || 0 == tag.length()) {
                tag = Shared.AppConfig.getApplicationTag();
            }
            // findInfoFile may return null; readFileContents then yields "", which presumably
            // produces an empty page list and the 0 return below.
            File infoFile = findInfoFile(this, appHelp, tag);
            HelpPageList helpPageList = new HelpPageList(readFileContents(infoFile));

            if (helpPageList.size() > 0) {
                pagerAdapter = new HelpPagerAdapter(super.getSupportFragmentManager(), this);
                pagerAdapter.setPageList(helpPageList);
                pagerAdapter.setListener(new HelpPagerAdapter.HelpPagerListener() {
                    @Override
                    public void onPathsRequested() {
                        finishWithResult();
                    }

                    @Override
                    public void onPageSelected(int pageNo) {
                        selectPage(pageNo);
                    }
                    
                    @Override
                    public void onAdventureIdRequested(long adventureId) {
                        openAdventure(adventureId);
                    }

                    @Override
                    public void onPhotoRequested(CachedImage image) {
                        openImage(image);
                    }

                    @Override
                    public void onPoiRequested(Poi poi) {
                        openPoi(poi);
                    }

                    @Override
                    public void onGifRequested(String fileName) {
                        openImageUrl(fileName);
                    }

                    @Override
                    public void onPanoramaRequested(String fileName) {
                        openPanorama(fileName);
                    }

                    @Override
                    public void onFileRequested(String fileName) {
                        openExternal(fileName);
                    }
                });

                // Restores the page stored by selectPage, openPoi or finishWithResult, which is 0
                // after a back-key exit.
                int selectedPage = Preferences.getInstance().getLegendSelectedPage();
                // Drawer titles in this branch are the adapter's page ids.
                titles = pagerAdapter.getPageIds();

                return selectedPage;
            } else
                return 0;
        }

        // Reached only after the info branch succeeds, so explicit info pages always open at page
        // 0.
        return 0;
    }

    public static File getInfoFile(Context context, boolean isHelp) {

        String infoFileName;

        // Builds "<infoDir>/<app tag>_<info_size string>_<lang>.dat". The language comes from the
        // default locale, lowercased, for help, and is "en" otherwise.
        infoFileName = StorageDirs.getInfoDir();

        if (!infoFileName.endsWith(File.separator)) {
            infoFileName += File.separator;
        }

        infoFileName += Shared.AppConfig.getApplicationTag() + "_" + context.getString(R.string.info_size) + "_";

        if (isHelp) {
            Locale locale = LocaleDefaults.getDefaultLocale();
            infoFileName += locale.getLanguage().toLowerCase(locale);
        } else {
            infoFileName += "en";
        }

        infoFileName += ".dat";

        return new File(infoFileName);
    }

    public static File findInfoFile(Context context, boolean appHelp, String app_tag) {

        File infoFile;

        // Help looks for "user_manual" in the manual directory. Info looks for
        // "<app_tag>_<info_size string>" in the info directory.
        infoFile = resolveInfoFile(appHelp ? "user_manual" : app_tag + "_" + context.getString(R.string.info_size),
                                   appHelp ? StorageDirs.getManualDir() : StorageDirs.getInfoDir());

        // For info only, a missing file falls back to a name that is just the application tag,
        // with no size suffix.
        if (!infoFile.exists() && !appHelp) {
            infoFile = resolveInfoFile(Shared.AppConfig.getApplicationTag(), StorageDirs.getInfoDir());
        }

        // Returns null when even the fallback file is missing, since resolveInfoFile hands back
        // the English path without checking it.
        if (!infoFile.exists()) {
            return null;
        } else {
            return infoFile;
        }
    }

    public static File resolveInfoFile(String fileName, String directory) {

        Locale locale = LocaleDefaults.getDefaultLocale();

        String infoFileName = directory;

        if (!infoFileName.endsWith(File.separator)) {
            infoFileName += File.separator;
        }

        infoFileName += fileName + "_";

        // Tries the default locale's language first, for example "<name>_de.dat", then
        // "<name>_en.dat".
        File infoFile = new File(infoFileName + locale.getLanguage().toLowerCase(locale) + ".dat");

        if (infoFile.exists()) {
            return infoFile;
        } else {
            return new File(infoFileName + "en.dat");
        }
    }

    public static String readFileContents(File infoFile) {
        byte[] fileData = null;
        DataInputStream dIn;

        try {
            // If infoFile is null, length() throws, the catch swallows it, fileData stays null,
            // and the method returns "".
            fileData = new byte[(int) infoFile.length()];
            dIn = new DataInputStream(new FileInputStream(infoFile));
            dIn.readFully(fileData);
            dIn.close();
        } catch (Exception e) {
        }

        if (null != fileData && 0 != fileData.length) {
            // The first 4 bytes are the XOR key for the rest of the file
            byte[] decryptKey = new byte[4];

            for (int k = 0; k < decryptKey.length; k++) {
                decryptKey[k] = fileData[k];
            }

            // The decoded text is four bytes shorter than the file.
            byte[] decryptedData = new byte[fileData.length - decryptKey.length];

            int kCtr = 0;

            for (int k = 0; k < decryptedData.length; k++) {
                decryptedData[k] = (byte) (fileData[decryptKey.length + k] ^ decryptKey[kCtr]);
                // kCtr cycles 0, 1, 2, 3, 0, so decoded byte k uses key byte k mod 4. For example,
                // decoded byte 5 uses key byte 1.
                kCtr++;
                if (kCtr >= decryptKey.length) {
                    kCtr = 0;
                }
            }

            try {
                return new String(decryptedData, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return "";
            }
        } else {
            return "";
        }
    }

    private void showPage(int currentPage) {
        viewPager = (ViewPager) findViewById(R.id.pager);
        // Runs in onPostExecute on the UI thread. The adapter is attached, and the view shown,
        // before the null check, so a failed load shows an empty pager.
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(currentPage);
        findViewById(R.id.pager).setVisibility(View.VISIBLE);

        if (null == pagerAdapter) {
            return;
        }
        // A single page gets no drawer; the toggle stays hidden and drawer fields stay null.
        if (pagerAdapter.getCount() < 2) {
            return;
        }

        setupDrawer(getActionBar(), titles);

        Handler handler = new Handler();
        // Opens the drawer 250 ms after the pages are shown.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        openDrawer();
                    }
                });
            }
        }, 250);

        toggleButton.setVisibility(View.VISIBLE);
    }

    private void onDrawerItemSelected(int position, long id) {

        drawerLayout.closeDrawer(mainFrame);
        // Drawer positions match page indexes because setupDrawerItems builds one item per title,
        // in order.
        viewPager.setCurrentItem(position);
    }

    private void setToggleVisible(int count, boolean b) {
        // count is unused. The button is hidden with GONE when the drawer callback reports hide,
        // and shown otherwise.
        toggleButton.setVisibility(b ? View.GONE : View.VISIBLE);
    }

    private void openAdventure(long adventureId) {
        // Treats an id of 0 as no adventure.
        if (adventureId == 0) {
            return;
        }

        Intent intent = new Intent(this, ActivityAdventureDetails.class);
        intent.putExtra("adventure_id", adventureId);
        startActivity(intent);
    }

    private void openImage(CachedImage image) {
        // Only opens the viewer when the image is cached on disk; the fragment serves as the
        // title.
        if (!new File(image.getLocalPath()).exists()) {
            return;
        }

        // Show the image
        Intent intent = new Intent(this, ActivityImageViewer.class);
        intent.putExtra("image_filename", image.getLocalPath());
        intent.putExtra("image_title", image.getFragment());
        intent.putExtra("image_description", "");

        startActivity(intent);
    }

    private void openPoi(Poi poi) {
        if (poi == null) {
            return;
        }
        Intent intent = new Intent(this, ActivityMap.class);
        // A POI with id 0 is passed by its string arguments instead of its id.
        if (poi.getId() == 0) {
            intent.putExtra("ADVENTURES_POI_STRING", poi.getStringArgs());
        } else {
            intent.putExtra("ADVENTURES_POI", poi.getId());
        }
        startActivity(intent);
        finish();
        // Stores the current page so that the next help load reopens it.
        Preferences.getInstance().setLegendSelectedPage(viewPager.getCurrentItem());
    }

    private void setupDrawer(ActionBar actionBar, String[] titles) {
        // Without an action bar no drawer is built, and every drawer field stays null.
        if (null == actionBar) {
            return;
        }

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.setScrimColor(ColorUtils.getColor(this, R.color.nav_dim));

        mainFrame = (FrameLayout) findViewById(R.id.main_frame);

        drawerList = (ListView) findViewById(R.id.list_slidermenu);

        drawerList.setOnItemClickListener(new DrawerItemClickListener());

        // DrawerToggleV7 is used on API 21 and above, DrawerToggleV4 below that.
        drawerToggle = Build.VERSION.SDK_INT > 20 ?
                new DrawerToggleV7(this, drawerLayout) :
                new DrawerToggleV4(this, drawerLayout);

        drawerToggle.setCallback(new NavDrawerListener.Callback() {
            @Override
            public void onDrawerToggled(int mode, boolean show) { }

            @Override
            public void onDrawerVisibilityChanged(int mode, boolean hide) {
                setToggleVisible(mode, hide);
            }
        });

        drawerToggle.disableTitleUpdates();
        drawerLayout.setDrawerListener((DrawerLayout.DrawerListener) drawerToggle);

        setupDrawerItems(titles);
    }

    private void openImageUrl(String fileName) {

        String description = "";

        // Splits at the first "?" only when it is not at index 0. Example: "a.gif?x" opens "a.gif"
        // with a title made by WebClient.urlDecode("x").
        int iq = fileName.indexOf("?");

        if (iq > 0) {
            description = WebClient.urlDecode(fileName.substring(iq + 1));
            fileName = fileName.substring(0, iq);
        }

        Intent intent = new Intent(this, ActivityImageViewer.class);
        intent.putExtra("image_filename", fileName);
        intent.putExtra("image_title", description);
        intent.putExtra("image_description", "");

        startActivity(intent);
    }

    private void setupDrawerItems(String[] titles) {
        if (null == titles || 0 == titles.length) {
            return;
        }

        ArrayList<NavItem> navMenuItems = new ArrayList<>();

        for (int i = 0; i < titles.length; i++) {
            // The item id equals its index, which is what onDrawerItemSelected relies on.
            navMenuItems.add(new NavMenuItem(i, titles[i], R.layout.list_item_nav_info));
        }

        navAdapter = new NavAdapter(getApplicationContext(), navMenuItems, true);
        drawerList.setAdapter(navAdapter);
    }

    private void finishWithResult() {
        Intent intent = new Intent();
        // Returns ADVENTURES_SHOW=true with RESULT_OK to the caller, then stores the current page
        // like the other exits.
        intent.putExtra("ADVENTURES_SHOW", true);
        this.setResult(RESULT_OK, intent);
        this.finish();
        this.overridePendingTransition(R.anim.back_left, R.anim.back_right);
        Preferences.getInstance().setLegendSelectedPage(viewPager.getCurrentItem());
    }

    private void selectPage(int pageNo) {
        // Any exception is swallowed, so the page is not stored if setCurrentItem throws.
        try {
            viewPager.setCurrentItem(pageNo);
            Preferences.getInstance().setLegendSelectedPage(pageNo);
        } catch (Exception e) {
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (drawerToggle != null) {
            // Forwarded only once setupDrawer has created the toggle.
            drawerToggle.handleConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (drawerToggle != null) {
            drawerToggle.syncDrawerState();
        }
    }

    private void openPanorama(String fileName) {

        Intent intent = new Intent(this, ActivityPanorama.class);
        intent.putExtra("image_panorama", fileName);
        startActivity(intent);
    }

    private void openDrawer() {
        if (null != drawerLayout && null != mainFrame) {
            drawerLayout.openDrawer(mainFrame);
        }
    }

    private void openExternal(String fileName) {
        new FileOpener().openFileAtPath(this, fileName);
    }

    private void toggleDrawer() {
        if (null == drawerLayout || null == mainFrame) {
            return;
        }
        if (drawerLayout.isDrawerOpen(mainFrame)) {
            drawerLayout.closeDrawer(mainFrame);
        } else {
            drawerLayout.openDrawer(mainFrame);
        }
    }

    @Override
    public void execute() {
        // Called by ActionQueue after onCreate pushed this activity; it closes the activity.
        finish();
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent,
                                View view,
                                int position,
                                long id) {
            onDrawerItemSelected(position, id);
        }
    }

    /**
     * Keeps loadContent off the UI thread and hands its page index to showPage in onPostExecute.
     */
    private class LoadInfoTask extends AsyncTask<Void, Void, Integer> {

        private ActivityAppInfo activity;

        public LoadInfoTask(ActivityAppInfo activity) {
            this.activity = activity;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return loadInfo();
        }

        protected Integer loadInfo() {
            return activity.loadContent();
        }

        @Override
        protected void onPostExecute(Integer selectedPage) {
            showLoadedPage(selectedPage);
        }

        protected void showLoadedPage(Integer selectedPage) {
            activity.showPage(selectedPage);
        }
    }
}
