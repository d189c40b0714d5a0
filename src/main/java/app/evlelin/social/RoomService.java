/*
 * Runs a foreground service that keeps a voice-room notification showing and plays room music in
 * the background through one static MediaPlayer. The static setMusic, clearMusic and setVolume can
 * be called before the service exists: a URL that arrives early is held in pendUrl/pendPos and
 * played at the end of onStartCommand. play reuses the player when the URL is unchanged; otherwise
 * stopPlayer releases it and a new one is prepared asynchronously. Audio focus is requested only
 * after preparation and is given up in stopPlayer. The notification's leave button comes back
 * through onStartCommand.
 */
package app.evlelin.social;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

/**
 * خدمة المقدمة لغرف الصوت (إشعار دائمة + تشغيل الموسيقى بالخلفية).
 */
public class RoomService extends Service {
    public static final String ACTION_LEAVE = "app.evlelin.social.ROOM_LEAVE";
    private static final String STOP = "app.evlelin.social.ROOM_STOP";
    private static final String CH = "evlelin_room";
    private static final int ID = 42;

    /**
     * Set in onCreate and cleared in onDestroy; while it is null, setMusic queues the request
     * instead of playing it.
     */
    private static RoomService inst;
    private static MediaPlayer mp;
    /**
     * An empty string means nothing is loaded. stopPlayer, completion and error reset it, so a
     * repeated URL builds a fresh player.
     */
    private static String curUrl = "";
    private static AudioManager am;
    private static AudioFocusRequest focusReq;
    /** Below API 26 the listener given to requestAudioFocus, which abandonAudioFocus must get back. */
    private static AudioManager.OnAudioFocusChangeListener focusListener;
    /**
     * A percentage from 0 to 100, divided by 100 for MediaPlayer gain; it is kept so a player
     * prepared later picks it up.
     */
    private static int vol = 100;
    /**
     * Set only on transient focus loss, so play() won't restart music that the system paused.
     */
    private static boolean pausedByFocus = false;
    /**
     * Holds only the latest pending request; clearMusic drops it.
     */
    private static String pendUrl; private static int pendPos;
    /**
     * False until the prepared listener runs; while mp is still preparing, start, seekTo and
     * getCurrentPosition would send it to its error listener.
     */
    private static boolean prepared = false;

    /** تشغيل موسيقى الغرفة (عند تغيّر الرابط/الموضع). pos بالمللي ثانية. */
    public static void setMusic(String url, int pos) {
        if (inst == null) { pendUrl = url; pendPos = pos; return; }
        inst.play(url, pos);
    }
    public static void clearMusic() {
        pendUrl = null;
        if (inst != null) inst.stopPlayer();
    }
    public static void setVolume(int v) {
        // Clamped before use: 150 becomes 100 (gain 1.0f), -5 becomes 0, and 40 gives 0.4f.
        vol = Math.max(0, Math.min(100, v));
        try { if (mp != null) mp.setVolume(vol / 100f, vol / 100f); } catch (Exception e) {}
    }

    @Override
    public void onCreate() { super.onCreate(); inst = this; }

    @Override
    public void onDestroy() { inst = null; stopPlayer(); super.onDestroy(); }

