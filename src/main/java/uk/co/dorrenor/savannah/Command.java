/*
 * Carries one page call's callback id together with the manager that received it, so a plugin can
 * answer that page later. success and error both go through send, which JSON-encodes the result
 * and has the manager run a callback script in the page.
 */
package uk.co.dorrenor.savannah;

import android.app.Activity;

import org.json.JSONObject;

/**
 * One call from a page. Its answer goes back to that page as
 * window.nativePlugins.callback(callbackId, ok, result, keepCallback).
 */
public class Command {
    private final WebViewManager manager;
    private final String callbackId;

    Command(WebViewManager manager, String callbackId) {
        this.manager = manager;
        this.callbackId = callbackId;
    }

    public Activity getActivity() {
        return manager.activity;
    }

    public String getWebViewManagerName() {
        return manager.getName();
    }

    public void success(boolean keepCallback) {
        send(true, null, keepCallback);
    }

    public void success(Object result, boolean keepCallback) {
        send(true, result, keepCallback);
    }

    public void error(boolean keepCallback) {
        send(false, null, keepCallback);
    }

    private void send(boolean ok, Object result, boolean keepCallback) {
        Object json = JSONObject.wrap(result);
        // JSONObject.wrap returns a String unchanged, so a String is quoted here to become a
        // script string literal. Every other wrapped value prints as JSON, and a null result
        // becomes JSONObject.NULL, which is written as null; this is the null that the tests'
        // callback(true, "null") expects.
        String resultJson = json instanceof String ? JSONObject.quote((String) json) : String.valueOf(json);
        manager.executeJavaScript("window.nativePlugins.callback(" + JSONObject.quote(callbackId) + ", " + ok
                + ", " + resultJson + ", " + keepCallback + ");", null);
    }
}
