/*
 * Creates notification builders that post to one channel named after the application id, and posts
 * finished notifications. The create methods chain into createBuilderWithPriority with defaults:
 * private lockscreen visibility, default importance and no legacy priority.
 * createBuilderWithPriority creates the channel on API 26 and later and applies the legacy
 * priority only below API 26.
 */
package sollerix.lib.utils;

import sollerix.lib.R;
import sollerix.lib.Shared;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

public class Notifications {

	/**
	 * Maps compat visibility constants to the framework ones for the channel. Unknown values
	 * become private, and below API 21 it returns 0.
	 */
	private static int toLockscreenVisibility(int visibility) {
		if (Build.VERSION.SDK_INT < 21) {
			return 0;
		}
		switch (visibility) {
		case NotificationCompat.VISIBILITY_PRIVATE:
			return Notification.VISIBILITY_PRIVATE;
		case NotificationCompat.VISIBILITY_PUBLIC:
			return Notification.VISIBILITY_PUBLIC;
		case NotificationCompat.VISIBILITY_SECRET:
			return Notification.VISIBILITY_SECRET;
		default:
			return Notification.VISIBILITY_PRIVATE;
		}
	}

	public static NotificationCompat.Builder createBuilder(Context context) {
		return createBuilderWithImportance(context, NotificationCompat.VISIBILITY_PRIVATE);
	}

	public static NotificationCompat.Builder createBuilderWithImportance(Context context, int visibility) {
		return createBuilderWithChannel(context, visibility, NotificationManager.IMPORTANCE_DEFAULT);
	}

	public static NotificationCompat.Builder createBuilderWithChannel(Context context, int visibility, int importance) {
		// 255 means no explicit priority was given
		return createBuilderWithPriority(context, visibility, importance, 255);
	}

	public static NotificationCompat.Builder createBuilderWithPriority(Context context, int visibility, int importance,
			int legacyPriority) {
		NotificationCompat.Builder builder;
		NotificationManager mNotificationManager;
		String packageName = Shared.AppConfig.getApplicationId();
		// The theme primary colour is used for the channel and LED light, while the builder's
		// colour comes from a fixed colour resource.
		int color = ColorUtils.getThemePrimaryColor();
		// Channels exist from API 26. The channel is keyed by application id and created only
		// once, so later calls with other visibility or importance do not change it.
		if (Build.VERSION.SDK_INT > 25) {
			mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (mNotificationManager.getNotificationChannel(packageName) == null) {
				NotificationChannel notificationChannel = new NotificationChannel(packageName,
						context.getString(R.string.app_name), toChannelImportance(importance));
				notificationChannel.enableLights(true);
				notificationChannel.setLightColor(color);
				notificationChannel.setShowBadge(true);
				notificationChannel.enableVibration(false);
				notificationChannel.setLockscreenVisibility(toLockscreenVisibility(visibility));
				mNotificationManager.createNotificationChannel(notificationChannel);
			}
		}
		// The LED blinks 500 ms on and 2000 ms off; setOnlyAlertOnce keeps an update to an already
		// shown notification from sounding or vibrating again.
		builder = new NotificationCompat.Builder(context, packageName)
				.setColor(ColorUtils.getColor(context, R.color.appthemelight_material_primary_dark)).setOnlyAlertOnce(true).setShowWhen(true)
				.setLights(color, 500, 2000).setDefaults(NotificationCompat.DEFAULT_ALL);
		if (Build.VERSION.SDK_INT < 26) {
			// Legacy priority is used only within PRIORITY_MIN to PRIORITY_MAX (-2 to 2); the 255
			// sentinel or any other value falls back to PRIORITY_DEFAULT.
			builder.setPriority(legacyPriority >= NotificationCompat.PRIORITY_MIN && legacyPriority <= NotificationCompat.PRIORITY_MAX ? legacyPriority : NotificationCompat.PRIORITY_DEFAULT);
		}
		return builder;
	}

	public static void showNotification(Context context, int id, Notification notification) {
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting with an id that is already shown replaces that notification instead of adding
		// another.
		mNotificationManager.notify(id, notification);
	}

	public static void showBuilderNotification(Context context, int id, NotificationCompat.Builder builder) {
		Notification notification = builder.build();
		showNotification(context, id, notification);
	}

	/**
	 * Importance values from IMPORTANCE_NONE to IMPORTANCE_MAX pass through unchanged; anything
	 * else becomes IMPORTANCE_DEFAULT. Below API 24 it returns 0.
	 */
	private static int toChannelImportance(int importance) {
		if (Build.VERSION.SDK_INT < 24) {
			return 0;
		}
		switch (importance) {
		case NotificationManager.IMPORTANCE_NONE:
			return NotificationManager.IMPORTANCE_NONE;
		case NotificationManager.IMPORTANCE_MIN:
			return NotificationManager.IMPORTANCE_MIN;
		case NotificationManager.IMPORTANCE_LOW:
			return NotificationManager.IMPORTANCE_LOW;
		case NotificationManager.IMPORTANCE_DEFAULT:
			return NotificationManager.IMPORTANCE_DEFAULT;
		case NotificationManager.IMPORTANCE_HIGH:
			return NotificationManager.IMPORTANCE_HIGH;
		case NotificationManager.IMPORTANCE_MAX:
			return NotificationManager.IMPORTANCE_MAX;
		default:
			return NotificationManager.IMPORTANCE_DEFAULT;
		}
	}

}
