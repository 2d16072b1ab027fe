/*
 * Shows a dialog that finds the user's position, asks RouteRequester for routes between that
 * position and the start of an adventure or POI, and hands the picked route to the hosting
 * activity. Call setAdventure or setPoi before the dialog is created, because they set the start
 * point and the name suffix. A recent stored fix is used at once; otherwise GPS runs until its
 * first fix. The SolleRix source offers downloaded candidates through onRoutesLoaded, other
 * sources offer three route types, and onRouteReady passes the result to RouteDialogCallback.
 */
package sollerix.lib.routing;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.gps.GpsListener;
import sollerix.lib.gps.GpsTracker;
import sollerix.lib.gps.LocationSource;
import sollerix.lib.gps.SatelliteList;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.utils.DateTime;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class RouteDialogFragment extends DialogFragment implements GpsListener, RouteRequester.RouteCallback {

    private Activity activity;
	private Adventure adventure;
	private Route.RouteSource routeSource;
    private RouteDialogCallback callback;
    
    private GpsTracker locator;
    
    /**
     * Start of the adventure or POI that the route links to the user's position; preset by
     * setAdventure for loops and by setPoi, otherwise chosen in requestRouting.
     */
    private TrackPoint startPoint;
    /**
     * User position kept for non-SolleRix sources, where the route is built only once a type is
     * picked.
     */
    private TrackPoint currentPoint;
    
    private TextView statusText;
    private LinearLayout waitFrame;
    private ListView routeList;
    private ProgressBar downloadProgress;
    private ProgressBar saveProgress;

    /**
     * Set on cancel so a candidate list arriving later is ignored.
     */
    private boolean dismissed;
    /**
     * Ensures only the first usable position starts routing.
     */
    private boolean startRequested;
    /**
     * Last progress value shown, so repeated reports are skipped.
     */
    private int progress;
    
    private RouteRequester routeDownloader;
    private RouteListAdapter routeListAdapter;
    private RouteTypeAdapter routeTypeAdapter;
    
    private String routeNameSuffix;
    
	@Override
	public void onSatellitesChanged(SatelliteList satellites) {
	}

	@Override
	public void onStatusChanged(LocationSource source, String event, int arg2, Bundle extras) {
	}
	
	@Override
	public void onProviderDisabled(LocationSource source, String warning) {
	}

	@Override
	public void onProviderEnabled(LocationSource source, String message) {
	}

	@Override
	public void onLocationChanged(LocationSource source, TrackPoint point) {
		
		if (startRequested)
			return;
		
		// The flag is set before routing so any later fix returns early; GPS then stops because
		// one position is enough.
		startRequested = true;
		statusText.setText(R.string.label_connecting);
		requestRouting(point);
		
		locator.stopUpdates();
	}

    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	// If the activity lacks this interface, callback stays null and results and cancellation
    	// reach no one.
    	if (activity instanceof RouteDialogCallback)
    		this.callback = (RouteDialogCallback)activity;
    }
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

    	activity = super.getActivity();
		
    	Preferences prefs = Preferences.getInstance();
    	routeSource = prefs.getRouteSource();
    	
		LayoutInflater inflater = LayoutInflater.from(activity);
	    final View layout = inflater.inflate(R.layout.dialog_routes, null);

        statusText = (TextView)layout.findViewById(R.id.txtStatus);
        waitFrame = (LinearLayout)layout.findViewById(R.id.frameWait);
        
	    routeList = (ListView)layout.findViewById(R.id.list);
	    routeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
	    		onRouteChosen(pos);
	        }
		});
	    
	    downloadProgress = (ProgressBar)layout.findViewById(R.id.progressBar1);
	    saveProgress = (ProgressBar)layout.findViewById(R.id.progressBar2);
		
		View titleView;
		if (adventure == null)
			titleView = DialogTitles.createTitleView(inflater, R.drawable.ic_launcher, super.getString(R.string.label_downloading_routes));
		else
			titleView = DialogTitles.createBitmapTitleView(inflater, SvgBitmap.bitmapFor(adventure, SvgBitmap.ViewType.Medium), 
														   super.getString(R.string.label_downloading_routes));
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	    builder.setView(layout);
	    
	    builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	cancelRouting();
            }
        });
	    
    	builder.setCustomTitle(titleView);
    	builder.setTitle(null);
    	
    	final AlertDialog dialog = builder.create();
    	// Back and outside touches do nothing, so the Cancel button is the only way out and always
    	// runs cancelRouting.
    	dialog.setCancelable(false);
    	dialog.setCanceledOnTouchOutside(false);
    	
    	// Created before the start-point checks because an accepted point calls requestRouting at
    	// once, which uses the requester.
    	routeDownloader = new RouteRequester(this);
    	
    	// A stored fix is tried first and GPS starts only if it is missing or stale; a fix the
    	// tracker already holds also counts, and then no GPS callback may start routing again.
    	if (!acceptStartPoint(AppBase.getTrackPoint())) {
			locator = new GpsTracker(activity);
			locator.start(this, 0, 0);
			if (acceptStartPoint(locator.getTrackPoint())) {
				startRequested = true;
				locator.stopUpdates();
			}
		}
    	
        return dialog;
	}
    
    /**
     * Accepts a point only if it has a time and is at most 300000 ms old, then starts routing from
     * it: a fix 240000 ms old is used, one 360000 ms old makes the caller fall back to GPS.
     */
    private boolean acceptStartPoint(TrackPoint startPoint) {
		
    	if (startPoint == null)
			return false;
		if (startPoint.getTime() == 0)
			return false;
		
		if (new DateTime().getTimeInMillis() - startPoint.getTime() > 300000)
			return false;
		
		requestRouting(startPoint);
		return true;
    }
    
    private void requestRouting(TrackPoint location) {
    	
		// With no preset start, the adventure end nearer the user becomes the start: first point 2
		// km away and last point 500 m away picks the last point. Without an adventure nothing is
		// requested and the dialog keeps waiting.
		if (startPoint == null) {
			
			if (adventure == null)
				return;
			
			if (adventure.getFirstPoint().distanceTo(location) < adventure.getLastPoint().distanceTo(location)) 
				startPoint = new TrackPoint(adventure.getFirstPoint().getLocation());
			else
				startPoint = new TrackPoint(adventure.getLastPoint().getLocation());
		}
		
		// The SolleRix source returns candidate routes through onRoutesLoaded. Other sources only
		// need a route type, so the type list is shown at once and the location is kept for
		// onRouteChosen.
		if (routeSource == Route.RouteSource.SolleRix) {
	    	statusText.setText(R.string.label_connecting);
	    	this.routeDownloader.requestLength(startPoint, location, 0, false);
		}
		else {
			currentPoint = location;
	    	routeTypeAdapter = new RouteTypeAdapter(activity);
	    	routeList.setAdapter(routeTypeAdapter);
	    	waitFrame.setVisibility(View.GONE);
	    	routeList.setVisibility(View.VISIBLE);
		}
    }
    
    /**
     * The dismissed flag makes late candidate lists be ignored.
     */
    private void cancelRouting() {
   		dismissed = true;
   		dismiss();
   		if (callback == null)
   			return;
   		callback.onDismissed();
    }
    
    private void onRouteChosen(int position) {

    	routeList.setVisibility(View.GONE);
    	waitFrame.setVisibility(View.VISIBLE);
    	statusText.setText(R.string.label_downloading_route);
    	
    	// For SolleRix the chosen item is one of the downloaded routes. Otherwise a new route of
    	// the chosen type is built from the current location to the start point.
    	if (routeSource == Route.RouteSource.SolleRix) {
    		Route route = (Route)routeListAdapter.getItem(position);
    		// Name is the prefix resource plus the suffix from setAdventure or setPoi, which
    		// begins with a space.
    		route.setName(super.getString(R.string.route_name_preffix) + routeNameSuffix);
    		this.routeDownloader.requestRoute(route);
    	}
    	else {
    		// Built from the kept user position to the start point.
    		Route route = new Route((Route.RouteType)routeTypeAdapter.getItem(position), currentPoint, startPoint);
    		route.setName(super.getString(R.string.route_name_preffix) + routeNameSuffix);
    		route.setSource(routeSource);
    		this.routeDownloader.requestRoute(route);
    	}
    }

    private void deliverRoute(Route route) {
   		if (callback == null)
   			return;
   		callback.onRouteSelected(route);
    }


    public void setAdventure(Adventure adventure) {
    	// A loop starts and ends at its first point, so the start is fixed here and requestRouting
    	// skips choosing the nearer end.
    	if (adventure.getLoop() == Adventure.LoopType.Loop)
    		this.startPoint = new TrackPoint(adventure.getFirstPoint().getLocation());
    	this.adventure = adventure;
    	routeNameSuffix = " " + adventure.getName();
    }
    
    public void setPoi(Poi poi) {
    	startPoint = poi.getPoint();
    	routeNameSuffix = " " + poi.getName();
    }
    
	@Override
	public void onProgress(int progress) {
		// The first new value turns the bar into a determinate 0 to 100 bar.
		if (this.progress == progress)
			return; 
		
		this.progress = progress;
		downloadProgress.setIndeterminate(false);
		downloadProgress.setMax(100);
		downloadProgress.setProgress(progress);
	}

	@Override
	public void onFinished() {
    	statusText.setText(R.string.label_saving_route);
    	saveProgress.setVisibility(View.INVISIBLE);
    	downloadProgress.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onRoutesLoaded(RouteList routes) {
		
		if (dismissed)
			return;
		
		// With no candidates the dialog closes and the callback gets onDismissed, then
		// onRouteSelected(null).
		if (routes == null  || routes.size() == 0) {
			cancelRouting(); 
			deliverRoute(null);
			return;
		}
		
    	routeListAdapter = new RouteListAdapter(activity, routes);
    	routeList.setAdapter(routeListAdapter);
    	waitFrame.setVisibility(View.GONE);
    	routeList.setVisibility(View.VISIBLE);
	}

	@Override
	public void onRouteReady(Route route) {
		if (route != null && route.getPoints().size() == 0) // a route without points counts as no route
			route = null;
		// Delivers before dismissing, so the callback may receive null.
		deliverRoute(route);
		dismiss();
	}
	
	/**
	 * Implemented by the hosting activity; onRouteSelected can get null when no routes were found
	 * or the route had no points.
	 */
	public interface RouteDialogCallback {
		void onRouteSelected(Route route);
		void onDismissed();
	}
}
