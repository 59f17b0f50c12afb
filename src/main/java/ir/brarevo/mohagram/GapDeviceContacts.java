/*
 * Connects a web page in a WebView to the device contact list. It checks that the page's URL has
 * the configured scheme and host and an allowed path, may show a confirmation dialog, requests
 * READ_CONTACTS, reads contacts on a background thread and posts a JSON message back to the page.
 * Only one request is pending at a time, held in pendingView, pendingId and pendingMode. Every
 * outcome goes through finish, which clears that state with cancel before replying. The host
 * activity must forward permission results to onPermissionResult and call close when done.
 */
package ir.brarevo.mohagram;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.webkit.WebMessage;
import android.webkit.WebView;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class GapDeviceContacts implements AutoCloseable {

    /**
     * MANUAL and AUTO read contacts and are allowed only on the gapgram path. PERMISSION only
     * obtains the permission and is allowed on the root or world path. AUTO never prompts: it
     * reads if the permission is already granted and replies denied otherwise.
     */
    enum Mode {
        MANUAL,
        PERMISSION,
        AUTO
    }

    private static final String PERMISSION = Manifest.permission.READ_CONTACTS;
    private static final int REQUEST_PERMISSION = 4112;

    private final Activity activity;
    private final Uri origin;
    /**
     * A single thread, so contact reads never overlap and never run on the UI thread; close shuts
     * it down.
     */
    private final ExecutorService reader = Executors.newSingleThreadExecutor();
    private WebView pendingView;
    private String pendingId;
    private Mode pendingMode;
    private AlertDialog confirmation;
    /**
     * Set between requestPermissions and onPermissionResult; while it is true, new requests get a
     * busy reply.
     */
    private boolean permissionPending;

    GapDeviceContacts(Activity activity, String brarevoUrl) {
        this.activity = activity;
        this.origin = Uri.parse(brarevoUrl);
    }

    boolean hasPermission() {
        return activity.checkSelfPermission(PERMISSION) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean allows(WebView view, Mode mode) {
        String currentUrl = view.getUrl();
        if (currentUrl == null) return false;
        Uri url = Uri.parse(currentUrl);
        if (!origin.getScheme().equals(url.getScheme()) || !origin.getHost().equals(url.getHost())) {
            return false;
        }
        int port = url.getPort();
        if (port != -1 && port != 443) return false;
        String path = url.getPath();
        if (mode == Mode.PERMISSION) {
            return "/".equals(path) || "/world".equals(path) || "/world/".equals(path);
        }
        return "/gapgram".equals(path) || "/gapgram/".equals(path);
    }

    void request(WebView view, String requestId, Mode mode, boolean confirmed) {
        // The id must be exactly 32 lowercase hex characters. Malformed ids, pages that fail
        // allows and a destroyed activity are dropped without any reply.
        if (requestId == null || !requestId.matches("[a-f0-9]{32}") || !allows(view, mode) || activity.isDestroyed()) return;
        // A second request gets busy and leaves the pending one untouched.
        if (permissionPending || pendingView != null) {
            reply(view, requestId, mode, "busy", null);
            return;
        }
        // Pending state is set before any branch because finish accepts a completion only when
        // pendingView and pendingId match.
        pendingView = view;
        pendingId = requestId;
        pendingMode = mode;
        if (mode == Mode.AUTO) {
            if (hasPermission()) readAsync(view, requestId);
            else finish(view, requestId, "denied", null);
            return;
        }
        if (mode == Mode.PERMISSION && hasPermission()) {
            finish(view, requestId, "granted", null);
            return;
        }
        // When confirmed is true the dialog is skipped.
        if (confirmed) continueRequest(view, requestId);
        else confirmRequest(view, requestId, mode);
    }

    private void continueRequest(WebView view, String requestId) {
        // Ignores a late dialog callback after cancel, or one for a request other than the current
        // one.
        if (pendingView != view || !requestId.equals(pendingId)) return;
        // The page may have navigated away while the dialog was open, so the URL is checked again.
        if (!allows(view, pendingMode)) {
            finish(view, requestId, "cancelled", null);
            return;
        }
        if (!hasPermission()) {
            // The request stays pending; onPermissionResult completes it.
            permissionPending = true;
            activity.requestPermissions(new String[] { PERMISSION }, REQUEST_PERMISSION);
            return;
        }
        if (pendingMode == Mode.PERMISSION) finish(view, requestId, "granted", null);
        else readAsync(view, requestId);
    }

    private void confirmRequest(WebView view, String requestId, Mode mode) {
        // Continue clears confirmation before proceeding, so a later cancel does not dismiss a
        // dialog that is already closed. The negative button and back-cancel both reply cancelled.
        confirmation = new AlertDialog.Builder(activity)
                .setTitle("مخاطبین گوشی")
                .setMessage(mode == Mode.PERMISSION
                        ? "می‌خواهی مخاطبین گوشی پس از ورود به بخش مخاطبین گپ‌گرام نمایش داده شوند؟"
                        : "مخاطبین گوشی را در گپ‌گرام نمایش می‌دهی؟")
                .setPositiveButton("ادامه", (dialog, which) -> {
                    confirmation = null;
                    continueRequest(view, requestId);
                })
                .setNegativeButton("انصراف", (dialog, which) -> finish(view, requestId, "cancelled", null))
                .setOnCancelListener(dialog -> finish(view, requestId, "cancelled", null))
                .create();
        confirmation.show();
    }

    /**
     * Returns true only for this class's request code, so the caller can stop dispatching. The
     * grant is re-read with hasPermission rather than taken from the results. allows is checked
     * again because the page may have changed during the system dialog.
     */
    boolean onPermissionResult(int requestCode) {
        if (requestCode != REQUEST_PERMISSION) return false;
        permissionPending = false;
        WebView view = pendingView;
        String requestId = pendingId;
        // pendingView is null if the request was cancelled in the meantime, and then nothing is
        // sent.
        if (view != null) {
            if (hasPermission() && allows(view, pendingMode)) {
                if (pendingMode == Mode.PERMISSION) finish(view, requestId, "granted", null);
                else readAsync(view, requestId);
            } else {
                finish(view, requestId, "denied", null);
            }
        }
        return true;
    }

    /**
     * Drops the pending request without replying, and only for the view that owns it. It is used
     * by finish and by close.
     */
    void cancel(WebView view) {
        if (pendingView != view) return;
        pendingView = null;
        pendingId = null;
        pendingMode = null;
        if (confirmation != null) {
            AlertDialog dialog = confirmation;
            confirmation = null;
            dialog.dismiss();
        }
    }

    private void readAsync(WebView view, String requestId) {
        // Results come back through runOnUiThread because finish touches the pending state and the
        // WebView. A SecurityException, for example from a permission revoked mid-read, maps to
        // denied; any other failure maps to error.
        reader.execute(() -> {
            try {
                JSONArray contacts = read(activity.getContentResolver());
                activity.runOnUiThread(() -> finish(view, requestId, "ok", contacts));
            } catch (Exception error) {
                String status = error instanceof SecurityException ? "denied" : "error";
                activity.runOnUiThread(() -> finish(view, requestId, status, null));
            }
        });
    }

    private void finish(WebView view, String requestId, String status, JSONArray contacts) {
        // Stale completions are dropped, such as a read that finishes after the request was
        // cancelled or replaced.
        if (pendingView != view || !requestId.equals(pendingId)) return;
        Mode mode = pendingMode;
        cancel(view);
        // Contacts are not sent if the permission was revoked after reading; denied is sent
        // instead.
        if (contacts != null && !hasPermission()) {
            reply(view, requestId, mode, "denied", null);
            return;
        }
        reply(view, requestId, mode, status, contacts);
    }

    private void reply(WebView view, String requestId, Mode mode, String status, JSONArray contacts) {
        // The URL is checked again at send time, and postWebMessage delivers only to a page whose
        // origin matches origin.
        if (activity.isDestroyed() || !allows(view, mode)) return;
        try {
            JSONObject payload = new JSONObject()
                    .put("type", "brarevo:gap-device-contacts")
                    .put("request", requestId)
                    .put("status", status);
            if (contacts != null) payload.put("contacts", contacts);
            view.postWebMessage(new WebMessage(payload.toString()), origin);
        } catch (JSONException | IllegalStateException ignored) {
            // Failures to build or deliver the message are ignored.
        }
    }

    /**
     * Runs two queries. The first builds an entry for each contact, keyed by _ID, in query order
     * with an empty tel array. The second appends each phone number to its contact, skipping
     * numbers whose contact is unknown or null. A contact with no numbers keeps an empty tel
     * array, for example [{"name":"A","tel":["1","2"]},{"name":"","tel":[]}]. A null cursor
     * throws, which readAsync reports as error.
     */
    private static JSONArray read(ContentResolver resolver) throws JSONException {
        Map<Long, JSONObject> byId = new LinkedHashMap<>();
        String[] contactColumns = { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME };
        try (Cursor cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, contactColumns, null, null, null)) {
            if (cursor == null) throw new IllegalStateException("Contacts unavailable");
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                byId.put(id, new JSONObject()
                        .put("name", cursor.isNull(1) ? "" : cursor.getString(1))
                        .put("tel", new JSONArray()));
            }
        }

        String[] phoneColumns = {
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.NUMBER
        };
        try (Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                phoneColumns, null, null, null)) {
            if (cursor == null) throw new IllegalStateException("Contact numbers unavailable");
            while (cursor.moveToNext()) {
                JSONObject contact = byId.get(cursor.getLong(0));
                if (contact == null || cursor.isNull(1)) continue;
                contact.getJSONArray("tel").put(cursor.getString(1));
            }
        }
        return new JSONArray(byId.values());
    }

    /**
     * Cancels any pending request without replying, then interrupts a read in progress through
     * shutdownNow.
     */
    @Override
    public void close() {
        WebView view = pendingView;
        if (view != null) cancel(view);
        reader.shutdownNow();
    }
}
