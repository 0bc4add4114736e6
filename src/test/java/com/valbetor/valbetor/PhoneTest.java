/*
 * Drives a phone-sized PRSActivity through each plugin the way its pages would, by calling a
 * frame's bridge. It then checks the scripts every frame evaluated, the views and action bar the
 * call changed, the intents it started and the logged analytics hits. The frames are main, tabs
 * and nav. Each test starts from a fresh activity, so the recorded scripts hold only what that
 * test caused.
 */
package com.valbetor.valbetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.webkit.CookieManager;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** What the app does on a phone, started from a page's call or from the user's tap or key. */
public class PhoneTest extends AppTest {

    @Test
    public void startsTheOnePaneFrames() {
        // Key order follows the id order in Launcher.frames, not creation order; a phone has no
        // side frame.
        assertEquals(Arrays.asList("main", "tabs", "nav"), Arrays.asList(frames.keySet().toArray()));
        assertEquals("file:///android_asset/www/phone/phone.html", shadowOf(frames.get("main")).getLastLoadedUrl());
        assertEquals("file:///android_asset/www/tabs/tabs.html", shadowOf(frames.get("tabs")).getLastLoadedUrl());
        assertEquals("file:///android_asset/www/nav/nav.html", shadowOf(frames.get("nav")).getLastLoadedUrl());
    }

    @Test
    public void settingsGetAnswersThePage() {
        // settings.get answers only the caller. The result is a JSON object whose keys print in
        // insertion order, which the expected string fixes, and a phone's answer has no
        // smallTouchTargets key.
        assertTrue(exec("tabs", SETTINGS, "get", "[]"));
        assertEquals(Arrays.asList(callback(true, "{\"layoutType\":\"PHONE\",\"platform\":\"ANDROID\",\"appVersion\":\"1.0\"}")),
                scripts("tabs"));
    }

    @Test
    public void navigateRoutesEveryFrameAndAppliesOptions() {
        // A navigate from main gives main a navigated event and then the reply, and gives each
        // other frame a navigate event for the same fragment. Its options set the title, give the
        // tabs frame a height of 44 and unlock the nav drawer.
        assertTrue(exec("main", NAVIGATION, "navigate", "[{\"fragment\":\"home\",\"options\":{\"title\":\"Home\","
                + "\"showTabs\":true,\"enableNavigation\":true}}]"));
        assertEquals(Arrays.asList("window.nativePlugins.HybridNavigation.trigger('navigated', \"home\");", callback(true, "null")),
                scripts("main"));
        assertEquals(Arrays.asList("window.nativePlugins.HybridNavigation.trigger('navigate', \"home\");"), scripts("tabs"));
        assertEquals(Arrays.asList("window.nativePlugins.HybridNavigation.trigger('navigate', \"home\");"), scripts("nav"));
        assertEquals("Home", activity.getSupportActionBar().getTitle());
        assertEquals(44, frames.get("tabs").getLayoutParams().height);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, activity.mDrawerLayout.getDrawerLockMode(frames.get("nav")));

