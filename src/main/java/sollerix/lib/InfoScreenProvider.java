/*
 * Info entry that opens ActivityAppInfo and never applies to any adventure.
 */
package sollerix.lib;

import sollerix.lib.help.ActivityAppInfo;
import sollerix.lib.maps.data.adventures.Adventure;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

public class InfoScreenProvider implements InfoFeature {

	@Override
	public int getIconRes() {
		return R.drawable.ic_start_info;
	}

	@Override
	public Intent createIntent(Context context, String launchTag) {

		// A null launch tag falls back to the application tag from the app configuration, so the
		// extra is set from one or the other.
		String tag = (launchTag != null) ? launchTag : Shared.AppConfig.getApplicationTag();
		Intent intent = new Intent(context, ActivityAppInfo.class);
		intent.putExtra("args_tag", tag);
		return intent;
	}

	@Override
	public boolean supportsAdventure(Adventure adventure, JSONObject cfg) {
		return false;
	}
}