    private void play(String url, int pos) {
        try {
            if (url == null || url.isEmpty()) { stopPlayer(); return; }
            // Same song with a live player: skip rebuilding and only resync. A drift of 6000 ms or
            // less is tolerated.
            if (url.equals(curUrl) && mp != null) {
                // Still preparing: the prepared listener seeks and starts.
                if (!prepared) return;
                // نفس الأغنية: زامن الموضع فقط إذا انحرف كثيراً
                try { if (pos > 0 && Math.abs(mp.getCurrentPosition() - pos) > 6000) mp.seekTo(pos); } catch (Exception e) {}
                // Resumes a stopped player unless focus loss paused it.
                if (!mp.isPlaying() && !pausedByFocus) { try { mp.start(); } catch (Exception e) {} }
                return;
            }
            // Releases the old player and focus and blanks curUrl, so curUrl must be assigned
            // after this call.
            stopPlayer();
            curUrl = url;
            mp = new MediaPlayer();
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            // Keeps the CPU awake while music plays with the screen off; a failure is ignored so
            // playback still goes ahead.
            try { mp.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK); } catch (Exception e) {}
            mp.setDataSource(url);
            // Runs once preparation ends: seek, apply the current vol, take focus, then start. A
            // URL that fails to prepare never takes focus.
            mp.setOnPreparedListener(pl -> {
                prepared = true;
                try {
                    if (pos > 0) pl.seekTo(pos);
                    pl.setVolume(vol / 100f, vol / 100f);
                    requestFocus();
                    pl.start();
                } catch (Exception e) {}
            });
            // Clearing curUrl sends a later setMusic with the same URL down the new-player path,
            // which releases this player first.
            mp.setOnCompletionListener(pl -> { curUrl = ""; MainActivity.nativeMusicEnded(); });
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            mp.setOnErrorListener((pl, w, e) -> { curUrl = ""; stopPlayer(); MainActivity.nativeMusicEnded(); return true; });
            // Returns at once; playback begins only in the prepared listener.
            mp.prepareAsync();
        } catch (Exception e) { stopPlayer(); }
    }

    private void stopPlayer() {
        // Exceptions are swallowed so the fields below are always cleared.
        try { if (mp != null) { mp.reset(); mp.release(); } } catch (Exception e) {}
        mp = null; curUrl = ""; pausedByFocus = false; prepared = false;
        abandonFocus();
    }

    private void requestFocus() {
        try {
            // Fetched once and cached for later focus calls.
            if (am == null) am = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (am == null) return;
            // On API 26+ the request object is kept in focusReq so abandonFocus can pass back the
            // same one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                focusReq = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                    .setOnAudioFocusChangeListener(this::onFocus).build();
                am.requestAudioFocus(focusReq);
            } else {
                am.requestAudioFocus(focusListener = this::onFocus, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
        } catch (Exception e) {}
    }
    private void abandonFocus() {
        try {
            if (am != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusReq != null) am.abandonAudioFocusRequest(focusReq);
                else am.abandonAudioFocus(focusListener);
            }
        } catch (Exception e) {}
    }
    private void onFocus(int change) {
        try {
            if (mp == null) return;
            // Permanent loss releases the player; transient loss, ducking included, pauses and
            // sets the flag; regaining focus resumes.
            if (change == AudioManager.AUDIOFOCUS_LOSS) stopPlayer();
            else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) { pausedByFocus = true; try { mp.pause(); } catch (Exception e) {} }
            else if (change == AudioManager.AUDIOFOCUS_GAIN) { pausedByFocus = false; try { mp.start(); } catch (Exception e) {} }
        } catch (Exception e) {}
    }

    /** تشغيل/تحديث الخدمة المقدمة (إشعار دائم). */
    public static void start(Context ctx) {
        Intent i = new Intent(ctx, RoomService.class);
        // On API 26+ a service started this way must call startForeground soon, which
        // onStartCommand does. A repeat call re-posts the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i);
        else ctx.startService(i);
    }

    /** إيقاف تام. */
    public static void stop(Context ctx) {
        // Stopping goes through onStartCommand's STOP branch, not stopService.
        Intent i = new Intent(ctx, RoomService.class).setAction(STOP);
        ctx.startService(i);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && STOP.equals(intent.getAction())) {
            stopPlayer();
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        // Sent by the notification's leave button; the service keeps running until stop() is
        // called.
        if (intent != null && ACTION_LEAVE.equals(intent.getAction())) {
            MainActivity.requestLeaveRoom();
            return START_STICKY;
        }
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null) {
            // Creating a channel with an existing id updates it. IMPORTANCE_LOW keeps it silent.
            NotificationChannel ch = new NotificationChannel(CH, "الغرف الصوتية", NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("Evlelin rooms");
            nm.createNotificationChannel(ch);
        }
        // Request codes 0 and 1 keep the open and leave PendingIntents distinct.
        PendingIntent open = PendingIntent.getActivity(this, 0,
            new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent leave = PendingIntent.getService(this, 1,
            new Intent(this, RoomService.class).setAction(ACTION_LEAVE),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = new NotificationCompat.Builder(this, CH)
            .setSmallIcon(R.drawable.ic_stat_evlelin)
            .setContentTitle("كيميت")
            .setContentText("أنت في غرفة صوتية")
            .setOngoing(true)
            .setContentIntent(open)
            .addAction(0, "غادر الغرفة", leave)
            .build();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // أنواع المقدمة في Android 10+: mediaPlayback دائماً، ويُضاف
                // microphone إن مُنح إذن RECORD_AUDIO.
                boolean mic = checkSelfPermission(
                    android.Manifest.permission.RECORD_AUDIO)
                    == android.content.pm.PackageManager.PERMISSION_GRANTED;
                // The type flags are OR-ed: media playback, plus microphone when mic is true.
                startForeground(ID, n,
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                    | (mic ? android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : 0));
            } else {
                startForeground(ID, n);
            }
        } catch (Exception e) {
            // فشل التحديد بالنوع: إعادة المحاولة بدون نوع، وإن فشلت تُغلق الخدمة.
            try { startForeground(ID, n); } catch (Exception e2) { stopSelf(); }
        }
        // إن قُدّم أمر تشغيل قبل أن تنشأ الخدمة، نفّذه الآن
        if (pendUrl != null) { String u = pendUrl; int pos = pendPos; pendUrl = null; play(u, pos); }
        // After the system kills the service it may recreate it with a null intent, which skips
        // both action checks and re-posts the notification.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
