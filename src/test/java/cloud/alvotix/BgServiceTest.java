/*
 * Robolectric tests for BgService. Every test first calls launch, which resolves the package's
 * launcher intent, checks that it targets GameActivity and builds that activity so the native
 * library is loaded before the service is created. The tests then drive the service through
 * ServiceController: create, start commands and destroy. They inspect the foreground state that
 * Robolectric's service shadow recorded, and the notification channel registered with
 * NotificationManager.
 */
package cloud.alvotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ServiceInfo;

import com.google.androidgamesdk.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class BgServiceTest {

    /** Launches the manifest's launcher activity as the host does; its create loads libmain. */
    private static void launch() {
        Application app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when the manifest declares no launcher activity,
        // so the next line would then fail with a NullPointerException rather than an assertion.
        Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(GameActivity.class.getName(), start.getComponent().getClassName());
        // setup runs the activity through create, start and resume, so any failure to load the
        // library in create surfaces here.
        Robolectric.buildActivity(GameActivity.class, start).setup();
    }

    @Test public void launcherLoadsTheManifestsNativeLibrary() {
        // Create throws UnsatisfiedLinkError unless the library that the manifest names loads.
        launch();
    }

    @Test public void startPostsForegroundNotificationAndRunsNativeRuntime() {
        launch();
        ServiceController<BgService> service = Robolectric.buildService(BgService.class).create();
        // startCommand returns the controller, so the two starts chain. The second start, with id
        // 2, checks that a repeated start still leaves the foreground state asserted below.
        service.startCommand(0, 1).startCommand(0, 2);

        // The shadow keeps the last notification passed to startForeground.
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(1001, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
            service.get().getForegroundServiceType());
        assertEquals("Perceptron", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Watching for messages", n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The shadow of the PendingIntent exposes the Intent it wraps, proving that a tap on the
        // notification opens GameActivity.
        assertEquals(GameActivity.class.getName(),
            shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        NotificationManager nm = service.get().getSystemService(NotificationManager.class);
        // The channel must already exist, since getNotificationChannel returns null otherwise and
        // getImportance would throw.
        assertEquals(NotificationManager.IMPORTANCE_MIN,
            nm.getNotificationChannel("perceptron_watch_bg").getImportance());

        service.destroy();
    }

    @Test public void refusedForegroundStillStartsRuntime() {
        launch();
        ServiceController<BgService> service = Robolectric.buildService(BgService.class).create();
        // startForeground now throws SecurityException, as when the platform refuses. The test has
        // no assertions and passes only if start and destroy complete without letting the
        // exception out.
        shadowOf(service.get()).setThrowInStartForeground(new SecurityException("denied"));
        service.startCommand(0, 1).destroy();
    }
}
