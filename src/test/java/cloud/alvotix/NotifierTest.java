/*
 * Checks Notifier.post against Robolectric's shadow NotificationManager. A null context posts
 * nothing, and two posts share id 1002, so only the later title and text remain. That notification
 * sits on the perceptron_watch_msgs channel and opens GameActivity.
 */
package cloud.alvotix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import com.google.androidgamesdk.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotifierTest {

    @Test public void eachPostReplacesTheLastAndNullContextDrops() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowNotificationManager nm = shadowOf(app.getSystemService(NotificationManager.class));
        // This call must return quietly; the test has no handler, so any exception fails it.
        Notifier.post(null, "dropped", "dropped");
        assertEquals(0, nm.size());

        Notifier.post(app, "Ada", "first");
        Notifier.post(app, "Bob", "second");
        // A size of one shows the second post replaced the first under the same id instead of
        // adding a second notification.
        assertEquals(1, nm.size());
        Notification n = nm.getNotification(1002);
        assertEquals("Bob", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("second", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("perceptron_watch_msgs", n.getChannelId());
        assertEquals(GameActivity.class.getName(),
            shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
