package com.privavel.mobile.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.FrameLayout;

import com.privavel.mobile.R;
import com.privavel.mobile.launcher.webui.LauncherBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    @Test
    public void startLoadsThePageWithTheBridge() {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        FrameLayout root = activity.findViewById(R.id.launcher_root);
        WebView webView = (WebView) root.getChildAt(0);
        assertEquals("https://appassets.androidplatform.net/launcher-webui/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getJavascriptInterface("Native") instanceof LauncherBridge);
    }
}
