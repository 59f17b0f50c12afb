package ir.brarevo.mohagram;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebMessage;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/** Test helper: starts MainActivity as the system does and reaches its WebView and bridge. */
final class App {

    /** Records what the app posts to the page, as "origin data". */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        final List<String> messages = new ArrayList<>();

        @Implementation
        protected void postWebMessage(WebMessage message, Uri targetOrigin) {
            messages.add(targetOrigin + " " + message.getData());
        }
    }

    static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    /** Grants POST_NOTIFICATIONS first, so the start asks for no permission. */
    static ActivityController<MainActivity> start(Intent intent) {
        shadowOf(application()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static WebView webView(MainActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static MainActivity.Bridge bridge(MainActivity activity) {
        return (MainActivity.Bridge) shadowOf(webView(activity)).getJavascriptInterface("MohagramNative");
    }

    static List<String> messages(MainActivity activity) {
        RecordingWebView shadow = Shadow.extract(webView(activity));
        return shadow.messages;
    }
}
