/*
 * Streams one audio track from the backend in a foreground service and reports listening progress
 * back to that backend. A START intent stores the track, session and cookie, shows a notification
 * and prepares the stream asynchronously. Preparation leads to an audio-focus request, and
 * playback begins only if focus is granted. While the track plays, a main-thread timer posts the
 * position every ten seconds on a single network thread. The notification buttons send PAUSE,
 * RESUME and STOP intents back to this service, and both stop paths and onDestroy tear down the
 * player, the timer and audio focus.
 */
package ir.brarevo.mohagram;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class SandygramService extends Service {
    public static final String ACTION_START = "ir.brarevo.mohagram.sandy.START";
    public static final String ACTION_PAUSE = "ir.brarevo.mohagram.sandy.PAUSE";
    public static final String ACTION_RESUME = "ir.brarevo.mohagram.sandy.RESUME";
    public static final String ACTION_STOP = "ir.brarevo.mohagram.sandy.STOP";
    public static final String EXTRA_TRACK_ID = "track_id";
    public static final String EXTRA_SESSION = "session_id";
    public static final String EXTRA_TITLE = "track_title";
    public static final String EXTRA_COOKIE = "auth_cookie";

    static String API_ROOT = "https://backend.example";
    private static final String CHANNEL_ID = "mohagram_sandy_playback";
    private static final int NOTIFICATION_ID = 8031;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    /**
     * Reposts itself every 10 seconds only while the player is playing, so the chain ends by
     * itself after a pause, completion or release.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (player != null && player.isPlaying()) {
                sendProgress(false);
                handler.postDelayed(this, 10000L);
            }
        }
    };

    private AudioManager audioManager;
    private MediaPlayer player;
    private String trackId = "";
    private String sessionId = "";
    /**
     * Notification title used when the START intent carries no title.
     */
    private String title = "ساندیگرام رادنو";
    private String authCookie = "";
    /**
     * Set on a transient focus loss when the track was playing, so that a later focus gain resumes
     * it; cleared by a user pause, a permanent loss or a successful start.
     */
    private boolean resumeAfterFocus = false;

    /**
     * Ducking lowers the volume to a quarter without pausing, and a gain restores full volume. A
     * transient loss remembers whether to resume, while a permanent loss never resumes on its own.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener = focusChange -> {
        if (player == null) return;
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            player.setVolume(1f, 1f);
            if (resumeAfterFocus) playNow();
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            player.setVolume(0.25f, 0.25f);
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            resumeAfterFocus = player.isPlaying();
            pauseNow();
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            resumeAfterFocus = false;
            pauseNow();
        }
    };

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent means the system restarted the service without a command; with no track to
        // play, the service stops.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        final String action = intent.getAction();
        if (ACTION_START.equals(action)) {
            trackId = intentString(intent, EXTRA_TRACK_ID, "");
            sessionId = intentString(intent, EXTRA_SESSION, "");
            title = intentString(intent, EXTRA_TITLE, "ساندیگرام رادنو");
            authCookie = intentString(intent, EXTRA_COOKIE, "");
            // All three values are required, because both the stream request and the progress
            // posts need them.
            if (trackId.isEmpty() || sessionId.isEmpty() || authCookie.isEmpty()) {
                stopSelf();
                return START_NOT_STICKY;
            }
            // Enters the foreground right away, before the slow preparation, so the service is
            // already foreground while the stream loads.
            showForeground(false, "در حال آماده‌سازی پخش");
            prepareTrack();
        } else if (ACTION_PAUSE.equals(action)) {
            resumeAfterFocus = false;
            pauseNow();
        } else if (ACTION_RESUME.equals(action)) {
            requestFocusAndPlay();
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        }
        // Actions that are not recognised fall through and do nothing.
        return START_NOT_STICKY;
    }

    /**
     * Releases any earlier player first, so a second START replaces the current track instead of
     * leaking a player.
     */
    private void prepareTrack() {
        releasePlayer();
        try {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
            player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            // Playback starts only after asynchronous preparation ends, and only once focus is
            // granted.
            player.setOnPreparedListener(mp -> requestFocusAndPlay());
            player.setOnCompletionListener(mp -> {
                sendProgress(true);
                stopPlaybackAfterCompletion();
            });
            // Returning true marks the error as handled, so the completion listener does not also
            // run after an error.
            player.setOnErrorListener((mp, what, extra) -> {
                stopPlayback();
                return true;
            });

            // Both values are percent-encoded, so a track id of "a b" is sent as "a%20b".
            final Uri streamUri = Uri.parse(API_ROOT + "/api/sandygram/audio?id=" + Uri.encode(trackId) + "&session=" + Uri.encode(sessionId));
            final Map<String, String> headers = new HashMap<>();
            headers.put("Cookie", authCookie);
            headers.put("Accept", "audio/mpeg");
            player.setDataSource(this, streamUri, headers);
            player.prepareAsync();
        } catch (Exception e) {
            stopPlayback();
        }
    }

    private void requestFocusAndPlay() {
        // A RESUME that arrives after the player was released does nothing.
        if (audioManager == null || player == null) return;
        final int result = audioManager.requestAudioFocus(
            focusListener,
            AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN
        );
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) playNow();
        else showForeground(false, "برای پخش، صدای برنامهٔ دیگر را متوقف کن");
    }

    private void playNow() {
        if (player == null) return;
        try {
            if (!player.isPlaying()) player.start();
            resumeAfterFocus = false;
            showForeground(true, "در حال پخش · صفحه را خاموش کن و گوش بده");
            // Removes any pending tick before posting, so repeated starts never run two timer
            // chains at once.
            handler.removeCallbacks(tick);
            handler.postDelayed(tick, 10000L);
        } catch (IllegalStateException ignored) {
        }
    }

    private void pauseNow() {
        // The timer is cancelled even when no player exists.
        handler.removeCallbacks(tick);
        if (player == null) return;
        try {
            if (player.isPlaying()) player.pause();
            showForeground(false, "پخش مکث شده است");
            // Reports the position at the moment of pausing, since the timer will not report again
            // until playback resumes.
            sendProgress(false);
        } catch (IllegalStateException ignored) {
        }
    }

    /**
     * Skips the report when the session, track or cookie is empty. The position, session and cookie
     * are read on the calling thread, and only the HTTP work runs on the executor.
     */
    private void sendProgress(boolean finished) {
        if (sessionId.isEmpty() || trackId.isEmpty() || authCookie.isEmpty()) return;
        int seconds = 0;
        if (player != null) {
            try {
                // Converts milliseconds to whole seconds, so 65400 ms becomes 65. The result is
                // clamped at zero, and it stays 0 if the player is in a state that cannot report a
                // position.
                seconds = Math.max(0, player.getCurrentPosition() / 1000);
            } catch (IllegalStateException ignored) {
            }
        }
        final int position = seconds;
        final String session = sessionId;
        final String cookie = authCookie;
        // A single-thread executor sends the posts one at a time, in the order they were queued.
        network.execute(() -> {
            HttpURLConnection connection = null;
            try {
                final JSONObject payload = new JSONObject();
                payload.put("action", "tick");
                payload.put("session", session);
                payload.put("position", position);
                payload.put("finished", finished);
                connection = (HttpURLConnection) new URL(API_ROOT + "/api/sandygram").openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(18000);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Cookie", cookie);
                connection.setRequestProperty("Origin", API_ROOT);
                connection.setRequestProperty("Referer", API_ROOT + "/");
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setRequestProperty("Accept", "application/json");
                connection.setDoOutput(true);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(payload.toString().getBytes(StandardCharsets.UTF_8));
                }
                // Reading the response code makes the request complete. The body and status are
                // not used, and failures are dropped silently.
                connection.getResponseCode();
            } catch (Exception ignored) {
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
    }

    /**
     * Calling startForeground again with the same id replaces the visible notification rather than
     * adding a second one.
     */
    private void showForeground(boolean playing, String text) {
        final Notification notification = buildNotification(playing, text);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    private Notification buildNotification(boolean playing, String text) {
        final Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final PendingIntent openIntent = PendingIntent.getActivity(
            this, 8100, open,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        final Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, CHANNEL_ID)
            : new Notification.Builder(this);
        builder
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(title)
            .setContentText(text)
            .setCategory(Notification.CATEGORY_TRANSPORT)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setOnlyAlertOnce(true)
            .setOngoing(playing || player == null)
            .setContentIntent(openIntent)
            .addAction(
                playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                playing ? "مکث" : "ادامه",
                servicePendingIntent(playing ? ACTION_PAUSE : ACTION_RESUME, 8101)
            )
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "پایان", servicePendingIntent(ACTION_STOP, 8102));
        return builder.build();
    }

    /**
     * Each button uses its own request code and action, so the PendingIntents do not overwrite one
     * another.
     */
    private PendingIntent servicePendingIntent(String action, int requestCode) {
        final Intent intent = new Intent(this, SandygramService.class).setAction(action);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getService(this, requestCode, intent, flags);
    }

    private void createNotificationChannel() {
        // Before Android O, notifications have no channels.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        final NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "پخش ساندیگرام",
            NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("ادامهٔ موسیقی در پس‌زمینه و کنترل پخش");
        channel.setShowBadge(false);
        final NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) manager.createNotificationChannel(channel);
    }

    private String intentString(Intent intent, String name, String fallback) {
        final String value = intent.getStringExtra(name);
        return value == null ? fallback : value;
    }

    /**
     * Unlike stopPlayback, this sends no report, because the completion listener already queued a
     * finished=true report.
     */
    private void stopPlaybackAfterCompletion() {
        handler.removeCallbacks(tick);
        releasePlayer();
        if (audioManager != null) audioManager.abandonAudioFocus(focusListener);
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private void stopPlayback() {
        handler.removeCallbacks(tick);
        // The position is reported before releasePlayer clears the player, since afterwards it
        // would read as 0.
        sendProgress(false);
        releasePlayer();
        if (audioManager != null) audioManager.abandonAudioFocus(focusListener);
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private void releasePlayer() {
        handler.removeCallbacks(tick);
        if (player == null) return;
        try {
            // The listeners are detached before reset and release, so tearing down the player
            // cannot call back into the service.
            player.setOnPreparedListener(null);
            player.setOnCompletionListener(null);
            player.setOnErrorListener(null);
            player.reset();
        } catch (Exception ignored) {
        }
        try {
            player.release();
        } catch (Exception ignored) {
        }
        // Nulling the field is what makes every other method treat playback as stopped.
        player = null;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(tick);
        releasePlayer();
        if (audioManager != null) audioManager.abandonAudioFocus(focusListener);
        // shutdown lets progress posts already queued still finish but rejects new ones.
        network.shutdown();
        super.onDestroy();
    }
}
