/*
 * Stands in for the device, the system and the page around MainActivity, as a base for the
 * Robolectric test classes. Before each test it registers a WebView package. Tests then build the
 * activity from the app's own launcher intent, move the main looper's clock with idle, call the
 * page-facing bridge object by reflection with page, and answer the permission dialog the activity
 * opened with answerPermissions.
 */
package app.evlelin.social;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/** Plays the device, the system and the page around the app under Robolectric. */
abstract class AppHost {
    static final String HOME = "https://social.example";

    /**
     * ShadowWebView reports this package as the installed WebView, so in every test code that asks
     * which WebView is present finds one.
     */
    @Before public void webViewInstalled() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    static Intent launcherIntent() {
        // Going through the package manager ties the tests to the manifest's launcher entry
        // instead of naming MainActivity directly.
        return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("app.evlelin.social");
    }

    static ActivityController<MainActivity> start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static MainActivity launch() { return start(launcherIntent()).get(); }

    /**
     * idleFor runs the main-looper tasks that fall due within the next ms milliseconds. idle(0)
     * runs only tasks that are already due, such as plain posted runnables.
     */
    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** The page calling a method of the EvlelinRoom object. */
    static Object page(MainActivity app, String method, Object... args) throws Exception {
        // Methods are matched by name alone, so with overloads the first one getMethods lists is
        // taken, and a wrong argument count fails inside invoke.
        Object room = shadowOf(app.getBridge().getWebView()).getJavascriptInterface("EvlelinRoom");
        for (Method m : room.getClass().getMethods()) {
            if (m.getName().equals(method)) { m.setAccessible(true); return m.invoke(room, args); }
        }
        throw new NoSuchMethodException(method);
    }

    /** The user answering the system permission dialog that is showing: only the given ones are allowed. */
    static void answerPermissions(Activity app, String... allowed) {
        shadowOf(app.getApplication()).grantPermissions(allowed);
        ShadowActivity.PermissionsRequest asked = shadowOf(app).getLastRequestedPermission();
        // A requested permission counts as granted only if it is listed in allowed. For example,
        // asking CAMERA and RECORD_AUDIO with only RECORD_AUDIO allowed gives DENIED then GRANTED.
        int[] results = new int[asked.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = Arrays.asList(allowed).contains(asked.requestedPermissions[i])
                ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // The request was recorded as a started-for-result dialog. Returning it with these names
        // and results makes the activity handle them as the system's permission answer.
        Intent dialog = shadowOf(app).getNextStartedActivityForResult().intent;
        shadowOf(app).receiveResult(dialog, Activity.RESULT_OK, new Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }
}
