/*
 * Checks the broadcast side of notifications: a fired alarm must reach DRNotificationHandler and
 * post a notification, and broadcasts that lack an id or an icon must post nothing. JUnit creates
 * a new instance for each test, so every test gets its own launched activity and its own shadow of
 * the notification manager.
 */
package rocks.dazzle.dravatarplugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class DRNotificationHandlerTest
{
    private final DRAvatarActivity activity = DRAvatarActivityTest.launch();
    private final NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowNotificationManager notifications = shadowOf(manager);

    @Test
    public void alarmPostsTheNotification()
    {
        activity.scheduleNotification("Come back", 90, 7, activity.getPackageName());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // Firing the alarm sends its PendingIntent, and idling the looper delivers that broadcast
        // to the handler before the checks run.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();

        Notification notification = notifications.getNotification(7);
        // The handler must have created the channel with this id, and the notification must use
        // it.
        assertNotNull(manager.getNotificationChannel("avatar_channel"));
        assertEquals("avatar_channel", notification.getChannelId());
        assertEquals("Avatar Plugins", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(activity.getApplicationInfo().icon, notification.getSmallIcon().getResId());
        // Masking with the flag checks that auto-cancel is set, whatever other flags are also set.
        assertEquals(Notification.FLAG_AUTO_CANCEL, notification.flags & Notification.FLAG_AUTO_CANCEL);
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
        // The saved intent shows that tapping the notification opens DRAvatarActivity again.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(DRAvatarActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void broadcastWithoutIdOrIconPostsNothing()
    {
        // Each round removes one required extra, so one round lacks the id and the other lacks the
        // icon.
        for (String missing : new String[] {DRNotificationHandler.NOTIFICATION_ID, DRNotificationHandler.APP_ICON_ID})
        {
            Intent intent = new Intent(activity, DRNotificationHandler.class)
                    .putExtra(DRNotificationHandler.NOTIFICATION_ID, 7)
                    .putExtra(DRNotificationHandler.APP_ICON_ID, activity.getApplicationInfo().icon)
                    .putExtra(DRNotificationHandler.MESSAGE_ID, "Come back")
                    .putExtra(DRNotificationHandler.BUNDLE_IDENTIFIER_ID, activity.getPackageName());
            intent.removeExtra(missing);
            activity.sendBroadcast(intent);
            // Idling after each send makes the handler receive that broadcast before the next
            // round.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The count covers both rounds, so neither broadcast may post anything.
        assertEquals(0, notifications.size());
    }
}
