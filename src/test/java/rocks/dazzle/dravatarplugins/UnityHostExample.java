/*
 * Runs the whole plug-in as a single scripted session and prints what comes out. It launches the
 * activity, schedules and cancels notifications, and optionally simulates a keyboard. It then
 * advances the main looper past the longest delay, so alarms set to fire on their own post their
 * notifications. Unity messages and the notifications that end up active are written to standard
 * output.
 */
package rocks.dazzle.dravatarplugins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * Plays the Unity game's part: starts the activity as the launcher does, then schedules, cancels,
 * shows a keyboard and lets the alarms fire, as given by the system properties notify
 * ("id:delaySeconds:message;..."), cancel ("id,id") and keyboard (height in dp).
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
    @Test
    public void run()
    {
        // Sends Robolectric's log, including the Unity stub's messages, to standard output.
        ShadowLog.stream = System.out;
        // With auto-scheduling on, an alarm fires by itself once the looper clock passes its
        // trigger time.
        ShadowAlarmManager.setAutoSchedule(true);
        DRAvatarActivity activity = DRAvatarActivityTest.launch();
        System.out.println("version code: " + activity.getVersionCode());

        long longestDelay = 0;
        for (String notification : System.getProperty("notify", "").split(";"))
        {
            // Splitting an empty property gives one empty string, which is skipped here.
            if (notification.isEmpty()) continue;
            // The limit of 3 keeps colons inside the message, so "7:90:Come: back" gives id 7, a
            // delay of 90 and the message "Come: back".
            String[] parts = notification.split(":", 3);
            int delay = Integer.parseInt(parts[1]);
            activity.scheduleNotification(parts[2], delay, Integer.parseInt(parts[0]), activity.getPackageName());
            // The longest delay decides how far the clock must move for every alarm to fire.
            longestDelay = Math.max(longestDelay, delay);
        }
        String cancel = System.getProperty("cancel", "");
        if (!cancel.isEmpty())
        {
            String[] ids = cancel.split(",");
            int[] notificationIds = new int[ids.length];
            for (int i = 0; i < ids.length; i++) notificationIds[i] = Integer.parseInt(ids[i].trim());
            activity.cancelAllNotifications(notificationIds);
        }

        String keyboard = System.getProperty("keyboard", "");
        if (!keyboard.isEmpty())
        {
            int screenHeight = activity.getResources().getConfiguration().screenHeightDp;
            // The keyboard's height is taken from the screen height: a 470dp screen with a 200dp
            // keyboard gives "h270dp".
            RuntimeEnvironment.setQualifiers("h" + (screenHeight - Integer.parseInt(keyboard)) + "dp");
            activity.getWindow().getDecorView().requestLayout();
        }

        // One extra second moves the clock past the last trigger time: delays of 30 and 90 idle
        // for 91 seconds, and cancelled ids post nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(longestDelay + 1));

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification posted : manager.getActiveNotifications())
        {
            Notification notification = posted.getNotification();
            System.out.println("notification " + posted.getId()
                    + ": title=" + notification.extras.getString(Notification.EXTRA_TITLE)
                    + ", text=" + notification.extras.getString(Notification.EXTRA_TEXT)
                    + ", tap opens " + shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        }
    }
}
