/*
 * Runs under sw600dp qualifiers, where PRSActivity builds four frames, side included. It checks
 * what differs from a phone: the settings answer, the side view's width, and the dialog plugin
 * that shows a page in its own web view. One test narrows the qualifiers further to a large
 * tablet.
 */
package com.valbetor.valbetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.DialogFragment;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** What a tablet's two panes change. */
@Config(qualifiers = "sw600dp")
public class TabletTest extends AppTest {

    @Test
    public void startsTheTwoPaneFrames() {
        // side comes last, following the id order in Launcher.frames, and main and side load
        // tablet pages.
        assertEquals(Arrays.asList("main", "tabs", "nav", "side"), Arrays.asList(frames.keySet().toArray()));
        assertEquals("file:///android_asset/www/tablet-main/tablet-main.html", shadowOf(frames.get("main")).getLastLoadedUrl());
        assertEquals("file:///android_asset/www/tablet-side/tablet-side.html", shadowOf(frames.get("side")).getLastLoadedUrl());
    }

    @Test
    public void smallTabletsGetSmallTouchTargets() {
        // At sw600dp settings adds smallTouchTargets true. At sw800dp the key is left out rather
        // than set to false.
        exec("main", SETTINGS, "get", "[]");
        assertEquals(Arrays.asList(callback(true,
                "{\"layoutType\":\"TABLET\",\"smallTouchTargets\":true,\"platform\":\"ANDROID\",\"appVersion\":\"1.0\"}")), scripts("main"));
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp")
    public void largeTabletsDont() {
        exec("main", SETTINGS, "get", "[]");
        assertEquals(Arrays.asList(callback(true, "{\"layoutType\":\"TABLET\",\"platform\":\"ANDROID\",\"appVersion\":\"1.0\"}")),
                scripts("main"));
    }

    @Test
    public void routesShowAndHideTheSideView() {
        // showSideView true gives the side frame a width of 320 and the divider a width of 1;
        // false collapses both to 0.
        exec("main", NAVIGATION, "navigate", "[{\"fragment\":\"home\",\"options\":{\"showSideView\":true}}]");
        assertEquals(320, activity.findViewById(R.id.side_frame).getLayoutParams().width);
        assertEquals(1, activity.findViewById(R.id.pane_divider).getLayoutParams().width);
        exec("main", NAVIGATION, "navigate", "[{\"fragment\":\"home\",\"options\":{\"showSideView\":false}}]");
        assertEquals(0, activity.findViewById(R.id.side_frame).getLayoutParams().width);
        assertEquals(0, activity.findViewById(R.id.pane_divider).getLayoutParams().width);
    }

    @Test
    public void dialogShowsItsPageAndItsPageDismissesIt() {
        // The dialog page's url is the www asset folder plus path and fragment. That page gets its
        // own bridge, so exec is called on its web view rather than on a named frame.
        assertTrue(exec("side", DIALOG, "show", "[{\"path\":\"tablet-side/\",\"fragment\":\"dialog.html\"}]"));
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        HybridWebView page = (HybridWebView) dialog.getView().findViewById(R.id.dialog_webview);
        assertEquals("file:///android_asset/www/tablet-side/dialog.html", shadowOf(page).getLastLoadedUrl());

        assertTrue(exec(page, NAVIGATION, "ready", "[]"));
        assertNull(dialog.getView().findViewById(R.id.dialog_progress_spinner));
        // The back key leaves the dialog showing; only the page's dismiss call removes the
        // fragment.
        dialog.getDialog().onBackPressed();
        assertTrue(dialog.getDialog().isShowing());
        assertTrue(exec(page, DIALOG, "dismiss", "[]"));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    @Test
    public void dialogPagesOutsideWwwAreRefused() {
        // Paths that climb out of www, written plainly or percent-encoded, never create a dialog
        // fragment.
        for (String path : new String[] {"../", "tablet-side/../../", "%2e%2e/"}) {
            exec("side", DIALOG, "show", "[{\"path\":\"" + path + "\",\"fragment\":\"secret.html\"}]");
            assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
        }
    }
}
