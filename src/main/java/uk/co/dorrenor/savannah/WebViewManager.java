/*
 * Exposes itself to a web view's page as the savannah object and routes each exec call to the
 * plugin registered under the given name, handing that plugin a Command for its reply. Plugins are
 * indexed by getName when the manager is built. executeJavaScript is the path every reply and
 * event takes back into the page, and it posts to the activity's UI thread because JavaScript
 * interface calls arrive on another thread.
 */
package uk.co.dorrenor.savannah;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Joins one web view's page to the plugins it may call. The page calls
 * savannah.exec(pluginName, action, argsJson, callbackId); the answer comes back through a Command.
 */
public class WebViewManager {
    private final String name;
    private final WebView webView;
    final Activity activity;
    private final Map<String, Plugin> plugins = new HashMap<String, Plugin>();

    @SuppressLint({"AddJavascriptInterface", "JavascriptInterface"})
    public WebViewManager(String name, WebView webView, Activity activity, List<Plugin> plugins, String url) {
        this.name = name;
        this.webView = webView;
        this.activity = activity;
        for (Plugin plugin : plugins) {
            // If two plugins share a name, the one later in the list replaces the earlier.
            this.plugins.put(plugin.getName(), plugin);
        }
        // The interface is added before loadUrl so that the first page loaded already finds
        // savannah.
        webView.addJavascriptInterface(this, "savannah");
        webView.loadUrl(url);
    }

    public String getName() {
        return name;
    }

    public WebView getWebView() {
        return webView;
    }

    public void setWebViewClient(WebViewClient client) {
        webView.setWebViewClient(client);
    }

    public void executeJavaScript(final String script, final ValueCallback<String> callback) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // evaluateJavascript exists from KitKat on. Older web views run the script as a
                // javascript: url instead, and the callback is then never called.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript(script, callback);
                }
                else {
                    webView.loadUrl("javascript:" + script);
                }
            }
        });
    }

    /**
     * Runs a plugin action for the page. Returns what the plugin's execute returns, or false for a
     * plugin this frame does not have or arguments that are not a JSON array.
     */
    @JavascriptInterface
    public boolean exec(String pluginName, String action, String argsJson, String callbackId) {
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) {
            return false;
        }
        JSONArray args;
        try {
            // Anything that is not a JSON array, such as an object, is refused here: the plugin
            // never sees the call and no reply script is sent.
            args = new JSONArray(argsJson);
        } catch (JSONException e) {
            return false;
        }
        return plugin.execute(action, args, new Command(this, callbackId));
    }
}
