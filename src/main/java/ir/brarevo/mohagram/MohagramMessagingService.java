/*
 * Receives Firebase pushes and turns each one into a single generic notification.
 * onMessageReceived drops a push when notifications are not permitted, when its event_id was
 * already seen, or when it belongs to the room currently on screen. Otherwise it picks a channel
 * through channel() and posts a notification that opens MainActivity with extras naming the room.
 * State shared with the rest of the app goes through the mohagram_native preferences and
 * MainActivity.messageUiVisible.
 */
package ir.brarevo.mohagram;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;

import org.json.JSONObject;

public class MohagramMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        SharedPreferences preferences = getSharedPreferences("mohagram_native", MODE_PRIVATE);
        // The token is only saved here; nothing in this class sends it anywhere.
        preferences.edit().putString("fcm_pending_token", token).apply();
    }

    static String channel(Context context) {
        return channel(context, "messages");
    }

    /**
     * Sound is on only if the enabled, messages and category flags and a volume above zero all
     * hold. Missing keys default to true and volume 0.3, and unparsable JSON falls back to
     * enabled. For example, {"groups":false} with category groups selects the quiet channel. A
     * channel's sound cannot change after creation, so the two states use separate fixed ids.
     */
    static String channel(Context context, String category) {
        boolean enabled = true;
        try {
            SharedPreferences preferences = context.getSharedPreferences("mohagram_native", MODE_PRIVATE);
            JSONObject settings = new JSONObject(preferences.getString("native_sound_settings", "{}"));
            enabled = settings.optBoolean("enabled", true) && settings.optBoolean("messages", true)
                    && settings.optBoolean(category, true) && settings.optDouble("volume", 0.3D) > 0;
        } catch (Exception ignored) {
            enabled = true;
        }
        AudioManager audio = (AudioManager) context.getSystemService(AUDIO_SERVICE);
        boolean nativeSound = enabled && audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
        String id = nativeSound ? "brarevo_messages_v120" : "brarevo_messages_quiet_v120";
        // Channels exist only from API 26. Below that, only the id is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(id,
                    nativeSound ? "پیام‌های موحانت" : "پیام‌های بی‌صدای موحانت",
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(nativeSound
                            ? Uri.parse("android.resource://" + context.getPackageName() + "/"
                                    + R.raw.notification)
                            : null,
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build());
            channel.enableVibration(false);
            manager.createNotificationChannel(channel);
        }
        return id;
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Without POST_NOTIFICATIONS on API 33 and later, the push is dropped before its event id
        // is recorded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) return;
        String eventId = message.getData().get("event_id");
        SharedPreferences preferences = getSharedPreferences("mohagram_native", MODE_PRIVATE);
        // push_recent_ids is a comma-wrapped list such as ",12,34,", so checking for ",12,"
        // matches whole ids only. Past 2000 characters, the list is cut at the first comma found
        // from length minus 1500. A 2010-character list is searched from index 510, which keeps
        // the newest ids and the leading comma.
        if (eventId != null && eventId.matches("[0-9]{1,20}")) {
            String recent = preferences.getString("push_recent_ids", ",");
            if (recent.contains("," + eventId + ",")) return;
            String updated = recent + eventId + ",";
            if (updated.length() > 2000) {
                updated = updated.substring(updated.indexOf(',', updated.length() - 1500));
            }
            preferences.edit().putString("push_recent_ids", updated).apply();
        }
        String messageRoomId = message.getData().get("room_id");
        // Suppressed only when the app reports this exact room open and in the foreground, with
        // the visibility stamp less than 30 seconds old.
        boolean visibleRoom = MainActivity.messageUiVisible
                && messageRoomId != null
                && !messageRoomId.isEmpty()
                && messageRoomId.equals(preferences.getString("gapgram_current_room", ""))
                && preferences.getBoolean("gapgram_foreground", false)
                && System.currentTimeMillis() - preferences.getLong("gapgram_visible_at", 0) < 30000;
        if (visibleRoom) return;
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String category = message.getData().get("category");
        // Unknown or missing categories fall back to messages.
        String alertChannel = channel(this, Arrays.asList("private", "groups", "channels", "bots")
                .contains(category) ? category : "messages");
        Intent launch = new Intent(this, MainActivity.class).putExtra("open_messages", true);
        String destination = message.getData().get("destination");
        boolean direct = "mohagram-direct".equals(destination);
        if (direct) launch.putExtra("mohagram_direct_notice", true);
        else if ("mohagram".equals(destination)) launch.putExtra("mohagram_notice", true);
        // Only a 36-character value of hex digits and hyphens is passed on, under
        // mohagram_direct_room for direct pushes and gap_room otherwise.
        if (messageRoomId != null && messageRoomId.matches("[0-9a-fA-F-]{36}")) {
            launch.putExtra(direct ? "mohagram_direct_room" : "gap_room", messageRoomId);
        }
        // A fixed request code with FLAG_UPDATE_CURRENT means each push overwrites the extras of
        // the same PendingIntent, so tapping opens the latest push's room.
        PendingIntent target = PendingIntent.getActivity(
                this,
                77,
                launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // A fixed notification id makes each push replace the previous notification. The text is
        // generic and shows nothing from the push data.
        manager.notify(1103, new NotificationCompat.Builder(this, alertChannel)
                .setSmallIcon(android.R.drawable.ic_dialog_email)
                .setContentTitle("موحاگرام")
                .setContentText("پیام یا اعلان تازه‌ای داری؛ برای مشاهده وارد حساب شو.")
                .setContentIntent(target)
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .build());
    }
}
