// Loads the app's images from resources: the launcher icon as a bitmap and drawables by id.
package sollerix.lib.utils;

import sollerix.lib.R;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;

public class BitmapLoader {

	/**
	 * The launcher icon, used as the large icon of notifications.
	 */
	public static Bitmap getDefaultIcon(Context context) {
		return BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
	}

	@SuppressWarnings("deprecation")
	public static Drawable getDrawable(Context context, int resId) {
		if (Build.VERSION.SDK_INT < 21) {
			return context.getResources().getDrawable(resId);
		}
		return context.getDrawable(resId);
	}
}
