/*
 * Provides trail sign drawables from the app's trailsigns assets and a sorted list of the
 * available signs. loadSigns must run first; until then getSigns returns null and failed lookups
 * fall back to null.
 */
package sollerix.lib.tracking;

import sollerix.lib.AppBase;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class TrailSignCache {

	private static Drawable fallback;
    private static ArrayList<TrailSign> signs; 
	
	@SuppressWarnings("deprecation")
	public static Drawable getSign(String name) {
		return loadSign(name, true);
	}

	private static Drawable loadSign(String name, boolean tryFallback) {
		if(name == null || name.length() == 0)
			return fallback;
		
		// The name is normalised before the file lookup: " Red_Dots " becomes "red_simadia" and
		// opens trailsigns/simansi_red_simadia.png.
		name = name.trim().toLowerCase(Locale.ENGLISH);
		name = name.replace("_dots", "_simadia");
		AssetManager assets = AppBase.getContext().getResources().getAssets();
		Drawable retDrawable = null;
		try {
			InputStream in = assets.open("trailsigns/simansi_" + name + ".png");
			try {
				retDrawable = Drawable.createFromStream(in, null);
			} finally {
				in.close();
			}
		}
		catch(Exception e) {};
		// Failures to open or decode are swallowed above and leave null, which becomes the
		// fallback only when tryFallback is set.
		if(retDrawable == null && tryFallback)
			retDrawable = fallback;
		return retDrawable;
	}
	
	public static ArrayList<TrailSign> getSigns() {
		return signs;
	}
	
	public static void loadSigns(Context ctx) {
		String unixName, displayName;
		signs = new ArrayList<TrailSign>();
		
		try {
			String[] files = ctx.getResources().getAssets().list("trailsigns");
			
			for(String filename : files) {
				
				if(filename.startsWith("simansi_")) {
					unixName = filename;
					// Only a dot after the first character counts as an extension; for example,
					// simansi_red.png gives the display name red.
					int pos = unixName.lastIndexOf(".");
					if(pos>0) unixName = unixName.substring(0, pos);
					displayName = unixName.substring("simansi_".length());
					signs.add(new TrailSign(displayName, filename));
				}
			}
		}
		catch (IOException e) 
		{
			// the list keeps whatever was read so far
		}
		
		// Loaded without a fallback, so a missing no_mark asset leaves fallback null.
		fallback = loadSign("no_mark", false);
		
		Collections.sort(signs, new TrailSignComparator());
	}
	
	/**
	 * Sorts longer names first and names of equal length alphabetically, for example red_simadia,
	 * then blue, then red.
	 */
	private static class TrailSignComparator implements Comparator<TrailSign> {

		@Override
		public int compare(TrailSign ts1, TrailSign ts2) {
			
			String a = ts1.getSignName();
			String b = ts2.getSignName();
			
			if(a.length()>b.length())
				return -1;
			if(a.length()<b.length())
				return 1;
			
			
			return a.compareTo(b);
		}
		
	}
}
