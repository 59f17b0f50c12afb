package ir.brarevo.mohagram;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SandygramServiceTest.RecordingPlayer.class)
public class SandygramServiceTest {
    private static final String PLAYING = "در حال پخش · صفحه را خاموش کن و گوش بده";
    private static final String PAUSED = "پخش مکث شده است";

    /** Records the headers of the stream request, which Robolectric's player leaves out. */
    @Implements(MediaPlayer.class)
    public static class RecordingPlayer extends ShadowMediaPlayer {
        static Map<String, String> headers;

        @Implementation
        protected void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
            RecordingPlayer.headers = headers;
            super.setDataSource(context, uri, headers);
        }
    }

    /** The backend's progress posts, as "method path cookie origin body". */
    private final BlockingQueue<String> reports = new LinkedBlockingQueue<>();
    private HttpServer backend;
    private String root;
    private MediaPlayer player;
    private MainActivity.Bridge page;
    private ServiceController<SandygramService> controller;

    @Before
    public void start() throws IOException {
        backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        backend.createContext("/", exchange -> {
            reports.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("Cookie") + " " + exchange.getRequestHeaders().getFirst("Origin")
                    + " " + new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        backend.start();
        root = SandygramService.API_ROOT;
        SandygramService.API_ROOT = "http://127.0.0.1:" + backend.getAddress().getPort();
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SandygramService.API_ROOT
                + "/api/sandygram/audio?id=a%20b&session=s1"), new ShadowMediaPlayer.MediaInfo(15000, 1000));
        CookieManager.getInstance().setCookie(SandygramService.API_ROOT, "sid=42");
        page = App.bridge(App.start(new Intent()).get());
    }

    @After
    public void stop() {
        SandygramService.API_ROOT = root;
        backend.stop(0);
    }

    /** Delivers the intent that the page's call started to the service, as the system does. */
    private void command(String action, String track) {
        page.sandygram(action, track, "s1", "Song");
        Intent intent = shadowOf(App.application()).getNextStartedService();
        controller = controller == null ? Robolectric.buildService(SandygramService.class, intent).create() : controller;
        controller.withIntent(intent).startCommand(0, 1);
    }

    private void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Notification shown() {
        return shadowOf(controller.get()).getLastForegroundNotification();
    }

    private String text() {
        return shown().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private String report(int position, boolean finished) {
        return "POST /api/sandygram sid=42 " + SandygramService.API_ROOT + " {\"action\":\"tick\",\"session\":\"s1\",\"position\":"
                + position + ",\"finished\":" + finished + "}";
    }

    @Test
    public void startPlaysTheTrackAndReportsProgress() throws Exception {
        command("START", "a b");
        assertEquals("Song", shown().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("در حال آماده‌سازی پخش", text());
        assertEquals(Map.of("Cookie", "sid=42", "Accept", "audio/mpeg"), RecordingPlayer.headers);
        idleFor(1000);
        assertTrue(player.isPlaying());
        assertEquals(PLAYING, text());
        assertEquals("مکث", shown().actions[0].title.toString());
        assertEquals("پایان", shown().actions[1].title.toString());
        idleFor(10000);
        assertEquals(report(10, false), reports.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void pauseResumeStopAndCompletion() throws Exception {
        command("START", "a b");
        idleFor(3000);
        Intent pause = shadowOf(shown().actions[0].actionIntent).getSavedIntent();
        controller.withIntent(pause).startCommand(0, 2);
        assertFalse(player.isPlaying());
        assertEquals(PAUSED, text());
        assertEquals(report(2, false), reports.poll(5, TimeUnit.SECONDS));
        command("RESUME", null);
        assertTrue(player.isPlaying());
        command("STOP", null);
        assertEquals(report(2, false), reports.poll(5, TimeUnit.SECONDS));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf() && shadowOf(controller.get()).isForegroundStopped());
        assertEquals(ShadowMediaPlayer.State.END, ((ShadowMediaPlayer) Shadow.extract(player)).getState());

        controller = null;
        command("START", "a b");
        idleFor(16000);
        assertEquals(report(10, false), reports.poll(5, TimeUnit.SECONDS));
        assertEquals(report(15, true), reports.poll(5, TimeUnit.SECONDS));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf() && shadowOf(controller.get()).isForegroundStopped());
        assertNull(reports.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void startWithoutTrackCookieOrIntentStops() throws Exception {
        command("START", null);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        CookieManager.getInstance().removeAllCookies(null);
        controller = null;
        command("START", "a b");
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller = Robolectric.buildService(SandygramService.class).create();
        controller.get().onStartCommand(null, 0, 1);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertNull(player);
        assertNull(reports.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void audioFocusDucksPausesAndResumes() throws Exception {
        command("START", "a b");
        idleFor(1000);
        AudioManager audio = App.application().getSystemService(AudioManager.class);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        ShadowMediaPlayer shadow = Shadow.extract(player);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.25f, shadow.getLeftVolume(), 0f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, shadow.getLeftVolume(), 0f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(player.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(player.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(player.isPlaying());

        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        command("RESUME", null);
        assertFalse(player.isPlaying());
        assertEquals("برای پخش، صدای برنامهٔ دیگر را متوقف کن", text());
    }
}
