/*
 * Drives the plug-in's activity under Robolectric and checks what it hands to Android and to
 * Unity: the version code, keyboard heights sent as Unity messages, and exact alarms for
 * notifications. Each test starts from a freshly launched activity and the shadow of its alarm
 * manager, both set up in setUp. Keyboard checks change the screen height, force a layout on the
 * main looper, and read the last line the Unity stub logged. Alarm checks read back the
 * PendingIntent extras and request codes.
 */
package rocks.dazzle.dravatarplugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DRAvatarActivityTest
{
    /**
     * Builds the activity from the package's own launch intent and runs it through setup, so it
     * starts as the launcher would start it; it is static so the other test classes can reuse it.
     */
    static DRAvatarActivity launch()
    {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(DRAvatarActivity.class, intent).setup().get();
    }

    private DRAvatarActivity activity;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp()
    {
        activity = launch();
        // The shadow lists the alarms the activity set, so tests can inspect type, time, window
        // and PendingIntent without any alarm firing.
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void launchReadsTheManifestsVersionCode()
    {
        // The expected "3" is the version code in the test build's manifest, so it must change
        // whenever that manifest changes.
        assertEquals("3", activity.getVersionCode());
    }

    @Test
    public void keyboardHeightIsSentToUnityWhenShownAndZeroWhenClosed()
    {
        // a keyboard of 200dp leaves 270dp of the 470dp screen visible
        assertEquals("AvatarInitializer keyboardHeightChanged 200", lastUnityMessageAfterLayout("h270dp"));
        // This must run after the 200dp case: going back to the full 470dp height has to produce a
        // fresh message reporting 0.
        assertEquals("AvatarInitializer keyboardHeightChanged 0", lastUnityMessageAfterLayout("h470dp"));
    }

    @Test
    public void scheduleSetsAnExactAlarmForTheHandler()
    {
        long now = SystemClock.elapsedRealtime();
        activity.scheduleNotification("Come back", 90, 7, "some.bundle");

        ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // The clock is read before the call, and the alarm is expected exactly 90 000 ms later, so
        // the delay is given in seconds; this holds only if the clock does not advance in between.
        assertEquals(now + 90000, alarm.getTriggerAtMs());
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
        assertTrue(shadowOf(alarm.operation).isImmutable());
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(DRNotificationHandler.class.getName(), intent.getComponent().getClassName());
        // A default of -1 makes a missing extra fail the check instead of passing by chance.
        assertEquals(7, intent.getIntExtra(DRNotificationHandler.NOTIFICATION_ID, -1));
        assertEquals(activity.getApplicationInfo().icon, intent.getIntExtra(DRNotificationHandler.APP_ICON_ID, -1));
        assertEquals("Avatar Plugins", intent.getStringExtra(DRNotificationHandler.APP_NAME_ID));
        assertEquals("Come back", intent.getStringExtra(DRNotificationHandler.MESSAGE_ID));
        assertEquals("some.bundle", intent.getStringExtra(DRNotificationHandler.BUNDLE_IDENTIFIER_ID));
    }

    @Test
    public void reschedulingAnIdCarriesTheNewMessage()
    {
        activity.scheduleNotification("Come back", 90, 7, "some.bundle");
        activity.scheduleNotification("Reward ready", 30, 7, "other.bundle");

        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        // A single alarm means scheduling id 7 again replaced the first alarm instead of adding a
        // second one.
        assertEquals(1, scheduled.size());
        Intent intent = shadowOf(scheduled.get(0).operation).getSavedIntent();
        assertEquals("Reward ready", intent.getStringExtra(DRNotificationHandler.MESSAGE_ID));
        assertEquals("other.bundle", intent.getStringExtra(DRNotificationHandler.BUNDLE_IDENTIFIER_ID));
    }

    @Test
    public void cancelRemovesOnlyTheGivenIds()
    {
        for (int id = 1; id <= 3; id++)
        {
            activity.scheduleNotification("message " + id, 60, id, "some.bundle");
        }
        activity.cancelAllNotifications(new int[] {1, 3});

        List<ScheduledAlarm> left = alarms.getScheduledAlarms();
        assertEquals(1, left.size());
        // The alarm left is the one with request code 2, so each alarm's request code is its
        // notification id.
        assertEquals(2, shadowOf(left.get(0).operation).getRequestCode());
    }

    /**
     * Returns the last message logged under the Unity tag after the screen height changes; it
     * throws if nothing was ever logged.
     */
    private String lastUnityMessageAfterLayout(String heightQualifier)
    {
        RuntimeEnvironment.setQualifiers(heightQualifier);
        activity.getWindow().getDecorView().requestLayout();
        // The layout request only queues work, and idling the main looper runs it so the activity
        // can report the new height.
        shadowOf(Looper.getMainLooper()).idle();
        List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("Unity");
        return messages.get(messages.size() - 1).msg;
    }
}
