/*
 * Checks RoomService, which the activity starts when the page joins a room. The tests build the
 * service from the intent the activity started, as the system would, and send later intents as new
 * start commands. They cover the ongoing room notification, its leave action and leaving, and the
 * room's music. For music they check that it plays through one MediaPlayer at a time, how it
 * follows seeks, volume and audio focus, and that it releases players and tells the page when a
 * track ends.
 */
package app.evlelin.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RoomServiceTest extends AppHost {

    /** The system starting the service that the app asked for last. */
    static ServiceController<RoomService> startService(MainActivity app) {
        // getNextStartedService takes the activity's oldest unconsumed service intent. The first
        // command uses start id 1, and later commands use 2.
        return Robolectric.buildService(RoomService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    @Test public void joinShowsTheRoomNotificationAndLeaveRemovesIt() throws Exception {
        MainActivity app = launch();
        page(app, "join", HOME + "/rooms/1");
        ServiceController<RoomService> room = startService(app);
        ShadowService service = shadowOf(room.get());
        Notification n = service.getLastForegroundNotification();
        assertEquals("evlelin_room", n.getChannelId());
        // The room channel is low importance, unlike the high-importance default channel.
        assertEquals(NotificationManager.IMPORTANCE_LOW,
            app.getSystemService(NotificationManager.class).getNotificationChannel("evlelin_room").getImportance());
        assertEquals(R.drawable.ic_stat_evlelin, n.getSmallIcon().getResId());
        // Checks the resource name as well as the id, so the icon must be the drawable named
        // ic_stat_evlelin.
        assertEquals("drawable/ic_stat_evlelin", app.getResources().getResourceName(R.drawable.ic_stat_evlelin).split(":")[1]);
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // The first action carries ACTION_LEAVE back to the service.
        assertEquals(RoomService.ACTION_LEAVE, shadowOf(n.actions[0].actionIntent).getSavedIntent().getAction());

        page(app, "leave");
        // The leave intent makes the service stop being foreground, remove its notification and
        // stop itself.
        room.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(service.isForegroundStopped() && service.getNotificationShouldRemoved() && service.isStoppedBySelf());
        room.destroy();
    }

    @Test public void leaveActionAsksThePageToLeaveAndKeepsTheService() throws Exception {
        MainActivity app = launch();
        WebView wv = app.getBridge().getWebView();
        page(app, "join", HOME + "/rooms/1");
        ServiceController<RoomService> room = startService(app);
        // Sending the action's pending intent records another service start, which the next line
        // delivers as a second command.
        shadowOf(room.get()).getLastForegroundNotification().actions[0].actionIntent.send();
        room.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        idle(0);
        // The leave action only asks the page to leave. The service keeps running until the page
        // calls leave itself.
        assertTrue(shadowOf(wv).getLastEvaluatedJavascript().contains("window.__evlelinLeaveRoom()"));
        assertFalse(shadowOf(room.get()).isStoppedBySelf());
        page(app, "leave");
        room.destroy();
    }

    @Test public void roomMusicPlaysThroughOnePlayerAndTellsThePageWhenItEnds() throws Exception {
        String song = HOME + "/music/1.mp3", next = HOME + "/music/2.mp3";
        for (String url : new String[] {song, next}) {
            // Gives each URL a 60000 ms duration, so the shadow players can prepare them.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 1));
        }
        List<MediaPlayer> players = new ArrayList<>();
        // Records every player in creation order, so players.get(i) is the i-th one created.
        // EMULATE makes calls made in the wrong state behave as on a device.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            players.add(player);
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        });
        MainActivity app = launch();
        WebView wv = app.getBridge().getWebView();

        page(app, "music", song, 5000);
        // Music before a join creates no player.
        assertTrue(players.isEmpty());
        page(app, "join", HOME + "/rooms/1");
        ServiceController<RoomService> room = startService(app);
        page(app, "music", song, 7000);
        idle(1);
        MediaPlayer mp = players.get(0);
        assertTrue(mp.isPlaying());
        // After one millisecond the first player plays at 5000 ms, although this call passed 7000.
        assertEquals(5000, mp.getCurrentPosition());
        page(app, "music", song, 11000);
        // 11000 leaves the position alone, but 11001 seeks, and still on the same player.
        assertEquals(5000, mp.getCurrentPosition());
        page(app, "music", song, 11001);
        idle(0);
        assertEquals(11001, mp.getCurrentPosition());
        assertEquals(1, players.size());

        page(app, "musicVolume", 150);
        // Volume is clamped: 150 becomes 1 and -5 becomes 0.
        assertEquals(1f, shadowOf(mp).getLeftVolume(), 0f);
        page(app, "musicVolume", -5);
        assertEquals(0f, shadowOf(mp).getLeftVolume(), 0f);

        AudioManager.OnAudioFocusChangeListener focus =
            shadowOf(room.get().getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        // A transient focus loss pauses playback, and a music call during the loss does not
        // restart it. Regaining focus resumes it, and a lasting loss releases the player.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        page(app, "music", song, 0);
        assertFalse(mp.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(mp.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(State.END, shadowOf(mp).getState());

        page(app, "music", song, 0);
        page(app, "music", next, 0);
        idle(0);
        // After the release, a new call creates a second player. Switching to another URL releases
        // that one and creates a third.
        assertEquals(State.END, shadowOf(players.get(1)).getState());
        shadowOf(players.get(2)).invokeCompletionListener();
        idle(0);
        // The third player finishing tells the page through __evlelinNativeMusicEnded.
        assertTrue(shadowOf(wv).getLastEvaluatedJavascript().contains("window.__evlelinNativeMusicEnded()"));

        // Replaces the last evaluated script, so the check below passes only if the error path
        // evaluates the ended call anew.
        wv.evaluateJavascript("", null);
        page(app, "music", song, 0);
        idle(0);
        shadowOf(players.get(3)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        idle(0);
        // A playback error releases the player and tells the page the music ended.
        assertEquals(State.END, shadowOf(players.get(3)).getState());
        assertTrue(shadowOf(wv).getLastEvaluatedJavascript().contains("window.__evlelinNativeMusicEnded()"));

        page(app, "music", next, 0);
        page(app, "musicStop");
        // musicStop releases the current player.
        assertEquals(State.END, shadowOf(players.get(4)).getState());
        page(app, "leave");
        room.destroy();
    }
}
