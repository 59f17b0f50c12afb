package ir.brarevo.mohagram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnTheWebAppWithTheBridgeAndTracksVisibility() {
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        MainActivity activity = launcher.get();
        assertEquals("https://backend.example/", shadowOf(App.webView(activity)).getLastLoadedUrl());
        assertTrue(App.webView(activity).getSettings().getJavaScriptEnabled());
        assertNotNull(App.bridge(activity));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(MainActivity.messageUiVisible);
        launcher.pause();
        assertFalse(MainActivity.messageUiVisible);
        launcher.resume();
        assertTrue(MainActivity.messageUiVisible);

        String room = "0123456789abcdef0123456789abcdef0123";
        MainActivity tapped = App.start(new Intent(App.application(), MainActivity.class)
                .putExtra("open_messages", true).putExtra("gap_room", room).putExtra("mohagram_notice", true)).get();
        assertEquals("https://backend.example/gapgram?gap_room=" + room + "&mohagram_notice=true",
                shadowOf(App.webView(tapped)).getLastLoadedUrl());
    }
}
