/*
 * Checks that a push message handled by MyFirebaseMessagingService raises a notification on
 * channel "chid" and passes the body to the page as a JavaScript call. A push is delivered by
 * starting the service with an intent whose "body" extra becomes the message body; an intent
 * without it is a data-only push. The second test clears the static web view to show a push
 * arriving before the activity exists still notifies without failing.
 */
package com.obmera.beaudodsonweather.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    @Test
    public void pushRaisesNotificationOnChannelAndReachesPage() {
        MainController activity = Robolectric.buildActivity(MainController.class).setup().get();
        // Quotes in the body check escaping: each one must reach the script as \".
        String body = "Storm \"warning\" tonight";
        Robolectric.buildService(MyFirebaseMessagingService.class, new Intent().putExtra("body", body))
                .create().startCommand(0, 1);
        // Runs the posted main-thread work so the script is evaluated before the assertions.
        shadowOf(Looper.getMainLooper()).idle();

        List<Notification> notifications = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, notifications.size());
        Notification notification = notifications.get(0);
        assertEquals("chid", notification.getChannelId());
        assertEquals("ObmeRa", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals(body, String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals("postPendingMessage(\"Storm \\\"warning\\\" tonight\")",
                shadowOf(MainController.wv).getLastEvaluatedJavascript());
    }

    @Test
    public void dataOnlyPushOrPushBeforeStartRaisesNoCrash() {
        // A null web view is the state before any activity has started.
        MainController.wv = null;
        Robolectric.buildService(MyFirebaseMessagingService.class, new Intent().putExtra("data", "radar"))
                .create().startCommand(0, 1);
        Robolectric.buildService(MyFirebaseMessagingService.class, new Intent().putExtra("body", "Storm tonight"))
                .create().startCommand(0, 2);
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Only the push with a body raises a notification; the data-only one raises none.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
    }
}
