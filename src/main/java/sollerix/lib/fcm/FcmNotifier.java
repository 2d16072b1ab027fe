/*
 * Turns pushed messages for this application into in-app deliveries or notifications. onMessage()
 * builds an FcmMessage and routes it by type. Plain messages are saved and offered to a visible
 * ActivityMessage, links open a view intent, and locations are offered to ActivityMap. Whatever an
 * activity does not take becomes a notification whose tap fires the matching PendingIntent.
 */
package sollerix.lib.fcm;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.activities.ActivityMessage;
import sollerix.lib.utils.BitmapLoader;
import sollerix.lib.utils.Notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

public class FcmNotifier implements MessageListener
{
	protected Context context;

	public FcmNotifier(Context context)
	{
		this.context = context;
	}

	private void notifyMessage(FcmMessage msg)
	{
		// When the message screen is visible it takes the message and no notification is shown.
		if (ActivityMessage.deliverIfVisible(msg))
			return;

		String title = msg.getTitle();

		if (title == null || title.length() == 0)
			title = context.getString(R.string.msg_new_message);

		PendingIntent intent = buildMessageIntent(msg);
		showNotification(intent, title);
	}

	private void showNotification(PendingIntent intent, String message)
	{
		showNotificationWithTitle(intent, context.getString(R.string.app_name), message);
	}

	private void showNotificationWithTitle(PendingIntent intent, String title, String message)
	{
		NotificationCompat.Builder builder =
				Notifications.createBuilderWithPriority(context, NotificationCompat.VISIBILITY_PUBLIC,
						NotificationManager.IMPORTANCE_MAX, NotificationCompat.PRIORITY_MAX)
						.setLargeIcon(BitmapLoader.getDefaultIcon(context))
						.setSmallIcon(R.drawable.ic_notification)
						.setContentTitle(title)
						.setContentText(message)
						.setStyle(new NotificationCompat.BigTextStyle()
								.bigText(message))
						.setContentIntent(intent)
						.setAutoCancel(true)
						.setWhen(0L);

		// The notification id depends only on the app's unique id, so every notification from this
		// class uses the same id whatever the message.
		Notifications.showBuilderNotification(context, Shared.AppConfig.getUniqueId() * 1000, builder);
	}

	private PendingIntent buildMessageIntent(FcmMessage msg)
	{
		Intent intent = new Intent(context, ActivityMessage.class);
		intent.putExtra("args_object", msg);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent per target activity
		// and replaces its extras with this message.
		return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private void notifyLink(FcmMessage msg)
	{
		String title = msg.getTitle();

		if (title == null || title.length() == 0)
			title = context.getString(R.string.msg_new_message);

		PendingIntent intent = buildLinkIntent(msg);
		showNotification(intent, title);
	}

	private PendingIntent buildLinkIntent(FcmMessage msg)
	{
		String link = msg.getMessage();
		String prefix = "http";

		if (!link.startsWith(prefix + "://") && !link.startsWith(prefix + "s://"))
			link = prefix + "://" + link;

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private void handleAccountValidation(FcmMessage msg)
	{
	}

	private void handleLocationValidation(FcmMessage msg)
	{
	}

	private void notifyUserLocation(FcmMessage msg)
	{
		// Invalid points stop here, and when the map screen accepts the message no notification is
		// shown.
		if (!msg.getLocation().isValid())
			return;

		if (ActivityMap.onFcmMessage(msg))
			return;

		PendingIntent intent = buildLocationIntent(msg);
		String message = context.getString(R.string.msg_user_location, msg.getFromUser());
		showNotification(intent, message);
	}

	private PendingIntent buildLocationIntent(FcmMessage msg)
	{
		Intent intent = new Intent(context, ActivityMap.class);
		intent.putExtra("USER_LOCATION", msg);
		return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override
	public void onMessage(String applicationId, MessageData data)
	{
		// The service passes the "app" value lowercased, so this check only passes when the
		// configured application id is also lowercase.
		if (!applicationId.equals(Shared.AppConfig.getApplicationId()))
			return;

		FcmMessage msg = new FcmMessage(data);

		if (msg.getMessageType() == FcmMessage.MessageTypeEnum.None)
			return;

		// Message has its own if, outside the else-if chain below; no branch there matches
		// Message, so it is saved and notified once.
		if (msg.getMessageType() == FcmMessage.MessageTypeEnum.Message)
		{
			msg.save();
			notifyMessage(msg);
		}

		if (msg.getMessageType() == FcmMessage.MessageTypeEnum.Link)
		{
			notifyLink(msg);
		}
		else if (msg.getMessageType() == FcmMessage.MessageTypeEnum.Validation)
		{
			if (msg.getValidationType() == FcmMessage.ValidationTypeEnum.Account)
			{
				handleAccountValidation(msg);
			}
			else if (msg.getValidationType() == FcmMessage.ValidationTypeEnum.Location)
			{
				handleLocationValidation(msg);
			}
		}
		else if (msg.getMessageType() == FcmMessage.MessageTypeEnum.Location)
		{
			notifyUserLocation(msg);
		}
	}
}
