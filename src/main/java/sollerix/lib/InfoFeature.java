/*
 * Describes a launchable info entry: its icon, the intent that opens it and which adventures it
 * applies to.
 */
package sollerix.lib;

import sollerix.lib.maps.data.adventures.Adventure;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

public interface InfoFeature {
	int getIconRes();
	Intent createIntent(Context context, String launchTag);
	boolean supportsAdventure(Adventure adventure, JSONObject cfg);
}
