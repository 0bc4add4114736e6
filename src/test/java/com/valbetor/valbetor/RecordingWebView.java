/*
 * Shadows every WebView in tests whose @Config names it. Each script passed to evaluateJavascript
 * is appended to scripts before ShadowWebView handles it, so a test can read, in order, every
 * reply and event a frame received; javascript: urls are not recorded here.
 */
package com.valbetor.valbetor;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Keeps every script a web view evaluates, where Robolectric keeps only the last. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    public final List<String> scripts = new ArrayList<String>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }
}
