/*
 * Runs as a started service that keeps an ongoing notification up while a native background
 * runtime works. onCreate registers the notification channel first, so it exists before
 * onStartCommand builds the notification on that channel. onStartCommand makes the notification,
 * promotes the service to foreground and starts the native runtime. onDestroy stops it again.
 */
package cloud.alvotix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.google.androidgamesdk.GameActivity;

/**
 * Background service. Posts a foreground notification and runs the native
 * background runtime from start until the service is destroyed.
 */
public class BgService extends Service {

    /**
     * The same id is used for the channel and for the builder, so a change has to go in both
     * places.
     */
    private static final String CHANNEL_ID = "perceptron_watch_bg";
    /**
     * This differs from the id Notifier posts under, so message notifications never replace this
     * ongoing one.
     */
    private static final int NOTIFICATION_ID = 1001;

    @Override public void onCreate() {
        super.onCreate();
        createNotificationChannel();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        Notification.Builder b = new Notification.Builder(this, CHANNEL_ID);
        b.setContentTitle("Perceptron").setContentText("Watching for messages")
         .setSmallIcon(android.R.drawable.ic_dialog_info)
         .setOngoing(true)
         .setCategory(Notification.CATEGORY_SERVICE);
        // Bring the activity to front on tap.
        Intent open = new Intent(this, GameActivity.class);
        // SINGLE_TOP reuses the activity when it is already on top instead of stacking a new copy.
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is required for PendingIntents on newer Android releases, and
        // FLAG_UPDATE_CURRENT refreshes any existing one with request code 0.
        PendingIntent pi = PendingIntent.getActivity(this, 0, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        b.setContentIntent(pi);
        Notification n = b.build();
        // startForeground may throw (e.g. when notification permission is
        // denied); the failure is logged and the service carries on.
        try {
            // The three-argument startForeground that declares a service type only exists from API
            // 29.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, n,
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(NOTIFICATION_ID, n);
            }
        } catch (Exception e) {
            Log.e("BgService", "startForeground failed (notification permission denied?): " + e);
        }
        // Start the native background runtime.
        nativeBgStart();
        // After the system kills the process, the service is not recreated until something starts
        // it again, so the native runtime stays off until then.
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        // Native work is stopped before the framework tears the service down.
        nativeBgStop();
        super.onDestroy();
    }

    /**
     * Returns null, so the service can be started but not bound.
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
            "Perceptron background", NotificationManager.IMPORTANCE_MIN);
        ch.setDescription("Keeps the watch connected in the background");
        NotificationManager nm = getSystemService(NotificationManager.class);
        // If the manager is missing, no channel is created.
        if (nm != null) nm.createNotificationChannel(ch);
    }

    private static native void nativeBgStart();
    private static native void nativeBgStop();
}
