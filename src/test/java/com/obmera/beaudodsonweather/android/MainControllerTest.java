/*
 * Drives MainController under Robolectric and checks its behaviour through the shadowed WebView
 * held in the static field MainController.wv: the start URL and notification channel, hiding the
 * view while a page loads, which links stay inside, retrying failed loads before an error page,
 * the JavaScript bridges named "Android" and "android_jswv", and full-screen video. Each test
 * builds a fresh activity in start() and reads the web view back from the static field. Helpers
 * fake WebResourceRequest objects and check the intents the activity starts, taking them off the
 * shadow's queue one at a time.
 */
package com.obmera.beaudodsonweather.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class MainControllerTest {
    /**
     * The URL the activity is expected to load first and to reload on retry.
     */
    private static final String APP_URL = "http://localhost:8080/";
    private MainController activity;
    private WebView wv;

    @Before
    public void start() {
        // setup() takes the activity through create, start and resume, so the web view is built
        // and its URL loaded before any test body runs.
        activity = Robolectric.buildActivity(MainController.class).setup().get();
        // Read after setup() because the activity assigns this static field while it starts.
        wv = MainController.wv;
    }

    @Test
    public void startLoadsApplicationUrlWithChannelAndInterfaces() {
        System.out.println("MainController loaded " + shadowOf(wv).getLastLoadedUrl());
        assertEquals(APP_URL, shadowOf(wv).getLastLoadedUrl());
        // The channel with id "chid" must play the packaged raw sound, addressed through the
        // android_res scheme.
        Uri sound = activity.getSystemService(NotificationManager.class).getNotificationChannel("chid").getSound();
        assertEquals("file:///android_res/raw/notification_soft.wav", sound.toString());
        assertEquals("notification_soft", activity.getResources().getResourceEntryName(R.raw.notification_soft));
        assertTrue(shadowOf(wv).getJavascriptInterface("Android") instanceof MainController.WebAppInterface);
        assertNotNull(jsInterface());
    }

    @Test
    public void webViewHiddenWhilePageLoads() {
        WebViewClient client = shadowOf(wv).getWebViewClient();
        // Calling the client's callbacks directly stands in for a real load; the view is gone from
        // page start until page finish.
        client.onPageStarted(wv, APP_URL, null);
        assertEquals(View.GONE, wv.getVisibility());
        client.onPageFinished(wv, APP_URL);
        assertEquals(View.VISIBLE, wv.getVisibility());
    }

    @Test
    public void appPagesStayInWebViewOtherLinksGoToSystem() {
        WebViewClient client = shadowOf(wv).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(wv, request("http://localhost:8080/radar")));
        // The packaged error page is an app page too, so it must load in place and start no
        // activity.
        assertFalse(client.shouldOverrideUrlLoading(wv, request("file:///android_res/raw/error.html")));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A file URL outside android_res, or one whose path climbs out of it with "..", is handed
        // to the system like any external link.
        for (String url : new String[] {"https://example.com/", "file:///sdcard/page.html", "file:///android_res/../page.html"}) {
            assertTrue(client.shouldOverrideUrlLoading(wv, request(url)));
            assertViewStarted(url);
        }
    }

    @Test
    public void loadErrorsRetryFourTimesThenShowErrorPage() throws Exception {
        WebViewClient client = shadowOf(wv).getWebViewClient();
        WebResourceError error = new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_CONNECT;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_CONNECTION_REFUSED";
            }
        };
        wv.loadUrl("about:blank");
        // A failed sub-resource (mainFrame false) must not trigger a reload, so the last loaded
        // URL stays about:blank.
        client.onReceivedError(wv, request(APP_URL + "logo.png", false), error);
        assertEquals("about:blank", shadowOf(wv).getLastLoadedUrl());
        // Each of four main-frame failures reloads APP_URL; loading about:blank first proves each
        // reload really happened.
        for (int i = 0; i < 4; i++) {
            wv.loadUrl("about:blank");
            client.onReceivedError(wv, request(APP_URL), error);
            assertEquals(APP_URL, shadowOf(wv).getLastLoadedUrl());
        }
        // The fifth failure gives up and loads the error page, with the error type and the
        // URL-encoded description in the query (each colon becomes %3A).
        client.onReceivedError(wv, request(APP_URL), error);
        assertEquals("file:///android_res/raw/error.html?err_type=ALL_OTHER&err=net%3A%3AERR_CONNECTION_REFUSED",
                shadowOf(wv).getLastLoadedUrl());

        SslError sslError = new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, APP_URL);
        client.onReceivedSslError(wv, null, sslError);
        assertEquals("file:///android_res/raw/error.html?err_type=SSL&err=" + URLEncoder.encode(sslError.toString(), "UTF-8"),
                shadowOf(wv).getLastLoadedUrl());

        // Once the page has reported "loaded", an SSL error reloads APP_URL instead of showing the
        // error page.
        jsInterface().getPushToken("loaded");
        wv.loadUrl("about:blank");
        client.onReceivedSslError(wv, null, sslError);
        assertEquals(APP_URL, shadowOf(wv).getLastLoadedUrl());
    }

    @Test
    public void pushTokenGoesToPage() {
        jsInterface().getPushToken("loaded");
        // Lets queued main-thread work run so the token result reaches the page before the script
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // getInstance() returns one shared instance holding one token, so this is the token the
        // activity sent.
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        assertEquals("setGFCM('" + token + "')", shadowOf(wv).getLastEvaluatedJavascript());
    }

    @Test
    public void pageOpensExternalUrl() {
        jsInterface().openExtURL("https://example.com/forecast");
        assertViewStarted("https://example.com/forecast");
    }

    @Test
    public void pageReadsNetworkState() {
        assertTrue(jsInterface().isNetworkConnected());
        // With no active network the bridge must report false.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(jsInterface().isNetworkConnected());
    }

    @Test
    public void pageOpensNotificationSettings() {
        jsInterface().openPushSettings();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.getAction());
        assertEquals(activity.getPackageName(), intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void errorPageRetryReloadsApplicationUrl() {
        // The "\A" delimiter makes next() return the whole resource as one string.
        Scanner page = new Scanner(activity.getResources().openRawResource(R.raw.error)).useDelimiter("\\A");
        assertTrue(page.next().contains("Android.reloadWebView()"));
        Object android = shadowOf(wv).getJavascriptInterface("Android");
        assertEquals(APP_URL, ((MainController.WebAppInterface) android).reloadWebView());
    }

    @Test
    public void fullScreenVideoTakesOverAndGivesBackWebView() {
        WebChromeClient chrome = shadowOf(wv).getWebChromeClient();
        FrameLayout container = activity.findViewById(R.id.customViewContainer);
        View video = new View(activity);
        // Each slot records whether the matching custom view's hide callback was called.
        boolean[] hidden = new boolean[2];
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(View.GONE, wv.getVisibility());
        assertSame(video, container.getChildAt(0));

        // A second full-screen request while one is shown is refused at once through its callback,
        // leaving the first view as the only child.
        chrome.onShowCustomView(new View(activity), () -> hidden[1] = true);
        assertTrue(hidden[1]);
        assertEquals(1, container.getChildCount());

        // Hiding calls the first view's callback, empties the container and shows the web view
        // again.
        chrome.onHideCustomView();
        assertTrue(hidden[0]);
        assertEquals(View.VISIBLE, wv.getVisibility());
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(0, container.getChildCount());
    }

    private MainController.WebViewJavaScriptInterface jsInterface() {
        return (MainController.WebViewJavaScriptInterface) shadowOf(wv).getJavascriptInterface("android_jswv");
    }

    /**
     * getNextStartedActivity removes the intent it returns, so consecutive calls check intents in
     * the order they were started.
     */
    private void assertViewStarted(String url) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    private static WebResourceRequest request(String url) {
        return request(url, true);
    }

    /**
     * mainFrame separates page loads from sub-resources such as images; the other fields are fixed
     * for a plain user-initiated GET.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return mainFrame;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return true;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }
}
