package app.evlelin.social;

import static org.junit.Assert.assertArrayEquals;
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
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import java.time.Duration;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppHost {

    @Test public void launchLoadsHomeAndSetsUpTheApp() {
        MainActivity app = launch();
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

    @Test public void cacheIsClearedOncePerVersionCode() {
        launch();
        WebView again = launch().getBridge().getWebView();
        assertFalse(shadowOf(again).wasClearCacheCalled());
    }

    @Test public void notificationLinkLoadsOnlySameSiteUrls() {
        ActivityController<MainActivity> c = start(launcherIntent().putExtra("url", "/posts/5"));
        WebView wv = c.get().getBridge().getWebView();
        idle(1200);
        assertEquals(HOME + "/posts/5", wv.getUrl());

        c.newIntent(new Intent().putExtra("url", HOME + "/rooms/2"));
        assertEquals(HOME + "/rooms/2", wv.getUrl());
        c.newIntent(new Intent().putExtra("url", HOME + ".evil.example/rooms/2"));
        c.newIntent(new Intent().putExtra("url", "https://other.example/posts/5"));
        c.newIntent(new Intent());
        assertEquals(HOME + "/rooms/2", wv.getUrl());
    }

    /** A camera or microphone request of the page. */
    static class PageRequest extends PermissionRequest {
        final String[] resources;
        String[] granted;
        boolean denied;
        PageRequest(String... resources) { this.resources = resources; }
        @Override public Uri getOrigin() { return Uri.parse(HOME); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] r) { granted = r; }
        @Override public void deny() { denied = true; }
    }

    private static final String VIDEO = PermissionRequest.RESOURCE_VIDEO_CAPTURE;
    private static final String AUDIO = PermissionRequest.RESOURCE_AUDIO_CAPTURE;

    @Test public void pageRequestsGetHeldPermissionsAtOnce() {
        MainActivity app = launch();
        answerPermissions(app, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        WebChromeClient chrome = shadowOf(app.getBridge().getWebView()).getWebChromeClient();
        PageRequest both = new PageRequest(VIDEO, AUDIO);
        chrome.onPermissionRequest(both);
        assertArrayEquals(new String[] {VIDEO, AUDIO}, both.granted);
        PageRequest other = new PageRequest(PermissionRequest.RESOURCE_MIDI_SYSEX);
        chrome.onPermissionRequest(other);
        assertTrue(other.denied);
    }

    @Test public void pageRequestsForMissingPermissionsWaitForTheSystemAnswer() {
        MainActivity app = launch();
        answerPermissions(app);
        WebChromeClient chrome = shadowOf(app.getBridge().getWebView()).getWebChromeClient();
        PageRequest both = new PageRequest(VIDEO, AUDIO);
        chrome.onPermissionRequest(both);
        ShadowActivity.PermissionsRequest asked = shadowOf(app).getLastRequestedPermission();
        assertEquals(702, asked.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);
        assertTrue(both.granted == null && !both.denied);
        answerPermissions(app, Manifest.permission.RECORD_AUDIO);
        idle(0);
        assertArrayEquals(new String[] {AUDIO}, both.granted);

        PageRequest video = new PageRequest(VIDEO);
        chrome.onPermissionRequest(video);
        answerPermissions(app);
        idle(0);
        assertTrue(video.denied);
    }

    @Test public void withdrawnOrReplacedPageRequestsAreNotGranted() {
        MainActivity app = launch();
        answerPermissions(app);
        WebChromeClient chrome = shadowOf(app.getBridge().getWebView()).getWebChromeClient();
        PageRequest withdrawn = new PageRequest(VIDEO);
        chrome.onPermissionRequest(withdrawn);
        chrome.onPermissionRequestCanceled(withdrawn);
        answerPermissions(app, Manifest.permission.CAMERA);
        idle(0);
        assertTrue(withdrawn.granted == null && !withdrawn.denied);

        PageRequest older = new PageRequest(AUDIO);
        chrome.onPermissionRequest(older);
        chrome.onPermissionRequest(new PageRequest(AUDIO));
        assertTrue(older.denied);
    }
}
