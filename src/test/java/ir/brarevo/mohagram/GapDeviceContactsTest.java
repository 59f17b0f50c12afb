package ir.brarevo.mohagram;

import static android.Manifest.permission.READ_CONTACTS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = App.RecordingWebView.class)
public class GapDeviceContactsTest {
    private static final String ID = "0123456789abcdef0123456789abcdef";
    private static final String REPLY = "https://backend.example {\"type\":\"brarevo:gap-device-contacts\",\"request\":\""
            + ID + "\",\"status\":";
    private static final String CONTACTS = REPLY
            + "\"ok\",\"contacts\":[{\"name\":\"A\",\"tel\":[\"1\",\"2\"]},{\"name\":\"\",\"tel\":[]}]}";

    /** The device's contacts: A with two numbers, a contact without a name, an unknown and a null number. */
    public static class Contacts extends ContentProvider {
        static boolean unavailable;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (unavailable) return null;
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                cursor.addRow(new Object[] { 1L, "A" });
                cursor.addRow(new Object[] { 2L, null });
            } else {
                cursor.addRow(new Object[] { 1L, "1" });
                cursor.addRow(new Object[] { 9L, "9" });
                cursor.addRow(new Object[] { 2L, null });
                cursor.addRow(new Object[] { 1L, "2" });
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        Contacts.unavailable = false;
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        controller = App.start(new Intent());
        activity = controller.get();
    }

    private void request(String page, String mode) {
        App.webView(activity).loadUrl(page.startsWith("http") ? page : SandygramService.API_ROOT + page);
        App.bridge(activity).deviceContacts(ID, mode, false);
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Clicks a button of the latest dialog; the dialog delivers the click through the UI thread. */
    private void click(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the system's permission request as its dialog would. */
    private void answer(boolean granted) {
        if (granted) shadowOf(App.application()).grantPermissions(READ_CONTACTS);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent()
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] { READ_CONTACTS })
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {
                                granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED }));
    }

    /** Runs the UI thread until `count` replies have come from the reader thread, 5 s at most. */
    private List<String> replies(int count) throws InterruptedException {
        for (int i = 0; i < 500 && App.messages(activity).size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return App.messages(activity);
    }

    @Test
    public void manualReadsContactsAfterConfirmationAndPermission() throws Exception {
        request("/gapgram", "MANUAL");
        click(DialogInterface.BUTTON_POSITIVE);
        answer(true);
        assertEquals(List.of(CONTACTS), replies(1));
    }

    @Test
    public void permissionAsksOnceThenIsGrantedAtOnce() throws Exception {
        request("/", "PERMISSION");
        click(DialogInterface.BUTTON_POSITIVE);
        answer(true);
        ShadowAlertDialog.reset();
        request("/world", "PERMISSION");
        assertNull(dialog());
        assertEquals(List.of(REPLY + "\"granted\"}", REPLY + "\"granted\"}"), replies(2));
    }

    @Test
    public void autoReadsOnlyWhenHeldAndNeverAsks() throws Exception {
        request("/gapgram", "AUTO");
        shadowOf(App.application()).grantPermissions(READ_CONTACTS);
        request("/gapgram/", "AUTO");
        assertNull(dialog());
        assertEquals(List.of(REPLY + "\"denied\"}", CONTACTS), replies(2));
    }

    @Test
    public void dialogCancelledOrBusy() throws Exception {
        request("/gapgram", "MANUAL");
        App.bridge(activity).deviceContacts(ID, "AUTO", false);
        click(DialogInterface.BUTTON_NEGATIVE);
        request("/gapgram", "MANUAL");
        dialog().cancel();
        assertEquals(List.of(REPLY + "\"busy\"}", REPLY + "\"cancelled\"}", REPLY + "\"cancelled\"}"), replies(3));
    }

    @Test
    public void requestsOutsideTheRulesGetNoReply() throws Exception {
        App.webView(activity).loadUrl(SandygramService.API_ROOT + "/gapgram");
        App.bridge(activity).deviceContacts(ID.toUpperCase(), "AUTO", false);
        request("/world", "AUTO");
        request("/gapgram", "PERMISSION");
        request("https://other.example/gapgram", "AUTO");
        request("https://backend.example:8443/gapgram", "AUTO");
        request("http://backend.example/gapgram", "AUTO");
        // The page navigates away while the dialog is open: the request ends unanswered.
        request("/gapgram", "MANUAL");
        AlertDialog first = dialog();
        App.webView(activity).loadUrl(SandygramService.API_ROOT + "/world");
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(replies(0).isEmpty());
        // A new request is then taken.
        request("/gapgram", "MANUAL");
        assertTrue(dialog() != first && dialog().isShowing());
    }

    @Test
    public void deniedRevokedOrUnreadable() throws Exception {
        request("/gapgram", "MANUAL");
        click(DialogInterface.BUTTON_POSITIVE);
        answer(false);
        assertEquals(1, replies(1).size());
        shadowOf(App.application()).grantPermissions(READ_CONTACTS);
        request("/gapgram", "AUTO");
        shadowOf(App.application()).denyPermissions(READ_CONTACTS);
        assertEquals(2, replies(2).size());
        shadowOf(App.application()).grantPermissions(READ_CONTACTS);
        Contacts.unavailable = true;
        request("/gapgram", "AUTO");
        assertEquals(List.of(REPLY + "\"denied\"}", REPLY + "\"denied\"}", REPLY + "\"error\"}"), replies(3));
    }

    @Test
    public void closeDropsThePendingRequest() throws Exception {
        request("/gapgram", "MANUAL");
        controller.pause().stop().destroy();
        assertFalse(dialog().isShowing());
        assertTrue(replies(0).isEmpty());
    }
}
