/*
 * Runs Start's two tests through JUnitCore from a main method, so the app can be started under
 * Robolectric and its result printed without a test report. The process exits 0 only when both
 * tests pass. Each test builds the activity for its device configuration, then prints every
 * frame's last loaded url and the action bar's title. frames is shared with AppTest: it looks up
 * the four frame view ids and keys each web view by the name of the bridge object its page sees.
 */
package com.valbetor.valbetor;

import static org.robolectric.Shadows.shadowOf;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import uk.co.dorrenor.savannah.WebViewManager;

/**
 * Starts PRSActivity under Robolectric as Android would (created, started, resumed), on a phone and
 * on a tablet (sw600dp), and prints each frame with the page it loaded and the action bar's title.
 * Run it with: mvn -B -q test-compile exec:exec
 */
public class Launcher {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // A nonzero exit code lets the calling build step fail when a start throws.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Name order runs phone before tablet, so the printed blocks come out in the same order on
     * every run.
     */
    @RunWith(RobolectricTestRunner.class)
    @FixMethodOrder(MethodSorters.NAME_ASCENDING)
    public static class Start {
        @Test
        public void phone() {
            start("Phone");
        }

        /**
         * The sw600dp qualifier makes the activity lay out its tablet frames, side included.
         */
        @Test
        @Config(qualifiers = "sw600dp")
        public void tablet() {
            start("Tablet (sw600dp)");
        }

        private static void start(String device) {
            PRSActivity activity = Robolectric.buildActivity(PRSActivity.class).setup().get();
            System.out.println(device + ":");
            for (Map.Entry<String, HybridWebView> frame : frames(activity).entrySet()) {
                System.out.println("  frame " + frame.getKey() + ": " + shadowOf(frame.getValue()).getLastLoadedUrl());
            }
            System.out.println("  action bar title: " + activity.getSupportActionBar().getTitle());
        }
    }

    /** The activity's frames by their managers' names, found as a page's bridge finds them. */
    static Map<String, HybridWebView> frames(PRSActivity activity) {
        Map<String, HybridWebView> frames = new LinkedHashMap<String, HybridWebView>();
        // The order of these ids fixes the map's order, which the tests' key lists check. An id
        // missing from the layout gives null and is skipped, as side_webview is on a phone.
        for (int id : new int[] {R.id.content_webview, R.id.tabs_webview, R.id.left_drawer, R.id.side_webview}) {
            HybridWebView webView = (HybridWebView) activity.findViewById(id);
            if (webView != null) {
                WebViewManager manager = (WebViewManager) shadowOf(webView).getJavascriptInterface("savannah");
                // If two frames had the same manager name, only the later would be kept.
                frames.put(manager.getName(), webView);
            }
        }
        return frames;
    }
}
