/*
 * Hosts the Capacitor web view that runs the site and adds native recovery, permission, voice-room
 * and notification handling around it. onCreate wires everything. A JavaScript interface named
 * EvlelinRoom lets the page drive RoomService and its music. A chrome client routes camera and
 * microphone requests through the system permission flow. A web view client and delayed timers
 * watch page loads. Volatile flags shared by these callbacks make each recovery step (one retry,
 * one cache-clearing reload, then an offline page or retry overlay) happen at most once until
 * reset. The static roomBridgeHost lets other classes call back into the page, and roomActive
 * stops onPause from pausing media during a room.
 */
package app.evlelin.social;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    /**
     * Set by every finished load, including the offline asset page, and cleared only by the retry
     * button; once true, main-frame errors go straight to the offline page and retryOrOffline
     * returns at once.
     */
    private volatile boolean pageFinishedOnce = false;
    /**
     * Limits retryOrOffline to a single reload of the home page; cleared by each finished load and
     * by the retry button.
     */
    private volatile boolean retried = false;
    /**
     * Never reset, so the blank-page check in onPageFinished reloads at most once per activity
     * instance.
     */
    private volatile boolean contentReloaded = false;
    /**
     * Guards the single cache-clearing reload in checkAlive; cleared when the page reports itself
     * alive or when the retry button is pressed.
     */
    private volatile boolean aliveReloaded = false;
    /**
     * Overlay currently attached, or null; it is only read and written inside runOnUiThread, so
     * showRetry can refuse to add a second one and hideRetry can detach it.
     */
    private android.view.View retryOverlay = null;
    /**
     * Notification targets, alive checks and blank-page checks only act on URLs that start with
     * this base.
     */
    private static final String HOME = "https://social.example";
    // لما المستخدم داخل غرفة صوتية نتجاهل pause/stop الافتراضي
    private static volatile boolean roomActive = false;

    // جسر الغرفة: النشاط الذي تُرسل إليه أحداث انتهاء الموسيقى ومغادرة الغرفة
    private static MainActivity roomBridgeHost = null;

    /**
     * Reads the static host once into a local, so the null check and the use see the same
     * instance. It then runs the page hook on the UI thread, where WebView calls must run. The
     * hook is only invoked if the page defined it, and any exception is swallowed.
     */
    public static void nativeMusicEnded() {
        final MainActivity a = roomBridgeHost;
        if (a == null) return;
        a.runOnUiThread(() -> {
            try {
                a.getBridge().getWebView().evaluateJavascript(
                    "window.__evlelinNativeMusicEnded&&window.__evlelinNativeMusicEnded()", null);
            } catch (Exception ignored) {}
        });
    }

    /**
     * Same pattern as nativeMusicEnded, but asks the page to run its leave-room hook and does not
     * catch exceptions.
     */
    static void requestLeaveRoom() {
        final MainActivity a = roomBridgeHost;
        if (a == null) return;
        a.runOnUiThread(() -> a.getBridge().getWebView().evaluateJavascript("window.__evlelinLeaveRoom && window.__evlelinLeaveRoom()", null));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createChannel(); // قناة إشعارات لها صوت خاص
        askPermissions(); // طلب أذونات الكاميرا والميكروفون والوسائط
        // السماح بتشغيل الصوت/الفيديو تلقائياً داخل التطبيق
        getBridge().getWebView().getSettings().setMediaPlaybackRequiresUserGesture(false);

        // Published before the page can call join, so the static callbacks have an activity to
        // reach.
        roomBridgeHost = this;
        // These methods are exposed to page scripts as window.EvlelinRoom and run on a WebView
        // background thread, not the UI thread.
        getBridge().getWebView().addJavascriptInterface(new Object() {
            // join ignores its url argument. It sets roomActive so onPause leaves playback alone,
            // then starts RoomService; leave undoes both.
            @android.webkit.JavascriptInterface public void join(String url) { roomActive = true; RoomService.start(MainActivity.this); }
            @android.webkit.JavascriptInterface public void leave() { roomActive = false; RoomService.stop(MainActivity.this); }
            // فتح إعدادات التطبيق لمنح الميكروفون يدوياً عند رفضه
            @android.webkit.JavascriptInterface public void openSettings() {
                // The package: scheme opens this app's details screen in system Settings, where a
                // denied microphone can be granted by hand.
                android.content.Intent i = new android.content.Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, android.net.Uri.parse("package:" + getPackageName())).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
            // Reports the current runtime grant, so the page can decide whether to offer
            // openSettings.
            @android.webkit.JavascriptInterface public boolean micAllowed() { return has(Manifest.permission.RECORD_AUDIO); }
            // The song's URL and its position in ms go to RoomService unchanged.
            @android.webkit.JavascriptInterface public void music(String url, int pos) { RoomService.setMusic(url, pos); }
            @android.webkit.JavascriptInterface public void musicStop() { RoomService.clearMusic(); }
            @android.webkit.JavascriptInterface public void musicVolume(int v) { RoomService.setVolume(v); }
        }, "EvlelinRoom");
        // إيقاف الاهتزاز، واستهلاك النقر المطوّل في صفحات القصص
        getBridge().getWebView().setHapticFeedbackEnabled(false);
        // Returning true consumes the long press, so story pages get no default long-press action.
        // Other pages, or a null URL, return false and keep the default.
        getBridge().getWebView().setOnLongClickListener(v -> {
            String u = getBridge().getWebView().getUrl();
            return u != null && u.contains("/stories/");
        });

        // منح كاميرا/ميكروفون الويب بعد سماح المستخدم بالإذن على مستوى النظام
        getBridge().getWebView().setWebChromeClient(new com.getcapacitor.BridgeWebChromeClient(getBridge()) {
            // Every camera or microphone request from the page goes through
            // answerPermissionRequest.
            @Override public void onPermissionRequest(PermissionRequest request) { answerPermissionRequest(request); }
            // Drops the stored request if the page withdraws it, so a later system permission
            // result cannot grant it.
            @Override public void onPermissionRequestCanceled(PermissionRequest request) { if (pendingWebRequest == request) pendingWebRequest = null; }
        });

        // خلفية داكنة حتى لا يظهر الأبيض خلف الصفحة أثناء التحميل
        getBridge().getWebView().setBackgroundColor(0xFF0B1226);

        // عزل: أخطاء الأصول الثانوية تُتجاهل، وخطأ الصفحة الأساسية فقط يعرض محاولة واحدة
        getBridge().getWebView().setWebViewClient(new com.getcapacitor.BridgeWebViewClient(getBridge()) {
            @Override public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Resetting retried here gives a later failure a fresh retry, though
                // retryOrOffline still returns early while pageFinishedOnce is true.
                pageFinishedOnce = true; retried = false;

                // نعيد تحميل المحتوى مرة واحدة فقط إذا ظهرت الصفحة فارغة
                if (url != null && url.startsWith(HOME)) { checkAlive(view, false); }
                // Three seconds after a home-site page finishes, the length of the visible body
                // text is read. Fewer than 10 characters counts as a blank page and triggers one
                // cache-clearing reload.
                if (url != null && url.startsWith(HOME) && !contentReloaded) {
                    view.postDelayed(new Runnable() {
                        @Override public void run() {
                            view.evaluateJavascript("(function(){try{return document.body?document.body.innerText.trim().length:0}catch(e){return 0}})()", res -> {
                                try {
                                    // The result arrives as a JSON string, so non-digits are
                                    // stripped before parsing. For example, 7 characters gives n =
                                    // 7, which is below 10, so the page reloads. A result with no
                                    // digits makes parseInt throw, and the catch means no reload.
                                    int n = Integer.parseInt(String.valueOf(res).replaceAll("[^0-9]", ""));
                                    // contentReloaded is set before reloading, so the reload's own
                                    // onPageFinished does not schedule another reload.
                                    if (n < 10) { contentReloaded = true; view.clearCache(true); view.reload(); }
                                } catch (Exception ignored) {}
                            });
                        }
                    }, 3000);
                }
            }
            @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // Failures of images, scripts and other subresources are ignored; only the main
                // document decides recovery.
                if (request == null || !request.isForMainFrame()) return;
                // Once any page has shown, a main-frame HTTP error skips the retry and loads the
                // offline page directly.
                if (view != null && pageFinishedOnce) { showOffline(view); return; }
                if (view != null) retryOrOffline(view);
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest request, android.webkit.WebResourceError error) {
                if (request == null || !request.isForMainFrame()) return;
                // Errors whose description contains ERR_ABORTED are dropped without a retry or the
                // offline page.
                if (error != null && error.getDescription() != null && error.getDescription().toString().contains("ERR_ABORTED")) return;
                if (view != null && pageFinishedOnce) { showOffline(view); return; }
                if (view != null) retryOrOffline(view);
            }
        });

        // نحذف كاش الويب عند كل إصدار جديد من التطبيق حتى لا يُكسر بعد التحديث
        try {
            // Holds the versionCode the cache was last cleared for; with the default 0, a first
            // launch normally clears once too.
            android.content.SharedPreferences prefs = getSharedPreferences("evlelin", MODE_PRIVATE);
            int clearedFor = prefs.getInt("cache_cleared_for", 0);
            int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            // For example, stored 12 and installed 13 clears the cache and records 13, so later
            // launches of 13 skip this.
            if (clearedFor != versionCode) {
                getBridge().getWebView().clearCache(true);
                prefs.edit().putInt("cache_cleared_for", versionCode).apply();
            }
        } catch (Exception ignored) {}

        // مؤقت أمان: بعد 15 ثانية نُخفي شاشة التحميل مهما حصل (لا تعلّق العداد أبداً)
        final android.webkit.WebView wv = getBridge().getWebView();
        // Hides the splash screen after 15 s whatever the load state; the chained && checks make
        // it do nothing if the plugin is absent.
        wv.postDelayed(new Runnable() { @Override public void run() {
            wv.evaluateJavascript("window.Capacitor && window.Capacitor.Plugins && window.Capacitor.Plugins.SplashScreen && window.Capacitor.Plugins.SplashScreen.hide && window.Capacitor.Plugins.SplashScreen.hide()", null);
        }}, 15000);

        // مؤقت مطلق: إن لم تكتمل الصفحة خلال 20ث نعيد المحاولة مرة ثم يظهر "لا يوجد اتصال"
        wv.postDelayed(new Runnable() { @Override public void run() {
            // If no page has finished within 20 s, this enters the retry path, which itself
            // returns if a page finished in the meantime.
            if (!pageFinishedOnce) retryOrOffline(wv);
        }}, 20000);

        // فتح رابط الإشعار بعد مهلة قصيرة
        final String target = targetFrom(getIntent());
        if (target != null) {
            // The notification target loads 1200 ms after startup, not at once; onNewIntent
            // handles the already-running case without a delay.
            wv.postDelayed(new Runnable() { @Override public void run() { wv.loadUrl(target); } }, 1200);
        }
    }

    // تحميل/فشل: محاولة واحدة ثم "لا يوجد اتصال" (مع مهلة حتى لا يعلّق العداد)
    private void retryOrOffline(WebView v) {
        if (pageFinishedOnce) return; // الصفحة ظهرت سابقاً — خطأ جزئي لا يُفسد الواجهة

        // On the first failure the home page is reloaded, and the offline page appears 15 s later
        // unless that reload finished. Any later call, such as the 20 s timer or another error,
        // goes straight to the offline page.
        if (!retried) { retried = true; v.loadUrl(HOME + "/"); v.postDelayed(new Runnable() { @Override public void run() { if (!pageFinishedOnce) showOffline(v); } }, 15000); return; }
        showOffline(v);
    }

    // فحص: إن لم تُفعَّل واجهة كيمت خلال 10ث أعد تحميل المحتوى مرة واحدة، ثم اعرض رسالة إعادة المحاولة
    private void checkAlive(final android.webkit.WebView v, final boolean second) {
        // The second check, made after the cache-cleared reload, waits 15 s instead of 10 s.
        final long delay = second ? 15000 : 10000;
        v.postDelayed(new Runnable() { @Override public void run() {
            // Skips the check if the view has moved off the site, including to the offline asset
            // page.
            if (v.getUrl() == null || !v.getUrl().startsWith(HOME)) return;
            // The page counts as alive when it set window.__evlelinHydrated or data-alive="1" on the
            // root element. The answer comes back as a quoted string, hence the contains test.
            v.evaluateJavascript("(function(){try{return (window.__evlelinHydrated===true||document.documentElement.getAttribute('data-alive')==='1')?'1':'0'}catch(e){return '0'}})()", res -> {
                if (res != null && res.contains("1")) { hideRetry(); aliveReloaded = false; return; } // اشتغلت
                // A first failed check clears the cache, reloads and schedules the longer second
                // check. A failed second check, or a failure after the reload was already used,
                // shows the retry overlay.
                if (!second && !aliveReloaded) {
                    aliveReloaded = true; v.clearCache(true); v.reload();
                    checkAlive(v, true);
                } else { showRetry(); }
            });
        }}, delay);
    }

    /**
     * Removes the overlay from its parent and clears the field, so a later showRetry can build a
     * new one.
     */
    private void hideRetry() { runOnUiThread(() -> {
        if (retryOverlay != null) { android.view.ViewGroup p = (android.view.ViewGroup) retryOverlay.getParent(); if (p != null) p.removeView(retryOverlay); retryOverlay = null; }
    }); }

    // رسالة بطء الاتصال + زر: يشغّل من جديد عبر كاش نظيف، أو افتح بالمتصفح
    private void showRetry() {
        runOnUiThread(() -> {
            if (retryOverlay != null) return; // ظاهرة أصلاً
            final android.webkit.WebView wv = getBridge().getWebView();
            android.widget.LinearLayout box = new android.widget.LinearLayout(this);
            box.setOrientation(android.widget.LinearLayout.VERTICAL);
            box.setGravity(android.view.Gravity.CENTER);
            box.setBackgroundColor(0xFF0B1226);
            box.setPadding(48,48,48,48);
            android.widget.TextView title = new android.widget.TextView(this);
            title.setText("الاتصال بطيء");
            title.setTextColor(0xFFFFFFFF); title.setTextSize(22); title.setGravity(android.view.Gravity.CENTER);
            android.widget.TextView message = new android.widget.TextView(this);
            message.setText("الصفحة لم تفتح. جرّب مرة أخرى، أو افتح كيميت في متصفح الهاتف.");
            message.setTextColor(0xFFB9C2D6); message.setTextSize(15); message.setGravity(android.view.Gravity.CENTER); message.setPadding(0,18,0,42);
            android.widget.Button retryButton = new android.widget.Button(this);
            retryButton.setText("إعادة المحاولة");
            retryButton.setOnClickListener(vv -> {
                // Resets every recovery flag except contentReloaded, so the fresh load gets a new
                // retry and alive-check cycle.
                hideRetry(); aliveReloaded = false; pageFinishedOnce = false; retried = false;
                wv.clearCache(true); wv.loadUrl(HOME + "/"); checkAlive(wv, false);
            });
            android.widget.Button browserButton = new android.widget.Button(this);
            browserButton.setText("فتح في المتصفح");
            // Opens the site in an external browser; a failure, such as no handler for the intent,
            // is ignored.
            browserButton.setOnClickListener(vv -> { try { startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(HOME))); } catch (Exception ignored) {} });
            android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0,0,0,22);
            box.addView(title); box.addView(message); box.addView(retryButton, lp); box.addView(browserButton, lp);
            // addContentView layers the box over the web view at full size, covering it until
            // hideRetry removes it.
            addContentView(box, new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
            retryOverlay = box;
        });
    }

    // شاشة "لا يوجد اتصال + الرجاء اعادة المحاولة" المبنية داخل التطبيق (بدون نت)
    private void showOffline(WebView v) {
        if (v == null) return;
        // Skips reloading when the offline page is already shown, for example when several errors
        // arrive in a row.
        if ("file:///android_asset/public/offline.html".equals(v.getUrl())) return;
        v.loadUrl("file:///android_asset/public/offline.html");
    }

    // نوقف الفيديوهات لما يطلع المستخدم من التطبيق — لا تكمل تعمل في الخلفية
    @Override
    public void onPause() {
        super.onPause();
        if (roomActive) return; // أثناء الغرفة الصوتية هذا طبيعي
        // لا نوقف شيئاً إن كان هناك غرفة أو صوت/فيديو فعلاً يُشغَّل
        final WebView wv = getBridge().getWebView();
        // Asks the page whether its room flag is set or any audio or video element is playing (not
        // paused, not ended, time above 0); either answer leaves playback running.
        wv.evaluateJavascript("(function(){try{if(window.__evlelinRoomActive)return 'room';var n=0;document.querySelectorAll('audio,video').forEach(function(m){if(!m.paused&&!m.ended&&m.currentTime>0)n++;});return n>0?'media':'idle';}catch(e){return 'idle'}})()", res -> {
            String r = String.valueOf(res);
            if (r.contains("room") || r.contains("media")) return;
            // After 600 ms, roomActive is rechecked, since join may have run in the meantime, and
            // nothing is paused if the activity has resumed. Then every playing element is paused
            // and WebView.onPause is called, which onResume undoes.
            wv.postDelayed(new Runnable() { @Override public void run() {
                if (roomActive || getLifecycle().getCurrentState().isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED)) return;
                wv.evaluateJavascript("(function(){try{document.querySelectorAll('audio,video').forEach(function(m){if(!m.paused)m.pause();});}catch(e){}})()", null);
                wv.onPause();
            }}, 600);
        });
    }

    @Override
    public void onDestroy() {
        // A newer activity may already have taken the room bridge over.
        if (roomBridgeHost == this) roomBridgeHost = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Always resumes the web view, whether or not onPause actually paused it.
        getBridge().getWebView().onResume();
    }

    // ─── إذن الكاميرا/الميكروفون لعناصر الويب ──────────────────────────
    private PermissionRequest pendingWebRequest = null;

    // يُستدعى عند طلب الويب للكاميرا/الميكروفون. لا يمنح قبل الإذن العالمي.
    private void answerPermissionRequest(PermissionRequest request) {
        // Collects the system permissions missing for the requested resources; any other resource
        // type is neither requested here nor granted later.
        java.util.List<String> need = new java.util.ArrayList<>();
        for (String r : request.getResources()) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r) && !has(Manifest.permission.CAMERA)) need.add(Manifest.permission.CAMERA);
            else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r) && !has(Manifest.permission.RECORD_AUDIO)) need.add(Manifest.permission.RECORD_AUDIO);
        }
        if (need.isEmpty()) { grantWebRequest(request); return; }
        // Only one request waits at a time; an older one is denied, so the page is not left
        // waiting on it.
        if (pendingWebRequest != null) pendingWebRequest.deny(); // واحد في كل مرة
        pendingWebRequest = request;
        // Code 702 lets onRequestPermissionsResult tell this apart from the 701 startup request.
        requestPermissions(need.toArray(new String[0]), 702);
    }

    // يمنح فقط ما تم السماح به فعلاً بالإعدادات
    private void grantWebRequest(PermissionRequest request) {
        // Grants only the allowed subset. For example, a camera-plus-microphone request where only
        // the microphone is allowed grants audio alone, and nothing allowed means deny.
        java.util.List<String> grant = new java.util.ArrayList<>();
        for (String r : request.getResources()) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r) && has(Manifest.permission.CAMERA)) grant.add(r);
            else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r) && has(Manifest.permission.RECORD_AUDIO)) grant.add(r);
        }
        if (grant.isEmpty()) request.deny();
        else request.grant(grant.toArray(new String[0]));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Rechecks the real permission state through grantWebRequest instead of reading
        // grantResults, posting to the web view thread to answer the request.
        if (requestCode == 702 && pendingWebRequest != null) {
            final PermissionRequest req = pendingWebRequest;
            pendingWebRequest = null;
            getBridge().getWebView().post(() -> grantWebRequest(req));
        }
    }
    private boolean has(String p) { return checkSelfPermission(p) == android.content.pm.PackageManager.PERMISSION_GRANTED; }

    /**
     * Requests only permissions not yet held. SDK 33 and above asks for the granular media
     * permissions plus notifications, older versions ask for storage read. The 701 result is left
     * to the superclass.
     */
    private void askPermissions() {
        java.util.List<String> all = new java.util.ArrayList<>(java.util.Arrays.asList(
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            all.add(Manifest.permission.READ_MEDIA_IMAGES);
            all.add(Manifest.permission.READ_MEDIA_VIDEO);
            all.add(Manifest.permission.POST_NOTIFICATIONS); // إشعارات أندرويد 13+
        } else {
            all.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        java.util.List<String> need = new java.util.ArrayList<>();
        for (String p : all) if (!has(p)) need.add(p);
        if (!need.isEmpty()) requestPermissions(need.toArray(new String[0]), 701);
    }

    // يُستدعى عند فتح إشعار والتطبيق مفتوح
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so later getIntent calls see the notification intent.
        setIntent(intent);
        String target = targetFrom(intent);
        if (target != null) getBridge().getWebView().loadUrl(target);
    }

    // تحويل رابط الإشعار لرابط كامل: نقبل نفس الدومين فقط
    private String targetFrom(Intent intent) {
        // Only the url extra is read. A relative path gets the base prepended, for example
        // /posts/5 becomes the base followed by /posts/5. Absolute URLs pass only if they equal
        // the base or continue it with a slash, so a host that merely shares the prefix is
        // rejected.
        if (intent == null || intent.getExtras() == null) return null;
        String path = intent.getStringExtra("url");
        if (path == null || path.isEmpty()) return null;
        if (path.startsWith("/")) return HOME + path;          // مسار نسبي
        if (path.startsWith(HOME + "/") || path.equals(HOME)) return path; // نفس الدومين
        return null; // رابط خارجي: نتجاهله
    }

    private void createChannel() {
        // Notification channels exist only from Android 8; earlier versions create nothing here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm == null) return;
            NotificationChannel c = new NotificationChannel(
                    "evlelin_default", "إشعارات كيميت", NotificationManager.IMPORTANCE_HIGH);
            c.setDescription("Evlelin");
            c.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // صوت خاص من موارد التطبيق
            Uri sound = Uri.parse("android.resource://" + getPackageName() + "/raw/evlelin_notify");
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            // A channel's sound is fixed once the channel exists; Android ignores later changes
            // made under the same channel id.
            c.setSound(sound, attrs);
            nm.createNotificationChannel(c);
        }
    }
}
