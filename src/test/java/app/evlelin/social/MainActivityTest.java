package app.evlelin.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import java.time.Duration;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String HOME = "https://social.example";

    @Before public void webViewInstalled() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    private static Intent launcherIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("app.evlelin.social");
    }

    private static MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    @Test public void launchLoadsHomeAndSetsUpTheApp() {
        MainActivity app = launch(launcherIntent());
        WebView wv = app.getBridge().getWebView();
        assertEquals(HOME, wv.getUrl());
        assertEquals(0xFF0B1226, shadowOf(wv).getBackgroundColor());
        assertFalse(wv.getSettings().getMediaPlaybackRequiresUserGesture());
        assertFalse(wv.isHapticFeedbackEnabled());

        NotificationChannel c = app.getSystemService(NotificationManager.class).getNotificationChannel("evlelin_default");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, c.getImportance());
        assertEquals(Uri.parse("android.resource://app.evlelin.social/raw/evlelin_notify"), c.getSound());

        ShadowActivity.PermissionsRequest asked = shadowOf(app).getLastRequestedPermission();
        assertEquals(701, asked.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.POST_NOTIFICATIONS), Arrays.asList(asked.requestedPermissions));

        assertTrue(shadowOf(wv).wasClearCacheCalled());
        assertEquals(1, app.getSharedPreferences("evlelin", 0).getInt("cache_cleared_for", 0));

        idle(15000);
        assertTrue(shadowOf(wv).getLastEvaluatedJavascript().contains("SplashScreen.hide()"));
    }
}