        // Sent from tabs with navigateSelf, the caller gets a navigate event itself, and showTabs
        // false collapses the tabs frame to a height of 0.
        exec("tabs", NAVIGATION, "navigate", "[{\"fragment\":\"tab\",\"navigateSelf\":true,\"options\":{\"showTabs\":false}}]");
        assertTrue(scripts("tabs").contains("window.nativePlugins.HybridNavigation.trigger('navigate', \"tab\");"));
        assertEquals(0, frames.get("tabs").getLayoutParams().height);
    }

    @Test
    public void aRouteFromTheNavFrameClosesTheDrawer() {
        // The activity's drawer is replaced by one that only records closeDrawers, so the test
        // sees the call without a real drawer moving.
        final boolean[] closed = {false};
        activity.mDrawerLayout = new DrawerLayout(activity) {
            @Override
            public void closeDrawers() {
                closed[0] = true;
            }
        };
        exec("main", NAVIGATION, "navigate", "[{\"fragment\":\"home\",\"options\":{}}]");
        assertFalse(closed[0]);
        // Only a navigate sent from the nav frame closes the drawer; the same call from main left
        // it open.
        exec("nav", NAVIGATION, "navigate", "[{\"fragment\":\"about\",\"options\":{}}]");
        assertTrue(closed[0]);

        closed[0] = false;
        // closeNav closes the drawer whichever frame sends it.
        assertTrue(exec("main", NAVIGATION, "closeNav", "[]"));
        assertTrue(closed[0]);
    }

    @Test
    public void backGoesOneRouteBackThenLeavesTheApp() {
        // Routes home and detail are pushed in that order; back takes detail off and navigates
        // main to home, and the task stays in front.
        exec("main", NAVIGATION, "navigate", "[{\"fragment\":\"home\",\"options\":{}}]");
        exec("main", NAVIGATION, "navigate", "[{\"fragment\":\"detail\",\"options\":{}}]");
        scripts("main").clear();
        assertTrue(exec("main", NAVIGATION, "back", "[]"));
        assertEquals("window.nativePlugins.HybridNavigation.trigger('navigate', \"home\");", scripts("main").get(0));
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        // With home navigated to again, the back key moves the task to the back instead of going
        // to a route.
        exec("main", NAVIGATION, "navigate", "[{\"fragment\":\"home\",\"options\":{}}]");
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void readyRemovesTheMainSpinner() {
        // ready from tabs leaves the spinner in place. Only main's ready takes it out of the view
        // tree, so findViewById then gives null.
        exec("tabs", NAVIGATION, "ready", "[]");
        assertTrue(activity.findViewById(R.id.progress_spinner) != null);
        assertTrue(exec("main", NAVIGATION, "ready", "[]"));
        assertNull(activity.findViewById(R.id.progress_spinner));
    }

    @Test
    public void popStateRestoresWhatPushStateSaved() {
        // pushState saves main's current route, home with its title. login's clearsBackStack then
        // replaces it, and popState navigates back to home, restores its title and hides the tabs
        // that login had shown.
        exec("main", NAVIGATION, "navigate", "[{\"fragment\":\"home\",\"options\":{\"title\":\"Home\"}}]");
        assertTrue(exec("main", NAVIGATION, "pushState", "[]"));
        exec("main", NAVIGATION, "navigate", "[{\"fragment\":\"login\",\"options\":{\"title\":\"Login\",\"showTabs\":true,\"clearsBackStack\":true}}]");
        scripts("main").clear();

        assertTrue(exec("main", NAVIGATION, "popState", "[]"));
        assertEquals("window.nativePlugins.HybridNavigation.trigger('navigate', \"home\");", scripts("main").get(0));
        assertEquals("Home", activity.getSupportActionBar().getTitle());
        assertEquals(0, frames.get("tabs").getLayoutParams().height);

        // While the frames restore their routes, they don't make each other navigate.
        scripts("tabs").clear();
        exec("main", NAVIGATION, "navigate", "[{\"fragment\":\"home\",\"options\":{}}]");
        assertTrue(scripts("tabs").isEmpty());

        exec("main", NAVIGATION, "pushState", "[]");
        // After clearState nothing is saved, so popState only answers success and makes no frame
        // navigate.
        assertTrue(exec("main", NAVIGATION, "clearState", "[]"));
        scripts("main").clear();
        exec("main", NAVIGATION, "popState", "[]");
        assertEquals(Arrays.asList(callback(true, "null")), scripts("main"));

        // Shown tabs are saved with the state and shown again when it is popped.
        exec("main", NAVIGATION, "navigate", "[{\"fragment\":\"home\",\"options\":{\"showTabs\":true}}]");
        exec("main", NAVIGATION, "pushState", "[]");
        exec("main", NAVIGATION, "navigate", "[{\"fragment\":\"login\",\"options\":{\"showTabs\":false}}]");
        exec("main", NAVIGATION, "popState", "[]");
        // 44 is the height the tabs frame takes when shown, as in the first navigate that set
        // showTabs true.
        assertEquals(44, frames.get("tabs").getLayoutParams().height);
    }

    @Test
    public void broadcastReachesTheOtherFrames() {
        // send delivers the message to every other frame as a receive event and answers the sender
        // with success. The sender only hears its own message when sendToSelf is set.
        assertTrue(exec("main", BROADCAST, "send", "[{\"message\":\"hello\"}]"));
        String received = "window.nativePlugins.HybridBroadcast.trigger('receive', \"hello\");";
        assertEquals(Arrays.asList(received), scripts("tabs"));
        assertEquals(Arrays.asList(received), scripts("nav"));
        assertEquals(Arrays.asList(callback(true, "null")), scripts("main"));

        exec("main", BROADCAST, "send", "[{\"message\":\"hello\",\"sendToSelf\":true}]");
        assertTrue(scripts("main").contains(received));

        // The message reaches the page as a JSON string literal, so its double quotes arrive
        // escaped while the apostrophe stays as it is inside the double-quoted string.
        exec("main", BROADCAST, "send", "[{\"message\":\"it's \\\"here\\\"\"}]");
        assertTrue(scripts("tabs").contains("window.nativePlugins.HybridBroadcast.trigger('receive', \"it's \\\"here\\\"\");"));
    }

    @Test
    public void alertSendsTheChosenActionToEveryFrame() {
        // The dialog takes its title and message from the options. titles and actions pair up by
        // position, so the single button sends logout.
        assertTrue(exec("main", ALERT, "show", "[{\"title\":\"Sign out?\",\"message\":\"Really?\",\"titles\":[\"Yes\"],\"actions\":[\"logout\"]}]"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sign out?", shadowOf(dialog).getTitle());
        assertEquals("Really?", shadowOf(dialog).getMessage());
        // The click's scripts are posted, so the looper is idled before every frame, the caller
        // included, is checked.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (String frame : frames.keySet()) {
            assertTrue(scripts(frame).contains("window.nativePlugins.HybridActions.trigger(\"logout\");"));
        }
    }

    @Test
    public void browserOpensTheUrl() {
        // open starts an ACTION_VIEW intent for the url given as the first array element.
        assertTrue(exec("main", BROWSER, "open", "[\"https://example.org/\"]"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.org/", intent.getDataString());

        // A url that no installed app opens is answered with an error.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        scripts("main").clear();
        assertTrue(exec("main", BROWSER, "open", "[\"https://example.org/\"]"));
        assertEquals(Arrays.asList(callback(false, "null")), scripts("main"));
    }

    @Test
    public void authTellsWhetherACookieExistsAndClearsThem() {
        // exists answers true while a cookie of that name is set for the url. clear removes every
        // cookie, so the same question then answers false. Each exec returns true because the
        // plugin took the call, whatever the answer.
        CookieManager.getInstance().setCookie("https://example.org/", "session=abc");
        assertTrue(exec("main", AUTH, "exists", "[\"https://example.org/\",\"session\"]"));
        assertTrue(exec("main", AUTH, "clear", "[]"));
        assertNull(CookieManager.getInstance().getCookie("https://example.org/"));
        assertTrue(exec("main", AUTH, "exists", "[\"https://example.org/\",\"session\"]"));
        assertEquals(Arrays.asList(callback(true, "true"), callback(true, "true"), callback(true, "false")), scripts("main"));
    }

    @Test
    public void analyticsHitsCarryTheirFields() {
        // The log is cleared first so that hits() holds only this test's hits.
        ShadowLog.clear();
        // Fields print sorted by key: dimension index 2 becomes &cd2, and timing value 250 becomes
        // &utt. A navigate with analyticsScreenName sends the same appview hit that trackScreen
        // does.
        assertTrue(exec("main", ANALYTICS, "trackScreen", "[{\"analyticsScreenName\":\"Search\",\"dimensions\":[{\"index\":2,\"value\":\"member\"}]}]"));
        assertTrue(exec("main", ANALYTICS, "trackEvent", "[{\"category\":\"Search\",\"action\":\"Submit\"}]"));
        assertTrue(exec("main", ANALYTICS, "trackTiming", "[{\"category\":\"Load\",\"value\":250}]"));
        exec("main", NAVIGATION, "navigate", "[{\"fragment\":\"home\",\"options\":{\"analyticsScreenName\":\"Home\"}}]");
        assertEquals(Arrays.asList(
                "hit {&cd=Search, &cd2=member, &t=appview}",
                "hit {&ea=Submit, &ec=Search, &t=event}",
                "hit {&t=timing, &utc=Load, &utt=250, &utv=Load}",
                "hit {&cd=Home, &t=appview}"), hits());
    }

    @Test
    public void actionBarButtonsAndDrawerTitles() {
        // A route's actionButtons decide which menu items onPrepareOptionsMenu shows. Only skip is
        // listed, so clear and logout stay hidden.
        exec("main", NAVIGATION, "navigate", "[{\"fragment\":\"home\",\"options\":{\"title\":\"Home\",\"actionButtons\":[{\"action\":\"skip\"}]}}]");
        Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.action_clear).isVisible());
        assertFalse(menu.findItem(R.id.action_logout).isVisible());
        assertTrue(menu.findItem(R.id.action_skip).isVisible());

        // Choosing skip loads a single-quoted javascript: url into every frame rather than
        // evaluating a script, which is why getLastLoadedUrl sees it.
        activity.onOptionsItemSelected(menu.findItem(R.id.action_skip));
        for (HybridWebView webView : frames.values()) {
            assertEquals("javascript:window.nativePlugins.HybridActions.trigger('skip');", shadowOf(webView).getLastLoadedUrl());
        }

        ShadowLog.clear();
        // Opening the drawer shows the app name and logs an Appear event; closing it puts the
        // route's title back.
        activity.mDrawerListener.onDrawerOpened(frames.get("nav"));
        assertEquals(activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("hit {&ea=Appear, &ec=Navigation Bar, &t=event}"), hits());
        activity.mDrawerListener.onDrawerClosed(frames.get("nav"));
        assertEquals("Home", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void mailLinksOpenAMailApp() {
        // A mail app is registered for SENDTO with mailto data, so the web view client can hand
        // mailto links to it and report them as handled. An asset url returns false, so the web
        // view loads it itself.
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mailto");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(mail, filter);

        HybridWebView main = frames.get("main");
        assertTrue(shadowOf(main).getWebViewClient().shouldOverrideUrlLoading(main, "mailto:help@example.org"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("mailto:help@example.org", intent.getDataString());
        assertFalse(shadowOf(main).getWebViewClient().shouldOverrideUrlLoading(main, "file:///android_asset/www/x.html"));
    }
}
