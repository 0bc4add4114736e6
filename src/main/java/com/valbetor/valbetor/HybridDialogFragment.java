/*
 * Shows a bundled HTML page in a dialog that has its own HybridWebView and a WebViewManager named
 * "dialog". newInstance builds the page URL from "path" and "fragment" under "params", and stores
 * it as an argument only when it stays under the asset www folder. onCreateView reads that
 * argument, sets up the web view with plugins that include a DialogPlugin bound to this fragment,
 * and registers the view with PRSActivity. onDestroy unregisters it.
 */
package com.valbetor.valbetor;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

import uk.co.dorrenor.savannah.Plugin;
import uk.co.dorrenor.savannah.WebViewManager;

public class HybridDialogFragment extends DialogFragment {
    
    static HybridDialogFragment newInstance(JSONObject params) {
        HybridDialogFragment dialogFragment = new HybridDialogFragment();
        
        Bundle args = new Bundle();
        JSONObject p = params.optJSONObject("params");
        if (p != null) {
            String path = p.optString("path"); 
            String fragment = p.optString("fragment");
            String url = "file:///android_asset/www/" + path + fragment;
            if (isWithinAssetBase(url)) {
                args.putString("url", url);
                Log.d("PRS", url);
                dialogFragment.setArguments(args);
            }
        }
        dialogFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        return dialogFragment;
    }
    
    private static boolean isWithinAssetBase(String url) {
        try {
            // normalize() folds "." and "a/.." segments first, so ".../www/../x" becomes
            // "/android_asset/x" and fails the prefix test. The other checks reject a leftover
            // "..", a backslash, a host part, or any scheme other than file.
            URI uri = new URI(url).normalize();
            String path = uri.getPath();
            return "file".equals(uri.getScheme()) && uri.getRawAuthority() == null && path != null
                    && path.startsWith("/android_asset/www/")
                    && !path.contains("/../") && !path.endsWith("/..") && !path.contains("\\");
        } catch (URISyntaxException e) {
            return false;
        }
    }
    
    private WebViewManager manager;
    private HybridWebView webView;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.hybriddialog, container, false);
        webView = (HybridWebView) rootView.findViewById(R.id.dialog_webview);
        
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        String databasePath = getActivity().getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        webView.getSettings().setDatabasePath(databasePath);
        webView.isIsolated = true;
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webView.getSettings().setAllowFileAccessFromFileURLs(true);
            webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        }
        
        DialogPlugin dp = new DialogPlugin(this);
        SettingsPlugin sp = new SettingsPlugin();
        NavigationPlugin np = new NavigationPlugin();
        AnalyticsPlugin ap = new AnalyticsPlugin();
        BroadcastPlugin bp = new BroadcastPlugin();
        ArrayList<Plugin> plugins = new ArrayList<Plugin>(
                Arrays.asList(dp, sp, np, ap, bp)
        );
        
        // getArguments must be non-null here, so the fragment has to come from newInstance with a
        // URL that passed isWithinAssetBase.
        manager = new WebViewManager("dialog", webView, getActivity(), plugins, getArguments().getString("url"));
        webView.setManager(manager);
        ((PRSActivity)getActivity()).addWebView(webView, manager);
        
        // The back key and outside touches don't close the dialog, which leaves DialogPlugin's
        // "dismiss" action as the way shown here to close it.
        setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.panel_background_prs);
        
        return rootView;
    }
    
    @Override
    public void onDestroy() {
        ((PRSActivity)getActivity()).removeWebView(webView, manager);
        super.onDestroy();
    }
    
    public void removeSpinner() {
        // Needs the view from onCreateView; after the first removal the spinner is no longer
        // found, so later calls do nothing.
        ProgressBar progressSpinner = (ProgressBar) getView().findViewById(R.id.dialog_progress_spinner);
        if (progressSpinner != null) {
            RelativeLayout parent = (RelativeLayout) progressSpinner.getParent();
            parent.removeView(progressSpinner);
        }
    }
    
    public WebViewManager getWebViewManager() {
        return manager;
    }
}
