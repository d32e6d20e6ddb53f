/*
 * Extends the Unity player activity. onCreate caches the package name, version code, app label,
 * icon id and screen measures, then reports the on-screen keyboard height to the Unity object
 * AvatarInitializer on every layout pass. The public methods below are meant to run after
 * onCreate, since they use the context, alarm manager, name and icon set there.
 * scheduleNotification packs a broadcast to DRNotificationHandler into a PendingIntent keyed by
 * notification id and sets a wakeup alarm for it. cancelNotification rebuilds a matching
 * PendingIntent to cancel it, and getVersionCode returns the cached string.
 */
package rocks.dazzle.dravatarplugins;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class DRAvatarActivity extends UnityPlayerActivity
{
    public static final String LOGCAT_TAG       = "DRAvatarPlugin";
    private static final String GO_NAME         = "AvatarInitializer";
    private static final String DEFAULT_APP_NAME = "7 Legends: Home";

    /**
     * Static and public, so it keeps the last value set by onCreate. It is 0 when the application
     * info lookup failed, and DRNotificationHandler only rejects -1, so 0 still reaches the
     * notification as its icon.
     */
    public static  int      m_AppIconId;
    private String          m_AppName;
    private Context	        m_AppContext;
    private String          m_AppPackage;
    private String          m_VersionCode;

    private int             m_ScreenHeight;
    /**
     * Stays 1.0 until onCreate sets it to the metrics height divided by the getSize height.
     */
    private float           m_ScreenConversionFactor = 1.0F;

    private AlarmManager    m_AlarmManager;

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d(LOGCAT_TAG, "DRAvatarPlugin -- onCreate");

        m_AppPackage    = getApplicationContext().getPackageName();
        // The activity itself serves as the context for every intent and PendingIntent built
        // below.
        m_AppContext    = this;

        PackageManager  packageManager = getPackageManager();
        ApplicationInfo applicationInfo = null;

        // If the lookup fails, applicationInfo stays null, which later selects DEFAULT_APP_NAME
        // and icon id 0.
        try
        {
            applicationInfo = packageManager.getApplicationInfo(getApplicationInfo().packageName, 0);
        }
        catch (final PackageManager.NameNotFoundException e)
        {

        }

        try {
            // Any failure here leaves "unknown" instead of null, so getVersionCode only returns
            // null before onCreate has run.
            m_VersionCode = String.valueOf(packageManager.getPackageInfo(m_AppPackage, 0).versionCode);
            Log.i(LOGCAT_TAG, "DRAvatarPlugins -- Version Code is " + m_VersionCode);
        }
        catch(Exception ex)
        {
            Log.e(LOGCAT_TAG, "DRAvatarPlugins -- Unable to determine Version Code, exception: " + ex.toString());
            m_VersionCode = "unknown";
        }

        m_AppName =  applicationInfo != null ? (String)packageManager.getApplicationLabel(applicationInfo) : DEFAULT_APP_NAME;
        m_AppIconId = applicationInfo != null ? applicationInfo.icon : 0;

        // This may be null; scheduleNotification checks for that, and in cancelNotification a null
        // manager throws inside the try and is only logged.
        m_AlarmManager  = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        m_ScreenHeight = size.y;

        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        // If getSize reports 1920 and the metrics also report 1920, the factor is 1.0 and keyboard
        // heights pass through unscaled.
        m_ScreenConversionFactor = (float)dm.heightPixels/m_ScreenHeight;

        final View rootView = mUnityPlayer.getView();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener
        (
            new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    // The visible frame shrinks when the keyboard opens. With a 1920 screen
                    // height, a 1200 frame height and a factor of 1.0, the height sent is 720.
                    Rect rect = new Rect();
                    rootView.getWindowVisibleDisplayFrame(rect);
                    //calculate the keyboard height
                    int keyboardHeight = (int)( (m_ScreenHeight - rect.height())*m_ScreenConversionFactor);
                    //0 if the keyboard is not on screen

                    Log.d(LOGCAT_TAG, "Keyboard Height update " + keyboardHeight);

                    // Heights of 0 and more are sent, so Unity also learns when the keyboard
                    // closes; a negative difference is not sent.
                    if(keyboardHeight >= 0)
                    {
                        UnityPlayer.UnitySendMessage(GO_NAME, "keyboardHeightChanged", Integer.toString(keyboardHeight));
                    }
                }
            }
        );
    }

    public void scheduleNotification(String message, int delay,int notificationId, String bundle)
    {
        Log.d(LOGCAT_TAG, "DRAvatarPlugin -- scheduleNotification");

        if( m_AlarmManager == null )
        {
            Log.d(LOGCAT_TAG, "DRAvatarPlugin -- No Alarm Manager available for scheduling notifications");
            return;
        }

        try
        {
            Intent notificationIntent = new Intent(m_AppContext, DRNotificationHandler.class);
            notificationIntent.putExtra(DRNotificationHandler.NOTIFICATION_ID, notificationId);
            notificationIntent.putExtra(DRNotificationHandler.APP_ICON_ID, m_AppIconId);
            notificationIntent.putExtra(DRNotificationHandler.APP_NAME_ID, m_AppName);
            notificationIntent.putExtra(DRNotificationHandler.MESSAGE_ID, message);
            notificationIntent.putExtra(DRNotificationHandler.BUNDLE_IDENTIFIER_ID, bundle);
            // Extras do not count when Android matches PendingIntents, so the request code
            // notificationId is what keeps scheduled notifications apart. FLAG_UPDATE_CURRENT
            // puts this message and bundle into an existing match.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(m_AppContext, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // delay is in seconds and is widened to long before the multiply, so 3600 gives now
            // plus 3,600,000 ms. A zero or negative delay gives a time already past, which
            // AlarmManager delivers at once.
            long futureInMillis = SystemClock.elapsedRealtime() + delay * 1000L;

            Log.d(LOGCAT_TAG, String.format("DRAvatarPlugin -- Notification with message %s has been scheduled", message));
			
			// set the correct alarm depending on version of api
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				// From KitKat on, set() may be batched and delivered late, so setExact keeps the
				// requested time.
				m_AlarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);
			}
			else {
				m_AlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);
			}
        }
        catch (Exception ex)
        {
            Log.d(LOGCAT_TAG, "DRAvatarPlugin -- Failed to Schedule Notification, exception: " + ex.toString());
        }
    }

    public void cancelAllNotifications(int[] notifications)
    {
        Log.d(LOGCAT_TAG, "DRAvatarPlugin -- cancelAllNotifications");

        // Each id is cancelled in its own call, and cancelNotification catches its own errors, so
        // one failure is logged and the loop goes on.
        for(int notificationId : notifications)
        {
            cancelNotification(notificationId);
        }
    }

    public void cancelNotification(int notificationId)
    {
        Log.d(LOGCAT_TAG, "DRAvatarPlugin -- cancelNotification");

        try
        {
            Intent notificationIntent = new Intent(m_AppContext, DRNotificationHandler.class);
            // No extras are needed, because the same component, request code and immutable flag
            // match the PendingIntent made in scheduleNotification. This removes only a pending
            // alarm, not a notification already shown.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(m_AppContext, notificationId, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
            m_AlarmManager.cancel(pendingIntent);
        }
        catch(Exception ex)
        {
            Log.d(LOGCAT_TAG, "DRAvatarPlugin -- Failed to Cancel Notification, exception: " + ex.toString());
        }
    }

    /**
     * Returns the version code as a string, or "unknown" if the package lookup in onCreate failed.
     */
    public String getVersionCode()
    {
        return m_VersionCode;
    }
}
