/*
 * Base for the app's Robolectric tests. Before each test it builds and resumes a fresh PRSActivity
 * and looks up its frames. The exec helpers call a frame's bridge object directly, as that frame's
 * page would, and then drain the main looper so that posted work has run before the test reads
 * what RecordingWebView recorded. Every call uses the callback id "cb", which callback builds the
 * expected reply script around.
 */
package com.valbetor.valbetor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;

import uk.co.dorrenor.savannah.WebViewManager;

/** Starts PRSActivity and calls its frames' bridges as their pages would. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public abstract class AppTest {
    /**
     * Plugin names as the frames register them; they are passed as exec's pluginName.
     */
    static final String SETTINGS = "com.mubaloo.prs.settings";
    static final String NAVIGATION = "com.mubaloo.prs.navigation";
    static final String BROADCAST = "com.mubaloo.prs.broadcast";
    static final String DIALOG = "com.mubaloo.prs.dialog";
    static final String ALERT = "com.mubaloo.prs.alert";
    static final String BROWSER = "com.mubaloo.prs.browser";
    static final String AUTH = "com.mubaloo.prs.auth";
    static final String ANALYTICS = "com.mubaloo.prs.analytics";

    PRSActivity activity;
    Map<String, HybridWebView> frames;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(PRSActivity.class).setup().get();
        frames = Launcher.frames(activity);
    }

    boolean exec(HybridWebView webView, String plugin, String action, String args) {
        WebViewManager bridge = (WebViewManager) shadowOf(webView).getJavascriptInterface("savannah");
        boolean handled = bridge.exec(plugin, action, args, "cb");
        // Runs whatever the call posted to the main looper, so the scripts that work evaluates are
        // recorded before the test checks them.
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    boolean exec(String frame, String plugin, String action, String args) {
        return exec(frames.get(frame), plugin, action, args);
    }

    static List<String> scripts(HybridWebView webView) {
        return ((RecordingWebView) Shadow.extract(webView)).scripts;
    }

    List<String> scripts(String frame) {
        return scripts(frames.get(frame));
    }

    static String callback(boolean ok, String result) {
        // keepCallback is always false here, so these expected replies only match one-shot
        // answers.
        return "window.nativePlugins.callback(\"cb\", " + ok + ", " + result + ", false);";
    }

    static List<String> hits() {
        List<String> hits = new ArrayList<String>();
        // The analytics stub logs each hit under this tag as "hit " followed by its fields sorted
        // by key, and the list keeps them in the order they were sent.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EasyTracker")) {
            hits.add(item.msg);
        }
        return hits;
    }
}
