package com.obmera.beaudodsonweather.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainControllerTest {
    private static final String APP_URL = "http://localhost:8080/";
    private MainController activity;
    private WebView wv;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainController.class).setup().get();
        wv = MainController.wv;
    }

    @Test
    public void startLoadsApplicationUrl() {
        System.out.println("MainController loaded " + shadowOf(wv).getLastLoadedUrl());
        assertEquals(APP_URL, shadowOf(wv).getLastLoadedUrl());
    }
}
