package sollerix.lib.help;

import sollerix.lib.imagecache.CachedImage;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Poi;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class HelpPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Filled only by setPageList; setPages leaves it as it was.
     */
    private String[] pageIds;
    private HelpFragment[] fragments;
    private Context context;
    private HelpPagerListener listener;

    public interface HelpPagerListener {
        void onAdventureIdRequested(long adventureId);
        void onPhotoRequested(CachedImage photo);
        void onPoiRequested(Poi poi);
        void onGifRequested(String url);
        void onPanoramaRequested(String url);
        void onFileRequested(String url);
        void onPageSelected(int pageIndex);
        void onPathsRequested();
    }

    public HelpPagerAdapter(FragmentManager fm, Context context) {
        super(fm);

        this.context = context;
    }

    public void setListener(HelpPagerListener listener) {
        this.listener = listener;
    }

    /**
     * ids[i] becomes the page title and sPath + sections[i] the asset page name, e.g. "help_" +
     * "maps" gives "help_maps". The empty custom HTML makes each fragment load its asset page.
     */
    public void setPages(String[] ids, String[] sections, String sPath) {
        fragments = new HelpFragment[ids.length];
        for (int i = 0; i < ids.length; i++) {
            HelpFragment fragment = createFragment(this.context, ids[i], sPath + sections[i], "");
            fragments[i] = fragment;
        }
    }

    public void setPageList(HelpPageList list) {
        fragments = new HelpFragment[list.size()];
        pageIds = new String[list.size()];

        // The themed template is read once and wrapped around each section body, so every fragment
        // gets a complete page as its custom HTML.
        String content = HelpHtml.loadThemedTemplate(this.context.getAssets());

        for (int i = 0; i < list.size(); i++) {
            HelpSection section = list.get(i);
            HelpFragment fragment = createFragment(this.context, section.getTitle(), section.getSectionId(), HelpHtml.wrapBody(content, section.getBody()));
            fragments[i] = fragment;
            pageIds[i] = section.getTitle();
        }
    }

    private HelpFragment createFragment(Context context, String name, String type, String html) {
        HelpFragment fragment = new HelpFragment();
        fragment.setup(context, name, type, html);
        fragment.setListener(new HelpFragment.HelpFragmentListener() {
            @Override
            public void onPathsRequested() {
                notifyPaths();
            }

            @Override
            public void onPhotoRequested(CachedImage photo) {
                notifyPhoto(photo);
            }

            @Override
            public void onAdventureRequested(Adventure adventure) {
                // Only the adventure's id is passed on.
                notifyAdventureId(adventure.getId());
            }

            @Override
            public void onPoiRequested(Poi poi) {
                notifyPoi(poi);
            }

            @Override
            public void onGifRequested(String url) {
                notifyGif(url);
            }

            @Override
            public void onPageRequested(String url) {
                selectPage(url);
            }

            @Override
            public void onPanoramaRequested(String panoramaId) {
                notifyPanorama(panoramaId);
            }

            @Override
            public void onFileRequested(String path) {
                notifyFile(path);
            }
        });
        return fragment;
    }

    private void notifyAdventureId(long adventureId) {
        if (this.listener == null) {
            return;
        }

        this.listener.onAdventureIdRequested(adventureId);
    }

    private void notifyPhoto(CachedImage photo) {
        if (this.listener == null) {
            return;
        }

        this.listener.onPhotoRequested(photo);
    }

    private void notifyPoi(Poi poi) {
        if (this.listener == null) {
            return;
        }

        this.listener.onPoiRequested(poi);
    }

    private void selectPage(String url) {
        for (int iIndex = 0; iIndex < this.fragments.length; iIndex++) {
            if (this.fragments[iIndex].getHelpType().equals(url)) {
                notifyPageIndex(iIndex);
                break;
            }
        }
    }

    private void notifyGif(String url) {
        if (this.listener == null) {
            return;
        }

        this.listener.onGifRequested(url);
    }

    private void notifyPaths() {
        this.listener.onPathsRequested();
    }

    private void notifyPanorama(String url) {
        if (this.listener == null) {
            return;
        }

        this.listener.onPanoramaRequested(url);
    }

    private void notifyFile(String url) {
        if (this.listener == null) {
            return;
        }

        this.listener.onFileRequested(url);
    }

    private void notifyPageIndex(int page) {
        if (this.listener == null) {
            return;
        }

        this.listener.onPageSelected(page);
    }

    @Override
    public Fragment getItem(int position) {
        // Fragments are built up front and returned as they are.
        return fragments[position];
    }

    @Override
    public int getCount() {
        return fragments.length;
    }

    public String [] getPageIds() {
        return this.pageIds;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // helpId holds the title passed to createFragment.
        return fragments[position].getHelpId();
    }
}
