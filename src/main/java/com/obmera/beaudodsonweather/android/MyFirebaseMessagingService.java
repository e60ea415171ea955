/*
 * Turns incoming Firebase messages that carry a notification part into a system notification on
 * the "chid" channel that MainController creates, then hands the body text to the page in
 * MainController's static WebView. The script call is posted to the WebView's thread and skipped
 * while no WebView exists.
 */
package com.obmera.beaudodsonweather.android;

import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.webkit.ValueCallback;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    public MediaPlayer mp1;
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // Data-only messages return here and produce neither a notification nor a call into the
        // page.
        if (remoteMessage.getNotification() == null) return;
        Log.d("msg", "onMessageReceived: " + remoteMessage.getNotification().getBody());
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, "chid")
                        .setSmallIcon(R.drawable.wt_appicon)
                        .setContentTitle("ObmeRa")
                        .setContentText(remoteMessage.getNotification().getBody());
        // Every notification is posted with id 0, so each new message replaces the previous
        // notification instead of stacking.
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        //Raise Notification
        mNotificationManager.notify(0, mBuilder.build());
        //Pass the message to the page in the WebView.
        final String message = remoteMessage.getNotification().getBody();

        //We need to call this on the main thread.
        if (MainController.wv != null) MainController.wv.post(new Runnable() {
            @Override
            public void run() {
                    //Quote the message as a JavaScript string literal.
                    String jscode = "postPendingMessage("+JSONObject.quote(message)+")";
                    // A body such as Storm "warning" is passed as "Storm \"warning\"", so quotes
                    // or line breaks in it cannot end the literal early.
                    MainController.wv.evaluateJavascript(jscode, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            Log.d("LogName", s); // Prints: Response from JS
                        }
                    });
                }
        });

    }
}
