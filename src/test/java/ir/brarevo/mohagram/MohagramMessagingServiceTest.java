package ir.brarevo.mohagram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MohagramMessagingServiceTest {
    private static final String ROOM = "0123456789abcdef0123456789abcdef0123";
    private static final String SOUND = "brarevo_messages_v120";
    private static final String QUIET = "brarevo_messages_quiet_v120";

    private ActivityController<MainActivity> app;
    private MainActivity.Bridge page;
    private MohagramMessagingService service;
    private NotificationManager notifications;
    private SharedPreferences preferences;

    @Before
    public void start() {
        app = App.start(new Intent());
        page = App.bridge(app.get());
        service = Robolectric.buildService(MohagramMessagingService.class).create().get();
        notifications = App.application().getSystemService(NotificationManager.class);
        preferences = App.application().getSharedPreferences("mohagram_native", Context.MODE_PRIVATE);
    }

    /** Hands the service a data push as Firebase does, and returns the notification it shows, or null. */
    private Notification push(String eventId, String roomId, String category, String destination) {
        // Robolectric merges the extras of an updated PendingIntent where Android replaces them,
        // so each push starts from a new one.
        Notification last = shadowOf(notifications).getNotification(1103);
        if (last != null) last.contentIntent.cancel();
        notifications.cancelAll();
        Bundle data = new Bundle();
        data.putString("event_id", eventId);
        data.putString("room_id", roomId);
        data.putString("category", category);
        data.putString("destination", destination);
        service.onMessageReceived(new RemoteMessage(data));
        return shadowOf(notifications).getNotification(1103);
    }

    private static Intent tap(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void newTokenReachesThePage() {
        service.onNewToken("token-1");
        assertEquals("token-1", page.pushToken());
    }

    @Test
    public void pushShowsGenericNotificationWhoseTapOpensTheRoom() {
        Notification shown = push("1", ROOM, "private", null);
        assertEquals(SOUND, shown.getChannelId());
        assertEquals("موحاگرام", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("android.resource://ir.brarevo.mohagram/" + R.raw.notification,
                notifications.getNotificationChannel(SOUND).getSound().toString());
        MainActivity opened = App.start(tap(shown)).get();
        assertEquals("https://backend.example/gapgram?gap_room=" + ROOM,
                shadowOf(App.webView(opened)).getLastLoadedUrl());
    }

    @Test
    public void tapExtrasFollowTheDestination() {
        Intent direct = tap(push("2", ROOM, null, "mohagram-direct"));
        assertEquals(ROOM, direct.getStringExtra("mohagram_direct_room"));
        assertTrue(direct.getBooleanExtra("mohagram_direct_notice", false));
        assertFalse(direct.hasExtra("gap_room"));
        Intent notice = tap(push("3", ROOM, null, "mohagram"));
        assertTrue(notice.getBooleanExtra("mohagram_notice", false));
        assertEquals(ROOM, notice.getStringExtra("gap_room"));
        Intent odd = tap(push("4", "../" + ROOM.substring(3), null, null));
        assertTrue(odd.getBooleanExtra("open_messages", false));
        assertFalse(odd.hasExtra("gap_room"));
    }

    @Test
    public void channelFollowsSoundSettingsAndRinger() {
        page.soundSettings("{\"groups\":false,\"bogus\":false}");
        assertEquals(QUIET, push("5", ROOM, "groups", null).getChannelId());
        assertEquals(SOUND, push("6", ROOM, "private", null).getChannelId());
        assertEquals(SOUND, push("7", ROOM, "bogus", null).getChannelId());
        page.soundSettings("{\"volume\":0}");
        assertEquals(QUIET, MohagramMessagingService.channel(service));
        page.soundSettings("{not json");
        assertEquals(SOUND, MohagramMessagingService.channel(service));
        service.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        assertEquals(QUIET, MohagramMessagingService.channel(service));
        assertNull(notifications.getNotificationChannel(QUIET).getSound());
    }

    @Test
    public void pushDroppedWithoutPermissionOrWhenRepeated() {
        shadowOf(App.application()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertNull(push("8", ROOM, null, null));
        shadowOf(App.application()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(push("8", ROOM, null, null) != null);
        assertNull(push("8", ROOM, null, null));

        StringBuilder recent = new StringBuilder(",");
        for (int id = 1000; id < 1500; id++) recent.append(id).append(',');
        preferences.edit().putString("push_recent_ids", recent.toString()).commit();
        push("9", ROOM, null, null);
        String kept = preferences.getString("push_recent_ids", "");
        assertTrue(kept.length() <= 2000 && kept.startsWith(",1") && kept.endsWith(",1499,9,"));
        assertFalse(kept.contains(",1000,"));
    }

    @Test
    public void roomOnScreenIsNotShownWhileFreshAndResumed() {
        page.reportRoom(ROOM, true);
        assertNull(push("10", ROOM, null, null));
        assertTrue(push("11", ROOM.replace('0', 'f'), null, null) != null);
        app.pause();
        assertTrue(push("12", ROOM, null, null) != null);
        app.resume();
        preferences.edit().putLong("gapgram_visible_at", System.currentTimeMillis() - 31000).commit();
        assertTrue(push("13", ROOM, null, null) != null);
    }
}
