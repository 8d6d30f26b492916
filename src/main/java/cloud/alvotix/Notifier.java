/*
 * Posts one dismissible notification with a given title and text, which opens GameActivity when
 * tapped. It creates its own channel on each call and returns quietly when there is no context or
 * manager.
 */
package cloud.alvotix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.google.androidgamesdk.GameActivity;

/**
 * Posts a user-visible system notification that opens the activity on tap.
 */
public class Notifier {
    private static final String CHANNEL_ID = "perceptron_watch_msgs";
    /**
     * Every post uses this fixed id, so a new message replaces the previous one instead of piling
     * up.
     */
    private static final int NOTIFICATION_ID = 1002;

    public static void post(Context ctx, String title, String text) {
        if (ctx == null) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // Creating a channel that already exists does not change the importance the user has set,
        // so calling this each time costs little.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "Perceptron messages",
                NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription("New persona messages");
            nm.createNotificationChannel(ch);
        }
        Intent open = new Intent(ctx, GameActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(ctx, 0, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = new Notification.Builder(ctx, CHANNEL_ID);
        b.setContentTitle(title).setContentText(text)
         .setSmallIcon(android.R.drawable.ic_dialog_info)
         .setContentIntent(pi)
         .setAutoCancel(true);
        Notification n = b.build();
        // A failure to notify is logged and does not reach the caller.
        try { nm.notify(NOTIFICATION_ID, n); }
        catch (Exception e) { Log.e("Notifier", "notify failed: " + e); }
    }
}
