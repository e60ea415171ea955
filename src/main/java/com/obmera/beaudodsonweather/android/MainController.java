/*
 * Hosts a full-screen WebView that loads the application URL read from the manifest meta-data key
 * "application_url", or a bundled error page if that lookup throws. onCreate creates the
 * notification channel, requests the Firebase token asynchronously, and installs a WebViewClient.
 * That client keeps application pages inside the WebView and hands other URLs to the system. It
 * reloads app_url on main-frame or SSL failures up to four times, then shows the bundled error
 * page. The page calls back through two JavaScript interfaces, and getPushToken resets the retry
 * counter and pushes the stored token into the page. The static wv field lets the messaging
 * service reach the same WebView.
 */
package com.obmera.beaudodsonweather.android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class MainController extends AppCompatActivity {
    /**
     * Static so MyFirebaseMessagingService can post scripts into the page; it holds the WebView
     * found by the latest onCreate and is null before that.
     */
    public static WebView wv;
    Context context = this;
    private String session_token = "none";
    /**
     * Kept only when the meta-data lookup in onCreate throws; it points at the bundled error page
     * with an error code in its query.
     */
    private String app_url = "file:///android_res/raw/error.html?err=NO_APP_URL";
    /**
     * Consecutive reload attempts after load failures: reloads happen while it is below 4, so
     * errors one to four reload app_url (0→1→2→3→4) and the fifth shows the error page;
     * getPushToken resets it to 0.
     */
    int wvTries = 0;
    /**
     * Set by getPushToken once the page reports that it has loaded.
     */
    boolean wvLoaded = false;
    /**
     * Placeholder until the Firebase success callback replaces it; no failure listener is added,
     * so on failure the page receives "wait".
     */
    private String firebase_token = "wait";
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        int color = getResources().getColor(R.color.colorPrimary);

        Uri soundUri = Uri.parse("file:///android_res/raw/notification_soft.wav");

        // Vibration pattern: wait 0 ms, then vibrate for 50 ms.
        long[] pattern = {0,50};

        // Notification channels exist only from API 26; the id "chid" must match the channel
        // MyFirebaseMessagingService builds its notifications with.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes att = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel("chid", "ObmeRa Messages", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setSound(soundUri, att);
            notificationChannel.setLightColor(color);
            notificationChannel.setVibrationPattern(pattern);
            notificationChannel.enableVibration(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener( new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                firebase_token = instanceIdResult.getToken();
                Log.d("Firebase", "Got Token:" + firebase_token);
            }
        });
        // Reads application-level meta-data from the manifest; any exception, including missing
        // meta-data, leaves the fallback URL in place.
        try {
            ApplicationInfo ai = getBaseContext().getPackageManager().getApplicationInfo(getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
            app_url = (String) ai.metaData.get("application_url");
        }catch(Exception e){
            Log.d("Main", "Unable to get application url");
        }
        // requestWindowFeature must run before setContentView adds content, otherwise the
        // framework throws.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getSupportActionBar().hide();
        setContentView(R.layout.main_layout);
        // Container that myWebChromeClient fills with fullscreen custom views in place of the
        // WebView.
        customViewContainer = findViewById(R.id.customViewContainer);
        wv = findViewById(R.id.web_view);
        // Caching is turned off so every load fetches the page from the network.
        wv.getSettings().setAppCacheEnabled(false);
        wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        wv.setWebChromeClient(new myWebChromeClient());
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The WebView stays hidden from the start of a load until onPageFinished, so
                // partly rendered pages are not shown.
                findViewById(R.id.web_view).setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                findViewById(R.id.web_view).setVisibility(View.VISIBLE);
            }
            // API 24 and later call this overload, and older versions call the String one below.
            // Both defer to openOutsideApp, whose true result cancels the load in the WebView.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Log.d("WV_Msg", "Checking for overrides: " + request.getUrl());
                return openOutsideApp(request.getUrl());
            }
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("WV_Msg", "Checking for overrides: " + url);
                return openOutsideApp(Uri.parse(url));
            }
            @Override
            public void onReceivedSslError(final WebView view, SslErrorHandler handler, SslError error) {
                Log.d("WV_Msg", "Received Error"+"MDT3::SSL_Error");
                String sslErrorEncoded;
                String sslErrorText = error.toString();
                // Shares wvTries with onReceivedError, so SSL failures and other failures count
                // toward the same limit of four reloads.
                if(wvTries < 4){
                    view.loadUrl(app_url);
                    Log.d("WV_Msg", "Retrying load " + wvTries + " attempt");
                    wvTries++;
                }else {
                    try {
                        // URL-encoded so the error text survives as the err query parameter of the
                        // bundled page.
                        sslErrorEncoded = URLEncoder.encode(sslErrorText, "UTF-8");
                    } catch (UnsupportedEncodingException ex) {
                        sslErrorEncoded = sslErrorText;
                        Log.d("WV_Msg", "Unable to encode SSL Error");
                    }
                    view.loadUrl("file:///android_res/raw/error.html?err_type=SSL&err=" + sslErrorEncoded);
                }
            }
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                String webViewErrorEncoded;
                String errorDescription = error.getDescription().toString();
                super.onReceivedError(view, request, error);
                Log.d("WV_Msg", "Received Error: " + errorDescription + " for URL: " + request.getUrl());
                // Failures of sub-resources such as images or scripts are only logged; only
                // main-frame failures reload or show the error page.
                if (!request.isForMainFrame()) return;
                if(wvTries < 4){
                    view.loadUrl(app_url);
                    Log.d("WV_Msg", "Retrying load " + wvTries + " attempt");
                    wvTries++;
                }else {
                    try {
                        webViewErrorEncoded = URLEncoder.encode(errorDescription, "UTF-8");
                    } catch (UnsupportedEncodingException ex) {
                        webViewErrorEncoded = errorDescription;
                        Log.d("WV_Msg", "Unable to encode WV Error");
                    }
                    try {
                        // Halts the failed load before navigating; any exception is printed so the
                        // error page still loads.
                        view.stopLoading();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (view.canGoBack()) {
                        view.goBack();
                    }
                    view.loadUrl("file:///android_res/raw/error.html?err_type=ALL_OTHER&err=" + webViewErrorEncoded);
                }
            }
        });
        // "Android" exposes only reloadWebView, while "android_jswv" carries the token, browser,
        // network and settings calls.
        wv.addJavascriptInterface(new WebAppInterface(this), "Android");
        wv.getSettings().setBuiltInZoomControls(true);
        wv.getSettings().setJavaScriptEnabled(true);
        // Remote debugging is enabled only when the FLAG_DEBUGGABLE bit is set in the application
        // flags.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        wv.getSettings().setAppCacheEnabled(false);
        wv.addJavascriptInterface(new WebViewJavaScriptInterface(this), "android_jswv");
        // First load; when the meta-data lookup failed this is the bundled error page.
        wv.loadUrl(app_url);
    }
    //True when the URL belongs to the application site or the bundled pages.
    private boolean isAppPage(Uri uri) {
        String scheme = uri.getScheme();
        if ("file".equalsIgnoreCase(scheme)) {
            String path = uri.getPath();
            return path != null && path.startsWith("/android_res/") && !path.contains("..");
        }
        if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) {
            return false;
        }
        // Compares hosts only, ignoring case, port, path and whether the scheme is http or https;
        // a subdomain of the application host does not match.
        String appHost = Uri.parse(app_url).getHost();
        return appHost != null && appHost.equalsIgnoreCase(uri.getHost());
    }
    //Keeps application pages in the WebView and hands other URLs to the system.
    private boolean openOutsideApp(Uri uri) {
        if (isAppPage(uri)) {
            return false;
        }
        // Returns true even when no activity can handle the URI, so the WebView does not load a
        // URL outside the application itself.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception e) {
            Log.d("WV_Msg", "Unable to open URL: " + uri);
        }
        return true;
    }
    //Gives JavaScript the application URL so the page can reload the WebView.
    public class WebAppInterface {
        Context mContext;

        WebAppInterface(Context c) {
            mContext = c;
        }

        /**
         * Called from page JavaScript on a WebView thread; it returns the current app_url for the
         * page to navigate to.
         */
        @JavascriptInterface
        public String reloadWebView() {
            return app_url;
        }
    }
    //JavaScript interface exposed to the page as "android_jswv".
    public class WebViewJavaScriptInterface{

        private Context context;

        /*
         * Context used for system services and the package name.
         */
        public WebViewJavaScriptInterface(Context context){
            this.context = context;
        }

        //Passes the Firebase token to the page and marks the page as loaded.
        @JavascriptInterface
        public void getPushToken(String data){
            // The data argument is only logged; the token sent back comes from firebase_token.
            Log.d("Firebase", data);
            Log.d("WV_Msg", "Page Load Finished " + wvTries);
            //Our page is loading correctly.
            //Return retry count to zero and set flag for document load.
            wvTries = 0;
            wvLoaded = true;
            //We need to call this on the main thread.
            wv.post(new Runnable() {
                @Override
                public void run() {
                    // The token is placed between single quotes in the script, for example
                    // setGFCM('abc123').
                    String jscode = "setGFCM('"+firebase_token+"')";
                    wv.evaluateJavascript(jscode, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            Log.d("LogName", s); // Prints: Response from JS
                        }
                    });
                }
            });
        }
        //Open external url in a web browser
        @JavascriptInterface
        public void openExtURL(String data){
            Log.d("WV_Msg", "Loading external URL: " + data);
            // The page chooses the URI, and it goes straight to the system view intent without an
            // isAppPage check.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
            startActivity(intent);
        }
        @JavascriptInterface
        public boolean isNetworkConnected() {
            // Returns false when there is no active network, and otherwise whether that network is
            // connected.
            ConnectivityManager conMgr =  (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
            return (activeNetwork != null && activeNetwork.isConnected());
        }
        @JavascriptInterface
        public void openPushSettings() {
            // Opens this app's notification settings screen, where the user can manage the channel
            // created in onCreate.
            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            startActivity(intent);
        }
    }
    class myWebViewClient extends WebViewClient{
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            return super.shouldOverrideUrlLoading(webView, url);
        }
    }
    /**
     * Non-null while a fullscreen custom view such as video is shown; it is set together with
     * customViewCallback and both are cleared in onHideCustomView.
     */
    private View mCustomView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private FrameLayout customViewContainer;
    class myWebChromeClient extends WebChromeClient{
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Only one custom view at a time: a second request is declined at once by reporting it
            // as hidden.
            if(mCustomView!=null){
                callback.onCustomViewHidden();
                return;
            }
            mCustomView = view;
            // Swaps the WebView for the container so the custom view fills the screen.
            wv.setVisibility(View.GONE);
            customViewContainer.setVisibility(View.VISIBLE);
            customViewContainer.addView(view);
            customViewCallback = callback;
        }
        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
            // Nothing is shown, so customViewCallback may be unset and is not called.
            if (mCustomView == null)
                return;
            wv.setVisibility(View.VISIBLE);
            customViewContainer.setVisibility(View.GONE);
            mCustomView.setVisibility(View.GONE);
            customViewContainer.removeView(mCustomView);
            // Lets WebView know the custom view is gone so it can leave its fullscreen state.
            customViewCallback.onCustomViewHidden();
            mCustomView = null;
        }
    }
}
