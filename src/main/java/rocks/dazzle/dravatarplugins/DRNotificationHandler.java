/*
 * Broadcast receiver that runs when an alarm set by DRAvatarActivity.scheduleNotification fires.
 * It reads the id, icon, name, message and package extras under the public key constants, builds a
 * tap intent that launches that package, and posts the notification produced by
 * createNotification. The notification manager is fetched on this instance's first onReceive,
 * together with creating the channel on Android O and later. All errors are caught and logged, so
 * a failed broadcast shows nothing.
 */
package rocks.dazzle.dravatarplugins;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class DRNotificationHandler extends BroadcastReceiver
{
    public static final String NOTIFICATION_ID   = "notificationId";
    public static final String MESSAGE_ID        = "messageId";
    public static final String APP_ICON_ID       = "appIconId";
    public static final String APP_NAME_ID       = "appNameId";
    public static final String BUNDLE_IDENTIFIER_ID = "bundleId";

    private static final String CHANNEL_ID = "avatar_channel";
    private static final String CHANNEL_NAME = "AvatarNotifications";

    /**
     * Filled lazily in onReceive and reused by later calls on the same instance.
     */
    private NotificationManager m_NotificationManager;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d(DRAvatarActivity.LOGCAT_TAG, "DRAvatarPlugin -- Notification handler has received received intent");

        try
        {
            if (m_NotificationManager == null)
            {
                m_NotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					// Creating a channel whose id already exists does not add a second one, so
					// repeating this per instance is harmless.
					m_NotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH));
				}	
            }

            // -1 marks a missing extra and is checked further down; the extras are written in
            // DRAvatarActivity.scheduleNotification.
            int notificationId = intent.getIntExtra(DRNotificationHandler.NOTIFICATION_ID, -1);
            int appIconId = intent.getIntExtra(DRNotificationHandler.APP_ICON_ID, -1);
            String appName = intent.getStringExtra(DRNotificationHandler.APP_NAME_ID);
            String message = intent.getStringExtra(DRNotificationHandler.MESSAGE_ID);
            String bundleId = intent.getStringExtra(DRNotificationHandler.BUNDLE_IDENTIFIER_ID);

			// bundleId names the package whose launcher activity opens when the notification is
			// tapped.
			Intent intentToOpenGame = context.getPackageManager().getLaunchIntentForPackage(bundleId);
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			stackBuilder.addNextIntent(intentToOpenGame);		
			
			// Every notification uses request code 0, so they all share one PendingIntent, and
			// FLAG_UPDATE_CURRENT refreshes it with this launch intent.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intentToOpenGame, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			
            if(notificationId == -1 || appIconId == -1)
            {
                Log.e(DRAvatarActivity.LOGCAT_TAG, "DRAvatarPlugin -- Failed to fetch Notification or App Icon ID, aborting displaying of notification");
                return;
            }

            Notification notification = createNotification(context, pendingIntent, appName, message, appIconId);

            // Posting again with the same id replaces a notification already shown under it.
            m_NotificationManager.notify(notificationId, notification);
            Log.d(DRAvatarActivity.LOGCAT_TAG, "DRAvatarPlugin -- NotificationManager.notify called");
        }
        catch (Exception ex)
        {
            Log.d(DRAvatarActivity.LOGCAT_TAG, "DRAvatarPlugin -- Failed to display notification, exception " + ex.toString());
        }
    }

    private Notification createNotification(Context context, PendingIntent pendingIntent, String appName, String text, int icon)
    {
        // setAutoCancel removes the notification when it is tapped. On Android O and later the
        // channel id set below is what ties it to the channel created in onReceive.
        Notification.Builder builder = new Notification.Builder(context);

        builder.setContentIntent(pendingIntent)
				.setAutoCancel(true)
				.setContentTitle(appName)
				.setContentText(text)
				.setSmallIcon(icon);
				
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
		{
			builder.setChannelId(CHANNEL_ID);
		}
		
        return builder.build();
    }
}
