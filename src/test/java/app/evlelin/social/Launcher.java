/*
 * The start, not a test: plays the Android launcher's part under Robolectric, this app's host
 * here. It builds MainActivity from the launcher intent (with the url extra that -Durl gives, as a
 * notification would), sets it going, advances the main looper past the notification link's delay
 * and the splash timer, and prints what the app did. Run by JUnitCore from the README's start
 * command.
 */
package app.evlelin.social;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import java.time.Duration;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test public void start() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("app.evlelin.social");
        String url = System.getProperty("url", "");
        if (!url.isEmpty()) intent.putExtra("url", url);
        MainActivity app = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        System.out.println("web view URL: " + app.getBridge().getWebView().getUrl());
        for (NotificationChannel c : app.getSystemService(NotificationManager.class).getNotificationChannels())
            System.out.println("notification channel: " + c.getId() + ", sound " + c.getSound());
        ShadowActivity.PermissionsRequest asked = shadowOf(app).getLastRequestedPermission();
        System.out.println("permissions requested (code " + asked.requestCode + "): " + Arrays.toString(asked.requestedPermissions));
    }
}
