/*
 * Checks the rules beneath the plugins on a phone activity: how navigate options build main's
 * route stack, which alert button sends which action, how cookie names are matched, and which
 * calls are refused or answered with an error. mainRoutes reads main's routeStack straight off the
 * HybridWebView, so it sees the stack as each exec has left it.
 */
package com.valbetor.valbetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rules that the plugins rest on, and their error paths. */
public class RulesTest extends AppTest {

    private List<String> mainRoutes() {
        List<String> routes = new ArrayList<String>();
        // optString gives an empty string for a route that has no fragment.
        for (JSONObject route : frames.get("main").routeStack) {
            routes.add(route.optString("fragment"));
        }
        return routes;
    }

    private void navigate(String fragment, String options) {
        exec("main", NAVIGATION, "navigate", "[{\"fragment\":\"" + fragment + "\",\"options\":" + options + "}]");
    }

    @Test
    public void routeStack() {
        // a and c are kept. b, with includeInBackStack false, is shown but not kept, and d, with
        // clearsBackStack, drops everything before it.
        navigate("a", "{}");
        navigate("b", "{\"includeInBackStack\":false}");
        navigate("c", "{}");
        assertEquals(Arrays.asList("a", "c"), mainRoutes());
        navigate("d", "{\"clearsBackStack\":true}");
        assertEquals(Arrays.asList("d"), mainRoutes());
        navigate("e", "{}");

        // The stack is [d, e] when pushState saves it, and f's clearsBackStack empties it before
        // popState restores it.
        exec("main", NAVIGATION, "pushState", "[]");
        navigate("f", "{\"clearsBackStack\":true}");
        exec("main", NAVIGATION, "popState", "[]");
        // The last saved route is taken off, to come back through the navigate event.
        assertEquals(Arrays.asList("d"), mainRoutes());
        // The navigate event is second to last because popState's success reply is evaluated after
        // it.
        assertEquals("window.nativePlugins.HybridNavigation.trigger('navigate', \"e\");",
                scripts("main").get(scripts("main").size() - 2));
    }

    /**
     * Shows an alert from main, presses one button and returns the last script the tabs frame got,
     * which is the action that every frame is sent.
     */
    private String chooseAlertButton(String options, int button) {
        exec("main", ALERT, "show", "[" + options + "]");
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> scripts = scripts("tabs");
        return scripts.get(scripts.size() - 1);
    }

    @Test
    public void alertButtonsSendTheirActions() {
        // With two titles, the first goes to the neutral button and the second to the positive
        // one; the negative button sends cancelString as its action.
        String two = "{\"titles\":[\"No\",\"Yes\"],\"actions\":[\"stay\",\"go\"],\"cancelString\":\"Later\"}";
        assertEquals("window.nativePlugins.HybridActions.trigger(\"stay\");", chooseAlertButton(two, DialogInterface.BUTTON_NEUTRAL));
        assertEquals("window.nativePlugins.HybridActions.trigger(\"go\");", chooseAlertButton(two, DialogInterface.BUTTON_POSITIVE));
        assertEquals("window.nativePlugins.HybridActions.trigger(\"Later\");", chooseAlertButton(two, DialogInterface.BUTTON_NEGATIVE));

        String one = "{\"titles\":[\"OK\"],\"actions\":[\"ok\"]}";
        // Without cancelString the negative button sends cancel, and a title with no matching
        // action sends an empty action.
        assertEquals("window.nativePlugins.HybridActions.trigger(\"ok\");", chooseAlertButton(one, AlertDialog.BUTTON_POSITIVE));
        assertEquals("window.nativePlugins.HybridActions.trigger(\"cancel\");", chooseAlertButton(one, AlertDialog.BUTTON_NEGATIVE));

        assertEquals("window.nativePlugins.HybridActions.trigger(\"\");", chooseAlertButton("{\"titles\":[\"OK\"]}", AlertDialog.BUTTON_POSITIVE));

        // The back key cancels once, as the cancel button does.
        exec("main", ALERT, "show", "[" + one + "]");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        scripts("tabs").clear();
        // Both halves of one key press are dispatched, and the check expects a single cancel
        // action for the pair.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("window.nativePlugins.HybridActions.trigger(\"cancel\");"), scripts("tabs"));
    }

    @Test
    public void cookieNamesMatchWhole() {
        // xsession ends in session and session2's value contains '=', yet exists only matches a
        // cookie whose whole name equals the one asked, and only on the url it was set for: false,
        // true, false.
        CookieManager.getInstance().setCookie("https://example.org/", "xsession=1");
        CookieManager.getInstance().setCookie("https://example.org/", "session2=a=b");
        exec("main", AUTH, "exists", "[\"https://example.org/\",\"session\"]");
        exec("main", AUTH, "exists", "[\"https://example.org/\",\"session2\"]");
        exec("main", AUTH, "exists", "[\"https://example.com/\",\"session2\"]");
        assertEquals(Arrays.asList(callback(true, "false"), callback(true, "true"), callback(true, "false")), scripts("main"));
    }

    @Test
    public void aMissingFirstArgumentAnswersWithAnError() {
        // navigate with no first element answers the caller with an error and makes no other frame
        // navigate.
        exec("main", NAVIGATION, "navigate", "[]");
        assertEquals(Arrays.asList(callback(false, "null")), scripts("main"));
        assertEquals(Arrays.asList(), scripts("tabs"));
    }

    @Test
    public void callsAFrameCannotMakeAreRefused() {
        // tabs has no browser plugin, an object is not a JSON array, and close is not a browser
        // action. So each exec returns false, and nothing is started or sent.
        assertFalse(exec("tabs", BROWSER, "open", "[\"https://example.org/\"]"));
        assertFalse(exec("main", BROWSER, "open", "{\"url\":\"https://example.org/\"}"));
        assertFalse(exec("main", BROWSER, "close", "[]"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(Arrays.asList(), scripts("tabs"));
    }
}
