/*
 * Checks MainActivity from the outside under Robolectric. It covers what a launch sets up, which
 * notification links get loaded, and how the page's camera and microphone requests meet the system
 * dialog. It also covers load-failure, blank-page and alive-check recovery, pausing around rooms
 * and playback, long press, and two bridge methods. Robolectric's WebView loads nothing by itself,
 * so each test calls the WebView client's callbacks by hand and plays the page's replies to
 * evaluated scripts with answer. Each test launches a fresh activity through AppHost.
 */
package app.evlelin.social;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppHost {

    @Test public void launchLoadsHomeAndSetsUpTheApp() {
        assertEquals(MainActivity.class.getName(), launcherIntent().getComponent().getClassName());
        MainActivity app = launch();
        WebView wv = app.getBridge().getWebView();
        assertEquals(HOME, wv.getUrl());
        // The WebView background must be this exact opaque ARGB value.
        assertEquals(0xFF0B1226, shadowOf(wv).getBackgroundColor());
        assertFalse(wv.getSettings().getMediaPlaybackRequiresUserGesture());
        assertFalse(wv.isHapticFeedbackEnabled());

        NotificationChannel c = app.getSystemService(NotificationManager.class).getNotificationChannel("evlelin_default");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, c.getImportance());
        // The channel sound points into the app's raw resources. The next line checks that the
        // resource exists, so a renamed sound file fails here.
        assertEquals(Uri.parse("android.resource://app.evlelin.social/raw/evlelin_notify"), c.getSound());
        assertEquals(R.raw.evlelin_notify, app.getResources().getIdentifier("evlelin_notify", "raw", app.getPackageName()));

        ShadowActivity.PermissionsRequest asked = shadowOf(app).getLastRequestedPermission();
        // Startup permissions use code 701. Requests started by the page use 702, which keeps the
        // two answers apart.
        assertEquals(701, asked.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.POST_NOTIFICATIONS), Arrays.asList(asked.requestedPermissions));

        assertTrue(shadowOf(wv).wasClearCacheCalled());
        // The cache clear is recorded in the "evlelin" preferences under cache_cleared_for,
        // holding 1 for this build.
        assertEquals(1, app.getSharedPreferences("evlelin", 0).getInt("cache_cleared_for", 0));

        // 15000 ms covers the splash timer, which hides the splash by evaluating script.
        idle(15000);
        assertTrue(shadowOf(wv).getLastEvaluatedJavascript().contains("SplashScreen.hide()"));
    }

    @Test public void cacheIsClearedOncePerVersionCode() {
        launch();
        // Both launches share the application's preferences, so the value stored by the first one
        // stops a second clear.
        WebView again = launch().getBridge().getWebView();
        assertFalse(shadowOf(again).wasClearCacheCalled());
    }

    @Test public void notificationLinkLoadsOnlySameSiteUrls() {
        // A relative link is resolved against HOME. The 1200 ms idle covers the delay before a
        // notification link is loaded.
        ActivityController<MainActivity> c = start(launcherIntent().putExtra("url", "/posts/5"));
        WebView wv = c.get().getBridge().getWebView();
        idle(1200);
        assertEquals(HOME + "/posts/5", wv.getUrl());

        // On an activity that is already running, a new link loads without waiting.
        c.newIntent(new Intent().putExtra("url", HOME + "/rooms/2"));
        assertEquals(HOME + "/rooms/2", wv.getUrl());
        // This host starts with the same text as HOME, so only a comparison of the whole host
        // rejects it. A foreign site and an intent without url are ignored too.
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

    /**
     * Both permissions are already held, so the page's request is granted at once with the
     * resources it named. A resource other than video or audio capture is denied.
     */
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
        // Denies everything in the startup dialog, so the page's request must go to the system
        // again.
        answerPermissions(app);
        WebChromeClient chrome = shadowOf(app.getBridge().getWebView()).getWebChromeClient();
        PageRequest both = new PageRequest(VIDEO, AUDIO);
        chrome.onPermissionRequest(both);
        ShadowActivity.PermissionsRequest asked = shadowOf(app).getLastRequestedPermission();
        assertEquals(702, asked.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);
        assertTrue(both.granted == null && !both.denied);
        // Only the microphone is allowed, so only AUDIO is granted. idle(0) runs the grant, which
        // is posted rather than made inside the result callback.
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
        // Withdrawn before the system answered. Even though the camera is allowed afterwards, the
        // request gets neither a grant nor a denial.
        chrome.onPermissionRequestCanceled(withdrawn);
        answerPermissions(app, Manifest.permission.CAMERA);
        idle(0);
        assertTrue(withdrawn.granted == null && !withdrawn.denied);

        PageRequest older = new PageRequest(AUDIO);
        chrome.onPermissionRequest(older);
        // A second request while one is waiting denies the older one.
        chrome.onPermissionRequest(new PageRequest(AUDIO));
        assertTrue(older.denied);
    }

    private static final String OFFLINE = "file:///android_asset/public/offline.html";

    /**
     * Only isForMainFrame is answered. Every other method returns null, which throws on unboxing
     * where the method returns a primitive.
     */
    static WebResourceRequest request(boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
            new Class<?>[] {WebResourceRequest.class}, (p, m, a) -> m.getName().equals("isForMainFrame") ? mainFrame : null);
    }

    /**
     * The error code is fixed and only the description varies between tests, so the app tells an
     * aborted load apart by its description.
     */
    static WebResourceError error(String description) {
        return new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return description; }
        };
    }

    /** The page answering the last script that the app evaluated. */
    static void answer(WebView wv, String result) { shadowOf(wv).getLastEvaluatedJavascriptCallback().onReceiveValue(result); }

    @Test public void mainFrameFailureBeforeAnyPageRetriesOnceThenShowsOfflinePage() {
        WebView wv = launch().getBridge().getWebView();
        WebViewClient client = shadowOf(wv).getWebViewClient();
        // A main-frame failure before any page has finished triggers one immediate reload of HOME
        // + "/". Without success, the offline asset follows within 15000 ms.
        client.onReceivedError(wv, request(true), error("net::ERR_NAME_NOT_RESOLVED"));
        assertEquals(HOME + "/", wv.getUrl());
        idle(15000);
        assertEquals(OFFLINE, wv.getUrl());
    }

    @Test public void timerRetriesAndAFinishedReloadKeepsThePage() {
        WebView wv = launch().getBridge().getWebView();
        // With no callbacks at all, the timer alone retries HOME + "/" within 20000 ms. A finished
        // page then stops the later fallback to offline.
        idle(20000);
        assertEquals(HOME + "/", wv.getUrl());
        shadowOf(wv).getWebViewClient().onPageFinished(wv, HOME + "/");
        idle(15000);
        assertEquals(HOME + "/", wv.getUrl());
    }

    @Test public void abortedAndSubresourceErrorsAreIgnoredAndLaterErrorsGoOffline() {
        WebView wv = launch().getBridge().getWebView();
        WebViewClient client = shadowOf(wv).getWebViewClient();
        // Subresource failures, a subresource HTTP error and an aborted main-frame load all leave
        // the page at HOME.
        client.onReceivedError(wv, request(false), error("net::ERR_NAME_NOT_RESOLVED"));
        client.onReceivedHttpError(wv, request(false), null);
        client.onReceivedError(wv, request(true), error("net::ERR_ABORTED"));
        assertEquals(HOME, wv.getUrl());
        client.onPageFinished(wv, HOME);
        // Once a page has finished, a main-frame HTTP error goes offline at once, without a retry.
        client.onReceivedHttpError(wv, request(true), null);
        assertEquals(OFFLINE, wv.getUrl());
        // The path is relative to the directory the tests run in.
        assertTrue(new File("src/main/assets/public/offline.html").isFile());
    }

    @Test public void blankPageGetsOneCleanReload() {
        WebView wv = launch().getBridge().getWebView();
        WebViewClient client = shadowOf(wv).getWebViewClient();
        client.onPageFinished(wv, HOME);
        idle(3000);
        // 3000 ms after a page finishes, the app reads the page's text through a script.
        assertTrue(shadowOf(wv).getLastEvaluatedJavascript().contains("innerText"));
        // The answer "7" produces exactly one reload.
        answer(wv, "7");
        assertEquals(1, shadowOf(wv).getReloadInvocations());
        ValueCallback<String> seen = shadowOf(wv).getLastEvaluatedJavascriptCallback();
        client.onPageFinished(wv, HOME);
        idle(3000);
        // The callback is unchanged, so the second finish evaluated no new check and the reload
        // stays single.
        assertSame(seen, shadowOf(wv).getLastEvaluatedJavascriptCallback());
    }

    @Test public void aliveCheckReloadsOnceThenOffersRetry() {
        MainActivity app = launch();
        WebView wv = app.getBridge().getWebView();
        ViewGroup content = app.findViewById(android.R.id.content);
        int views = content.getChildCount();
        shadowOf(wv).getWebViewClient().onPageFinished(wv, HOME);
        idle(3000);
        // "500" passes the text check. The next script, 7000 ms later, is the alive check.
        answer(wv, "500");
        idle(7000);
        answer(wv, "\"0\"");
        // The first failed alive check reloads once. A second failure, 15000 ms later, adds an
        // overlay view on top of the content.
        assertEquals(1, shadowOf(wv).getReloadInvocations());
        idle(15000);
        answer(wv, "\"0\"");
        assertEquals(views + 1, content.getChildCount());

        ViewGroup overlay = (ViewGroup) content.getChildAt(views);
        // Child index 3 of the overlay opens HOME in an outside browser, and index 2 retries. A
        // change in the overlay's child order breaks these clicks.
        overlay.getChildAt(3).performClick();
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(HOME), browser.getData());

        overlay.getChildAt(2).performClick();
        assertEquals(views, content.getChildCount());
        // Retry removes the overlay and loads HOME + "/".
        assertEquals(HOME + "/", wv.getUrl());
        idle(10000);
        answer(wv, "\"0\"");
        // After a retry, the cycle repeats: a reload on the first failure, then the overlay again.
        assertEquals(2, shadowOf(wv).getReloadInvocations());
        idle(15000);
        answer(wv, "\"0\"");
        assertEquals(views + 1, content.getChildCount());

        shadowOf(wv).getWebViewClient().onPageFinished(wv, HOME + "/");
        idle(10000);
        // The alive answer "1" after a finished page removes the overlay.
        answer(wv, "\"1\"");
        assertEquals(views, content.getChildCount());
    }

    @Test public void pauseLeavesPlaybackAloneInARoomOrWhileThePagePlays() throws Exception {
        ActivityController<MainActivity> c = start(launcherIntent());
        MainActivity app = c.get();
        WebView wv = app.getBridge().getWebView();
        page(app, "join", HOME + "/rooms/1");
        c.pause();
        // While the page is in a room, a pause does not ask the page whether it is active.
        assertFalse(String.valueOf(shadowOf(wv).getLastEvaluatedJavascript()).contains("__evlelinRoomActive"));
        page(app, "leave");
        c.resume().pause();
        // Each resume and pause evaluates the question anew. "room" and "media" keep the WebView
        // running even after the 600 ms delay.
        answer(wv, "\"room\"");
        c.resume().pause();
        answer(wv, "\"media\"");
        idle(600);
        assertFalse(shadowOf(wv).wasOnPauseCalled());
        c.resume().pause();
        answer(wv, "\"idle\"");
        // A join that arrives before the 600 ms delay ends cancels the pending pause.
        page(app, "join", HOME + "/rooms/1");
        idle(600);
        assertFalse(shadowOf(wv).wasOnPauseCalled());

        page(app, "leave");
        c.resume().pause();
        answer(wv, "\"idle\"");
        idle(600);
        // Only "idle" outside a room pauses the page's media and the WebView. The next resume
        // resumes it.
        assertTrue(shadowOf(wv).getLastEvaluatedJavascript().contains("m.pause()"));
        assertTrue(shadowOf(wv).wasOnPauseCalled());
        c.resume();
        assertTrue(shadowOf(wv).wasOnResumeCalled());
    }

    @Test public void longPressIsConsumedOnStoryPagesOnly() {
        WebView wv = launch().getBridge().getWebView();
        wv.loadUrl(HOME + "/stories/9");
        // A long press is consumed only while the URL is under /stories/. Robolectric's loadUrl
        // updates getUrl, so no page callback is needed.
        assertTrue(shadowOf(wv).getOnLongClickListener().onLongClick(wv));
        wv.loadUrl(HOME + "/posts/9");
        assertFalse(shadowOf(wv).getOnLongClickListener().onLongClick(wv));
    }

    @Test public void pageChecksTheMicrophoneAndOpensAppSettings() throws Exception {
        MainActivity app = launch();
        assertEquals(false, page(app, "micAllowed"));
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals(true, page(app, "micAllowed"));
        // Drops the intents already started, such as the startup permission dialog, so the next
        // one is the settings screen.
        shadowOf(app).clearNextStartedActivities();
        page(app, "openSettings");
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:app.evlelin.social"), settings.getData());
    }
}
