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
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class Launcher extends AppHost {
    @Test public void run() {
        Intent intent = launcherIntent();
        String url = System.getProperty("url", "");
        if (!url.isEmpty()) intent.putExtra("url", url);
        MainActivity app = start(intent).get();
        idle(16000);
        System.out.println("web view URL: " + app.getBridge().getWebView().getUrl());
        for (NotificationChannel c : app.getSystemService(NotificationManager.class).getNotificationChannels())
            System.out.println("notification channel: " + c.getId() + ", sound " + c.getSound());
        ShadowActivity.PermissionsRequest asked = shadowOf(app).getLastRequestedPermission();
        System.out.println("permissions requested (code " + asked.requestCode + "): " + Arrays.toString(asked.requestedPermissions));
    }
}
