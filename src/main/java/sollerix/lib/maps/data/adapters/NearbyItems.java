/*
 * Builds the flat, numbered entry list for a nearby-items view, section by section: sites or
 * adventures depending on the app type, plus points of interest, waypoints, tracks and routes. The
 * constructor calls each section builder in a fixed order, and each builder appends a heading
 * text, then either its items or a "none" label. A location plus a positive radius switches every
 * section to distance filtering; otherwise sites, waypoints, tracks and routes come from their
 * favorites loaders. updateBearings later refreshes bearings on the stored POI and site items.
 */
package sollerix.lib.maps.data.adapters;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.Pois;
import sollerix.lib.routing.Route;
import sollerix.lib.routing.RouteList;
import sollerix.lib.sites.Site;
import sollerix.lib.sites.SiteList;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackList;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.WayPoint;
import sollerix.lib.tracking.WayPointList;

import android.content.Context;

import java.util.ArrayList;

public class NearbyItems extends ArrayList<ListEntry>{

    /**
     * Running counter shared by addLabel, addItem and addText; it is incremented before each entry
     * is built, so the first entry gets 1 and numbering continues across sections.
     */
    private int itemCount;
    private Context context;
    private TrackPoint location;
    private int radius;
    // Only items within radius of location are listed when both are given
    private boolean filterByRadius;

    public NearbyItems(Context context, TrackPoint location, int radius) {
        this.context = context;
        this.location = location;
        this.radius = radius;
        // Filtering needs both values: a null location, or a radius of 0 or less, turns it off, so
        // a radius of 0 lists everything.
        this.filterByRadius = this.location != null && this.radius > 0;
        // This check and the one below are complementary, so exactly one of the sites and
        // adventures sections appears, sites before POIs and adventures after them.
        if(Shared.AppConfig.getAppType()== Shared.AppType.Sites) {
            addSites();
        }
        addPois();
        if(Shared.AppConfig.getAppType()!= Shared.AppType.Sites) {
            addAdventures();
        }
        addPoints();
        addTracks();
        addRoutes();
    }


    private void addSites() {
        SiteList sites = SiteList.loadFavorites(!filterByRadius);
        addText(context.getString(AppBase.getInstance().getHelpRes()));
        if(filterByRadius) {
            SiteList siteList = new SiteList();
            for (Site t : sites) {
                t.computeBearing(location);
                float dist = t.getDistance();
                // The distance must be strictly positive, so an item exactly at the location is
                // dropped as well; with radius 500, a distance of 120 is kept, but 0 and 500 are
                // not.
                if(dist > 0 && dist < radius)
                    siteList.add(t);
            }
            sites = siteList;
        }
        if(sites.size() == 0){
            addLabel(R.string.label_no_pois);
        } else {
            sites.sortBy(Pois.SortOrder.Distance);
            for (Site t : sites) {
                addItem(t);
            }
        }
    }

    /**
     * Adds a placeholder such as "no items" from a string resource, built with the extra true
     * flag, unlike plain headings.
     */
    private void addLabel(int resId) {
        ListEntry entry;
        itemCount++;
        entry = new ListEntry(itemCount, context.getString(resId), true);
        super.add(entry);
    }

    private void addItem(Object item) {
        ListEntry entry;
        itemCount++;
        entry = new ListEntry(itemCount, item);
        super.add(entry);
    }

    private void addText(String text) {
        ListEntry entry;
        itemCount++;
        entry = new ListEntry(itemCount, text);
        super.add(entry);
    }

    private void addPois() {
        Pois pois = new Pois();
        // The flag is the inverse of filterByRadius, matching the favorites loaders used by the
        // other sections.
        pois.load(!filterByRadius);
        addText(context.getString(R.string.menu_pois));
        if(filterByRadius) {
            Pois poisList = new Pois();
            for (Poi t : pois) {
                t.initBearing(location);
                float dist = t.getDistance();
                if(dist > 0 && dist < radius)
                    poisList.add(t);
            }
            pois = poisList;
        }
        if(pois.size() == 0){
            addLabel(R.string.label_no_pois);
        } else {
            pois.sortBy(Pois.SortOrder.Distance);
            for (Poi p : pois) {
                addItem(p);
            }
        }
    }

    private void addAdventures() {
        boolean adventuresFound = false;
        AdventureList items = new AdventureList(false, !filterByRadius);
        addText(context.getString(R.string.label_adventures));
        for(Adventure entry : items) {
            // Filtering happens while iterating and there is no sort, so adventures keep the order
            // in which they were loaded.
            if(!filterByRadius || entry.isNear(location, radius) ) {
                addItem(entry);
                adventuresFound = true;
            }
        }
        if(!adventuresFound)
            addLabel(R.string.label_no_adventures);
    }

    private void addTracks() {
        boolean trackFound = false;
        // When filtering, the source is a newly constructed TrackList rather than the favorites,
        // and isPointNear decides inclusion.
        TrackList tracks = filterByRadius ? new TrackList() : TrackList.loadFavorites();
        addText(context.getString(R.string.label_data_tracks));
        for (Track t : tracks) {
            if (!filterByRadius || t.isPointNear(location, radius)) {
                addItem(t);
                trackFound = true;
            }
        }
        if (!trackFound)
            addLabel(R.string.label_no_tracks);
    }

    private void addPoints() {
        WayPointList points;
        if(filterByRadius) {
            WayPointList tmp = new WayPointList();
            points = WayPointList.createEmpty();
            for (WayPoint t : tmp) {
                t.updateBearingAndDistance(location);
                TrackPoint tp = t.toTrackPoint();
                // Unlike sites and POIs there is no positive-distance check, so a waypoint exactly
                // at the location is kept.
                if (tp.distanceTo(location) < radius)
                    points.add(t);
            }
            // Only the filtered list is sorted; favorites keep their loaded order.
            points.sortByDistance();
        }else
            points = WayPointList.loadFavorites();

        addText(context.getString(R.string.label_data_points));
        if(points.size() == 0)
            addLabel(R.string.label_no_waypoints);
        else
            for (WayPoint t : points) addItem(t);
    }

    private void addRoutes() {
        boolean routesFound = false;
        // Filtering scans all routes, while the unfiltered view shows only favorites.
        RouteList routes = filterByRadius ? RouteList.loadAll() : RouteList.loadFavorites();
        addText(context.getString(R.string.label_routes));
        for (Route t : routes) {
            if (!filterByRadius || t.isWithinDistance(location, radius)) {
                addItem(t);
                routesFound = true;
            }
        }
        if (!routesFound)
            addLabel(R.string.label_no_routes);
    }

    /**
     * Only Poi and Site items are updated, and entries with a null item are skipped; the location
     * field used for filtering stays unchanged.
     */
    public void updateBearings(TrackPoint location){
        for(ListEntry entry : this){
            Object obj = entry.getItem();
            if(obj!=null && obj instanceof  Poi){
                Poi poi = (Poi)obj;
                poi.initBearing(location);
            }else if(obj!=null && obj instanceof  Site){
                Site site = (Site)obj;
                site.computeBearing(location);
            }
        }
    }



}
