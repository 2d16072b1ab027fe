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
	 * Maps the NotificationCompat visibility values for the channel. Below API 21 and for unknown
	 * values it returns 0.
	 */
	private static int toLockscreenVisibility(int importance) {
		if (Build.VERSION.SDK_INT < 21) {
			return 0;
		}
		switch (importance) {
		case NotificationCompat.VISIBILITY_PRIVATE:
			return 0;
		case NotificationCompat.VISIBILITY_PUBLIC:
			return 1;
		case NotificationCompat.VISIBILITY_SECRET:
			return -1;
		default:
			return 0;
		}
	}

	public static NotificationCompat.Builder createBuilder(Context context) {
		return createBuilderWithImportance(context, 0);
	}

	public static NotificationCompat.Builder createBuilderWithImportance(Context context, int importance) {
		// IMPORTANCE_DEFAULT is passed as the channel priority.
		return createBuilderWithChannel(context, importance, NotificationManager.IMPORTANCE_DEFAULT);
	}

	public static NotificationCompat.Builder createBuilderWithChannel(Context context, int importance, int priority) {
		// 255 means no explicit priority was given
		return createBuilderWithPriority(context, importance, priority, 255);
	}

	public static NotificationCompat.Builder createBuilderWithPriority(Context context, int importance, int priority,
			int legacyPriority) {
		NotificationCompat.Builder builder;
		NotificationManager mNotificationManager;
		String packageName = Shared.AppConfig.getApplicationId();
		int color = ColorUtils.getThemePrimaryColor();
		// Channels exist from API 26. The channel is keyed by application id and created only
		// once, so later calls with other importance or priority do not change it.
		if (Build.VERSION.SDK_INT > 25) {
			mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (mNotificationManager.getNotificationChannel(packageName) == null) {
				NotificationChannel notificationChannel = new NotificationChannel(packageName,
						context.getString(R.string.app_name), toChannelImportance(priority));
				notificationChannel.enableLights(true);
				notificationChannel.setLightColor(color);
				notificationChannel.setShowBadge(true);
				notificationChannel.enableVibration(false);
				notificationChannel.setLockscreenVisibility(toLockscreenVisibility(importance));
				mNotificationManager.createNotificationChannel(notificationChannel);
			}
		}
		builder = new NotificationCompat.Builder(context, packageName)
				.setColor(ColorUtils.getColor(context, R.color.appthemelight_material_primary_dark)).setOnlyAlertOnce(true).setShowWhen(true)
				.setLights(color, 500, 2000).setDefaults(-1);
		if (Build.VERSION.SDK_INT < 26) {
			builder.setPriority(legacyPriority >= NotificationCompat.PRIORITY_MIN && legacyPriority <= NotificationCompat.PRIORITY_MAX ? legacyPriority : NotificationCompat.PRIORITY_DEFAULT);
		}
		return builder;
	}

	public static void showNotification(Context context, int id, Notification notification) {
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(id, notification);
	}

	public static void showBuilderNotification(Context context, int id, NotificationCompat.Builder builder) {
		Notification notification = builder.build();
		showNotification(context, id, notification);
	}

	/**
	 * Values 0 to 5 pass through unchanged; anything else becomes 3. Below API 24 it returns 0.
	 */
	private static int toChannelImportance(int priority) {
		if (Build.VERSION.SDK_INT < 24) {
			return 0;
		}
		switch (priority) {
		case 0:
			return 0;
		case 1:
			return 1;
		case 2:
			return 2;
		case 3:
			return 3;
		case 4:
			return 4;
		case 5:
			return 5;
		default:
			return 3;
		}
	}

}
