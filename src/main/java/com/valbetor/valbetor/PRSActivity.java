/*
 * Hosts a hybrid shell whose screens are local HTML pages in several HybridWebViews: main content,
 * a tab strip, a navigation drawer and, on two-pane layouts, a side pane. Each view is wrapped in
 * a named WebViewManager with its own plugin list. The public web* methods take JSON parameters
 * and either run JavaScript against window.nativePlugins in the other views or apply route options
 * to the native chrome: title, menu buttons, drawer lock, and tab and side sizes. The
 * webViewManagers map, keyed by manager name, is the registry every fan-out loop walks. stateStack
 * holds chrome snapshots so that webPushState and webPopState move in step with each view's own
 * pushState/popState.
 */
package com.valbetor.valbetor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bugsense.trace.BugSenseHandler;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.dorrenor.savannah.Plugin;
import uk.co.dorrenor.savannah.WebViewManager;

/**
 * Also receives alert-dialog choices through HybridAlertDialogListener and forwards them to every
 * registered page.
 */
public class PRSActivity extends ActionBarActivity implements HybridAlertDialog.HybridAlertDialogListener {
	public DrawerLayout mDrawerLayout;
	public ActionBarDrawerToggle mDrawerListener;
	/**
	 * Set only when webShowDialog actually shows a dialog, and cleared by removeWebView.
	 * wasRendered uses it to drop the dialog's spinner once that dialog's page has rendered.
	 */
	private HybridDialogFragment dialogFragment;
    /**
     * Title of the current route, kept apart from the visible title because opening the drawer
     * temporarily replaces the title with the app name. Closing the drawer restores this value.
     */
    private String currentTitle;
    private HybridWebView tabsWebView;
    private HybridWebView contentWebView;
    private HybridWebView drawerWebView;
    /**
     * Exists only in the two-pane layout and stays null on phones, hence the null check before its
     * settings are changed.
     */
    private HybridWebView sideWebView;
    /**
     * These three flags mirror what the enable/disable and show/hide methods last did to the
     * chrome, and are the values webPushState snapshots.
     */
    private boolean isNavigationEnabled;
    private boolean isSideViewShown;
    private boolean isTabsViewShown;
    /**
     * Null until a route's options supply "actionButtons"; while null, onPrepareOptionsMenu leaves
     * the menu items at their resource defaults.
     */
    private JSONArray currentActionButtons;
    /**
     * Every fan-out (navigate, broadcast, actions, state push/pop/clear) iterates this map, so a
     * view receives those calls only while its manager is registered under its name. A second put
     * with the same name replaces the earlier manager.
     */
    private HashMap<String, WebViewManager> webViewManagers;
    /**
     * Always "main" after onCreate; onBackPressed uses it to find the content view's route stack.
     */
    private String contentWebViewManagerName;
    /**
     * Last-in-first-out stack of chrome snapshots: webPushState appends, webPopState takes from
     * the end, webClearState empties it.
     */
    private ArrayList<Bundle> stateStack;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// A fresh Bundle is handed to the superclass instead of savedInstanceState, so no saved
    	// fragment or view state is restored; onSaveInstanceState saves nothing either, and every
    	// creation rebuilds all views from their start pages.
    	super.onCreate(new Bundle());

        // The map is emptied rather than kept, so managers from an earlier setup never receive
        // fan-out calls aimed at the new views.
        if (webViewManagers == null) {
            webViewManagers = new HashMap<String, WebViewManager>();
        }
        else {
            webViewManagers.clear();
        }

        isNavigationEnabled = false;
        isSideViewShown = false;
        isTabsViewShown = false;
        stateStack = new ArrayList<Bundle>();

        // One instance of each plugin is shared by several managers; the lists below choose which
        // features each page gets. Only main has browserPlugin, only the side pane has
        // dialogPlugin, and tabs has no alertPlugin.
        final SettingsPlugin settingsPlugin = new SettingsPlugin();
        final NavigationPlugin navigationPlugin = new NavigationPlugin();
        final BroadcastPlugin broadcastPlugin = new BroadcastPlugin();
        final DialogPlugin dialogPlugin = new DialogPlugin();
        final BrowserPlugin browserPlugin = new BrowserPlugin();
        final AlertPlugin alertPlugin = new AlertPlugin();
        final AuthPlugin authPlugin = new AuthPlugin();
        final AnalyticsPlugin analyticsPlugin = new AnalyticsPlugin();
        // All WebViews point at this same private directory, so pages in different panes share one
        // database location.
        String databasePath = this.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();

        //Add some padding around the home button in the app bar
        ImageView appIconImageView = (ImageView) findViewById(android.R.id.home);
        // The home view may not be found under android.R.id.home (for example with a compat action
        // bar), so padding is applied only when it exists. On a density of 2.0 this gives 10 px
        // left and 8 px right.
        if (appIconImageView != null) {
            appIconImageView.setPadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()), 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()), 0);
        }

        // CookieSyncManager must be created before cookies are used on older platforms; cookies
        // are then accepted for every WebView in the process.
        CookieSyncManager.createInstance(this);   
        CookieManager.getInstance().setAcceptCookie(true);

        // Bugsense connect
        BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");

        WebViewManager mainManager;

        // A resource boolean picks the layout: two-pane locks landscape and builds four views,
        // one-pane locks portrait and builds three. The view ids are shared, so the code after
        // this branch works on either layout.
        if (getResources().getBoolean(R.bool.has_two_panes)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

	        //Setup the main content area
	        setContentView(R.layout.twopane);

	        // The layout must declare these ids as HybridWebView, or the casts fail at startup.
	        contentWebView = (HybridWebView) findViewById(R.id.content_webview);
            contentWebView.getSettings().setJavaScriptEnabled(true);
            contentWebView.getSettings().setDomStorageEnabled(true);
            contentWebView.getSettings().setDatabaseEnabled(true);
	        contentWebView.getSettings().setDatabasePath(databasePath);
            contentWebView.setFocusableInTouchMode(true);
            contentWebView.setFocusable(true);
            contentWebView.setHapticFeedbackEnabled(true);
            contentWebView.setClickable(true);

	        //Setup the tabs
	        tabsWebView = (HybridWebView) findViewById(R.id.tabs_webview);
	        tabsWebView.getSettings().setJavaScriptEnabled(true);
            tabsWebView.getSettings().setDomStorageEnabled(true);
            tabsWebView.getSettings().setDatabaseEnabled(true);
	        tabsWebView.getSettings().setDatabasePath(databasePath);

	        drawerWebView = (HybridWebView) findViewById(R.id.left_drawer);
	        drawerWebView.getSettings().setJavaScriptEnabled(true);
            drawerWebView.getSettings().setDomStorageEnabled(true);
            drawerWebView.getSettings().setDatabaseEnabled(true);
	        drawerWebView.getSettings().setDatabasePath(databasePath);

	        sideWebView = (HybridWebView) findViewById(R.id.side_webview);
	        sideWebView.getSettings().setJavaScriptEnabled(true);
            sideWebView.getSettings().setDomStorageEnabled(true);
            sideWebView.getSettings().setDatabaseEnabled(true);
	        sideWebView.getSettings().setDatabasePath(databasePath);

	        ArrayList<Plugin> nav_plugins = new ArrayList<Plugin>(Arrays.asList(settingsPlugin, navigationPlugin, broadcastPlugin, alertPlugin, analyticsPlugin, authPlugin));
	        // Each manager is registered under its own name and attached to its view, so callbacks
	        // that arrive with a manager name can be traced back to this view.
	        WebViewManager navManager = new WebViewManager("nav", drawerWebView, this, nav_plugins, "file:///android_asset/www/nav/nav.html");
	        webViewManagers.put(navManager.getName(), navManager);
	        drawerWebView.setManager(navManager);

	        ArrayList<Plugin> main_plugins = new ArrayList<Plugin>(Arrays.asList(settingsPlugin, navigationPlugin, broadcastPlugin, browserPlugin, alertPlugin, authPlugin, analyticsPlugin));
	        mainManager = new WebViewManager("main", contentWebView, this, main_plugins, "file:///android_asset/www/tablet-main/tablet-main.html");
	        webViewManagers.put(mainManager.getName(), mainManager);
	        // The main manager is remembered by name so back-button handling always walks the
	        // content view's route stack.
	        this.contentWebViewManagerName = mainManager.getName();
	        contentWebView.setManager(mainManager);

	        ArrayList<Plugin> tabs_plugins = new ArrayList<Plugin>(Arrays.asList(settingsPlugin, navigationPlugin, broadcastPlugin, authPlugin, analyticsPlugin));
	        WebViewManager tabsManager = new WebViewManager("tabs", tabsWebView, this, tabs_plugins, "file:///android_asset/www/tabs/tabs.html");
	        webViewManagers.put(tabsManager.getName(), tabsManager);
	        tabsWebView.setManager(tabsManager);

	        ArrayList<Plugin> side_plugins = new ArrayList<Plugin>(Arrays.asList(settingsPlugin, navigationPlugin, broadcastPlugin, dialogPlugin, alertPlugin, authPlugin, analyticsPlugin));
	        WebViewManager sideManager = new WebViewManager("side", sideWebView, this, side_plugins, "file:///android_asset/www/tablet-side/tablet-side.html");
	        webViewManagers.put(sideManager.getName(), sideManager);
	        sideWebView.setManager(sideManager);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

	        setContentView(R.layout.onepane);

	        contentWebView = (HybridWebView) findViewById(R.id.content_webview);
            contentWebView.getSettings().setJavaScriptEnabled(true);
            contentWebView.getSettings().setDomStorageEnabled(true);
            contentWebView.getSettings().setDatabaseEnabled(true);
	        contentWebView.getSettings().setDatabasePath(databasePath);

	        //setup the tabs
	        tabsWebView = (HybridWebView) findViewById(R.id.tabs_webview);
	        tabsWebView.getSettings().setJavaScriptEnabled(true);
            tabsWebView.getSettings().setDomStorageEnabled(true);
            tabsWebView.getSettings().setDatabaseEnabled(true);
	        tabsWebView.getSettings().setDatabasePath(databasePath);

	        drawerWebView = (HybridWebView) findViewById(R.id.left_drawer);
	        drawerWebView.getSettings().setJavaScriptEnabled(true);
            drawerWebView.getSettings().setDomStorageEnabled(true);
            drawerWebView.getSettings().setDatabaseEnabled(true);
	        drawerWebView.getSettings().setDatabasePath(databasePath);

	        ArrayList<Plugin> nav_plugins = new ArrayList<Plugin>(Arrays.asList(settingsPlugin, navigationPlugin, broadcastPlugin, alertPlugin, analyticsPlugin, authPlugin));
	        WebViewManager navManager = new WebViewManager("nav", drawerWebView, this, nav_plugins, "file:///android_asset/www/nav/nav.html");
	        webViewManagers.put(navManager.getName(), navManager);
	        drawerWebView.setManager(navManager);

	        ArrayList<Plugin> main_plugins = new ArrayList<Plugin>(Arrays.asList(settingsPlugin, navigationPlugin, broadcastPlugin, browserPlugin, alertPlugin, authPlugin, analyticsPlugin));
	        mainManager = new WebViewManager("main", contentWebView, this, main_plugins, "file:///android_asset/www/phone/phone.html");
	        webViewManagers.put(mainManager.getName(), mainManager);
	        this.contentWebViewManagerName = mainManager.getName();
	        contentWebView.setManager(mainManager);

	        ArrayList<Plugin> tabs_plugins = new ArrayList<Plugin>(Arrays.asList(settingsPlugin, navigationPlugin, broadcastPlugin, authPlugin, analyticsPlugin));
	        WebViewManager tabsManager = new WebViewManager("tabs", tabsWebView, this, tabs_plugins, "file:///android_asset/www/tabs/tabs.html");
	        webViewManagers.put(tabsManager.getName(), tabsManager);
	        tabsWebView.setManager(tabsManager);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            contentWebView.getSettings().setAllowFileAccessFromFileURLs(true);
            contentWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);

            tabsWebView.getSettings().setAllowFileAccessFromFileURLs(true);
            tabsWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);

            drawerWebView.getSettings().setAllowFileAccessFromFileURLs(true);
            drawerWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);

            if (sideWebView != null) {
                sideWebView.getSettings().setAllowFileAccessFromFileURLs(true);
                sideWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
            }
        }

        // Remote WebView debugging is turned on only in non-live builds, and only on KitKat or
        // later where the API exists.
        if (!getResources().getBoolean(R.bool.is_live)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        // Software layer for the drawer on ICS devices
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            drawerWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Only the main content view gets this client; the other views keep whatever client their
        // managers set.
        mainManager.setWebViewClient(new WebViewClient() {
    	    @Override
    	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // mailto: links open an email app via ACTION_SENDTO. If no app can handle it,
                // control falls through to false and the WebView tries to load the link itself.
                if (MailTo.isMailTo(url)) {
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    if (emailIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(emailIntent);
                        return true;
                    }
                }

                // Returning false lets the WebView load every other URL in place.
                return false;
            }

            @Override
            public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error) {
                // Delegates to the default handling, which cancels the load on a certificate
                // error.
                super.onReceivedSslError(view, handler, error);
            }

    	});

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerListener = new ActionBarDrawerToggle(
	            this,                  /* host Activity */
	            mDrawerLayout,         /* DrawerLayout object */
	            R.drawable.ic_drawer,  /* nav drawer image to replace 'Up' caret */
	            R.string.drawer_open,  /* "open drawer" description for accessibility */
	            R.string.drawer_close  /* "close drawer" description for accessibility */
	        ) {
	
	        // While the drawer is open the bar shows the app name and an "Appear" event is
	        // tracked. Both put calls use fixed strings, so the empty catch is not expected to
	        // run.
	        public void onDrawerOpened(View drawerView) {
	            super.onDrawerOpened(drawerView);
	            setTitle(getString(R.string.app_name));

                try {
                    JSONObject event = new JSONObject();
                    event.put("category", "Navigation Bar");
                    event.put("action", "Appear");
                    webTrackEvent(event);
                } catch (JSONException jsonException) {

                }
	        }
	
	        public void onDrawerClosed(View drawerView) {
	            super.onDrawerClosed(drawerView);
	            // Restores the route title saved in currentTitle; it is null if no route has set a
	            // title yet.
	            setTitle(currentTitle);
	        }
	    };

	    // Set the drawer toggle as the DrawerListener
	    mDrawerLayout.setDrawerListener(mDrawerListener);

        // Focus starts on the main page so keyboard and touch input go there first.
        mainManager.getWebView().requestFocus();
    }
    
    /**
     * Left empty so the activity never saves instance state, which matches onCreate ignoring the
     * saved bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
    	// do not save partial state
    }

    /**
     * Locks the drawer closed and hides the drawer indicator and the home-as-up affordance, so
     * neither a swipe nor the home button can open navigation.
     */
    public void disableNavigation() {
        isNavigationEnabled = false;

        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		mDrawerListener.setDrawerIndicatorEnabled(false);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
    }

    /**
     * Reverses disableNavigation: it unlocks the drawer and restores the indicator and home button
     * so the toggle handles home taps in onOptionsItemSelected.
     */
    public void enableNavigation() {
        isNavigationEnabled = true;

        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		mDrawerListener.setDrawerIndicatorEnabled(true);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    /**
     * The flag is set on both layouts, but the resizing only happens on two-pane. The side frame
     * and side WebView become 320 dip wide and the divider 1 dip, so at a density of 1.5 they are
     * 480 px and 1 px, truncated by the int cast.
     */
    public void showSideView() {
        isSideViewShown = true;

        if (getResources().getBoolean(R.bool.has_two_panes)) {
	        LinearLayout sideFrame = (LinearLayout) findViewById(R.id.side_frame);
	        View divider = findViewById(R.id.pane_divider);

	        ViewGroup.LayoutParams sideFrameLayoutParams = sideFrame.getLayoutParams();
	        // New LinearLayout.LayoutParams keep only width and height from the old params; any
	        // weight or margins from the layout file are dropped.
	        sideFrame.setLayoutParams(new LinearLayout.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, getResources().getDisplayMetrics()), sideFrameLayoutParams.height));
	
	        ViewGroup.LayoutParams dividerLayoutParams = divider.getLayoutParams();
	        divider.setLayoutParams(new LinearLayout.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()), dividerLayoutParams.height));

            // This local shadows the sideWebView field; the side WebView's own params are mutated
            // in place and reapplied so that the width change takes effect.
            View sideWebView = findViewById(R.id.side_webview);
            ViewGroup.LayoutParams sideWebViewLayoutParams = sideWebView.getLayoutParams();
            sideWebViewLayoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, getResources().getDisplayMetrics());
            sideWebViewLayoutParams.height = sideFrameLayoutParams.height;
            sideWebView.setLayoutParams(sideWebViewLayoutParams);
        }
    }
    
    /**
     * The pane is collapsed by setting the frame and divider widths to 0 instead of changing
     * visibility, so the side page keeps loading and can still receive JavaScript.
     */
    public void hideSideView() {
        isSideViewShown = false;

        if (getResources().getBoolean(R.bool.has_two_panes)) {
	        LinearLayout sideFrame = (LinearLayout) findViewById(R.id.side_frame);
	        View divider = findViewById(R.id.pane_divider);
	
	        ViewGroup.LayoutParams sideFrameLayoutParams = sideFrame.getLayoutParams();
	        sideFrame.setLayoutParams(new LinearLayout.LayoutParams(0, sideFrameLayoutParams.height));
	
	        ViewGroup.LayoutParams dividerLayoutParams = divider.getLayoutParams();
	        divider.setLayoutParams(new LinearLayout.LayoutParams(0, dividerLayoutParams.height));
        }

    }
    
    /**
     * Shows the tab strip by giving it a height of 44 dip (88 px at a density of 2.0) while
     * keeping its width; hideTabsView sets the height to 0.
     */
    public void showTabsView() {
        isTabsViewShown = true;
    	WebView tabsWebView = (WebView) findViewById(R.id.tabs_webview);
        ViewGroup.LayoutParams tabsWebViewLayoutParams = tabsWebView.getLayoutParams();
        tabsWebView.setLayoutParams(new LinearLayout.LayoutParams(tabsWebViewLayoutParams.width, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44, getResources().getDisplayMetrics())));
    }

    public void hideTabsView() {
        isTabsViewShown = false;
    	WebView tabsWebView = (WebView) findViewById(R.id.tabs_webview);
        ViewGroup.LayoutParams tabsWebViewLayoutParams = tabsWebView.getLayoutParams();
        tabsWebView.setLayoutParams(new LinearLayout.LayoutParams(tabsWebViewLayoutParams.width, 0));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu resource declares the clear, logout and skip items that onPrepareOptionsMenu
        // shows or hides.
        getMenuInflater().inflate(R.menu.prs, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Runs after supportInvalidateOptionsMenu in updateActionBar. For example, actionButtons
     * [{"action":"logout"},{"action":"other"}] shows only logout: unknown actions and non-object
     * entries are skipped, and any item not named is hidden.
     */
    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        super.onPrepareOptionsMenu(menu);
        boolean showClear = false;
        boolean showLogout = false;
        boolean showSkip = false;

        // With no buttons ever supplied, the items keep the visibility declared in the menu
        // resource.
        if (this.currentActionButtons != null) {
            for (int i = 0; i < this.currentActionButtons.length(); i++) {
                JSONObject actionButton = this.currentActionButtons.optJSONObject(i);
                if (actionButton != null) {
                    String button = actionButton.optString("action");
                    if (button.equals("clear")) {
                        showClear = true;
                    } else if (button.equals("logout")) {
                        showLogout = true;
                    } else if (button.equals("skip")) {
                        showSkip = true;
                    }
                }
            }

            menu.findItem(R.id.action_clear).setVisible(showClear);
            menu.findItem(R.id.action_logout).setVisible(showLogout);
            menu.findItem(R.id.action_skip).setVisible(showSkip);

            return true;
        }
        else {
            return true;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = false;

        // The drawer toggle gets the first chance at the home button; only other items reach the
        // action dispatch below.
        if (mDrawerListener.onOptionsItemSelected(item)) {
            returnValue = true;
        }
        else {
            String action = null;

            switch(item.getItemId()) {
                case R.id.action_clear:
                    action = "clear";
                    break;
                case R.id.action_skip:
                    action = "skip";
                    break;
                case R.id.action_logout:
                    action = "logout";
                    break;
            }

            // The chosen action is sent to every registered page, not just the main one; each
            // page's HybridActions handler decides whether to act. The action is always one of
            // three fixed words, so the single-quoted literal needs no escaping.
            if (action != null) {
                Iterator it = this.webViewManagers.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, WebViewManager> entry = (Map.Entry) it.next();
                    HybridWebView webView = (HybridWebView) entry.getValue().getWebView();
                    webView.loadUrl("javascript:window.nativePlugins.HybridActions.trigger('" + action + "');");
                }
            }

            // Menu items that are not mapped still go to the superclass, and its result becomes
            // the return value even after an action was dispatched.
            returnValue = super.onOptionsItemSelected(item);
        }
    	
    	return returnValue;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Must run after the superclass, so the drawer indicator matches the drawer's actual open
        // or closed state.
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerListener.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lets the drawer toggle refresh its indicator for the new configuration.
        mDrawerListener.onConfigurationChanged(newConfig);
    }
    
    /**
     * The work is posted with runOnUiThread, so callers on any thread can set the title.
     */
    public void setTitle(final String title) {
    	runOnUiThread(new Runnable() {
            public void run() {
		    	getSupportActionBar().setTitle(title);

                // Apply the title text style directly to the action bar title view.
                int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
                TextView abTitle = (TextView) findViewById(titleId);
                if (abTitle == null) {
                    abTitle = (TextView) findViewById(R.id.action_bar_title);
                }

                if (abTitle != null) {
                    // One exact title string gets the italic style; every other title gets the
                    // plain style.
                    if ("PRS for Music".equals(title)) {
                        abTitle.setTextAppearance(PRSActivity.this, R.style.TitleTextStyleItalic_Prs);
                    }
                    else {
                        abTitle.setTextAppearance(PRSActivity.this, R.style.TitleTextStyle_Prs);
                    }
                }


            }
        });
    }

    /**
     * Only the keys present in the route's "options" are applied; a missing title or actionButtons
     * leaves the previous one in place. A route without options changes nothing.
     */
    public void updateActionBar(JSONObject route) {
    	JSONObject options = route.optJSONObject("options");
    	if (options == null) {
    		options = new JSONObject();
    	}

    	if (options.has("title")) {
    		String title = options.optString("title");
            this.currentTitle = title;
            setTitle(title);
    	}
    	
    	// Invalidating the menu makes onPrepareOptionsMenu run again with the new buttons.
    	if (options.has("actionButtons")) {
    		this.currentActionButtons = options.optJSONArray("actionButtons");
            supportInvalidateOptionsMenu();
    	}
    }

    /**
     * Expects {"webViewManagerName": name, "params": route}, where the route has "fragment" and
     * may have "options". getString and getJSONObject throw on missing keys; the exception is
     * caught and printed, which ends the call at the first missing key.
     */
    public void webNavigate(JSONObject params) {
    	try {
	    	JSONObject route = params.getJSONObject("params");
	    	String webViewManagerName = params.getString("webViewManagerName");
	    	WebViewManager webViewManager = this.webViewManagers.get(webViewManagerName);
            HybridWebView webView = null;

            // An unknown manager name does not stop the fan-out below, but without a view the
            // route's options are never applied.
            if (webViewManager != null) {
                webView = (HybridWebView) webViewManager.getWebView();
                webView.navigate(route);

                if (webViewManager.getName() == "nav") {
                    this.mDrawerLayout.closeDrawers();
                }
            }

	    	// unless this frame is popping state, make the other frames navigate too
	    	if (webView == null || !webView.isPoppingState) {
		        Iterator it = this.webViewManagers.entrySet().iterator();
		        while (it.hasNext()) {
		            Map.Entry<String, WebViewManager> entry = (Map.Entry) it.next();
                    WebViewManager ithmanager = entry.getValue();
		            // The view that asked is skipped unless the route sets navigateSelf, since it
		            // has already navigated itself above. For example, from "main" with
		            // navigateSelf false, only nav, tabs and side receive the trigger.
		            if (webViewManagerName.equals(ithmanager.getName()) && !route.optBoolean("navigateSelf", false)) continue;

		        	// JSONObject.quote turns the fragment into an escaped JavaScript string
		        	// literal, so quotes in it cannot break the script.
		        	ithmanager.executeJavaScript("window.nativePlugins.HybridNavigation.trigger('navigate', " + JSONObject.quote(route.getString("fragment")) + ");", null);
		        }
	    	}

	    	// Isolated views navigate without touching the shared chrome: tabs, drawer lock, side
	    	// pane, screen tracking, focus and action bar stay as they are.
	    	if (webView != null && !webView.isIsolated) {
		    	if (route.has("options")) {
		    		JSONObject options = route.getJSONObject("options");
                    if (options.has("showTabs")) {
				    	boolean showTabs = options.optBoolean("showTabs");
				    	if (showTabs) {
				    		showTabsView();
				    	}
				    	else {
				    		hideTabsView();
				    	}
		    		}
		    		if (options.has("enableNavigation")) {
				    	boolean enableNavigation = options.optBoolean("enableNavigation");
				    	if (enableNavigation) {
				    		enableNavigation();
				    	}
				    	else {
				    		disableNavigation();
				    	}
				    }
                    if (options.has("showSideView")) {
                        boolean showSideView = options.optBoolean("showSideView");
                        if (showSideView) {
                            showSideView();
                        }
                        else {
                            hideSideView();
                        }
                    }
		    		// Sets the screen name on the tracker and sends an app-view hit. The name
		    		// stays set on the tracker afterwards, unlike in webTrackScreen.
		    		if (options.has("analyticsScreenName")) {
		    			String analyticsScreenName = options.optString("analyticsScreenName");

                        GoogleAnalytics.getInstance(this).getDefaultTracker();
			        	EasyTracker tracker = EasyTracker.getInstance(this);
			        	tracker.set("&cd", analyticsScreenName);
			        	tracker.send(MapBuilder.createAppView().build());
		    		}
                    if (webView != null && options.has("requestFocus") && options.optBoolean("requestFocus")) {
                        webView.requestFocus();
                    }
		    	}

		    	// Runs even when the route has no options; updateActionBar then treats the options
		    	// as empty.
		    	updateActionBar(route);
	    	}
    	}
    	catch (JSONException e) {
    		e.printStackTrace();
    	}
    }

    /**
     * Saves the chrome flags and title, then asks every registered view to push its own state. The
     * snapshot and the views' stacks grow together, one entry per call.
     */
    public void webPushState() {
        Bundle state = new Bundle();
        state.putBoolean("isNavigationEnabled", this.isNavigationEnabled);
        state.putBoolean("isSideViewShown", this.isSideViewShown);
        state.putBoolean("isTabsViewShown", this.isTabsViewShown);
        state.putString("title", this.currentTitle);
        this.stateStack.add(state);

        Iterator it = this.webViewManagers.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, WebViewManager> entry = (Map.Entry) it.next();
            HybridWebView webView = (HybridWebView) entry.getValue().getWebView();
            webView.pushState();
        }
    }

    /**
     * The last snapshot is removed and reapplied through the normal show/hide and enable/disable
     * methods, so the layout sizes are rebuilt too. With an empty stack the chrome is left
     * unchanged, but every view still receives popState.
     */
    public void webPopState() {
        if (!this.stateStack.isEmpty()) {
            Bundle state = this.stateStack.get(this.stateStack.size() - 1);
            this.stateStack.remove(this.stateStack.size() - 1);

            if (state.getBoolean("isNavigationEnabled")) {
                enableNavigation();
            }
            else {
                disableNavigation();
            }

            if (state.getBoolean("isSideViewShown")) {
                showSideView();
            }
            else {
                hideSideView();
            }

            if (state.getBoolean("isTabsViewShown")) {
                showTabsView();
            }
            else {
                hideTabsView();
            }

            this.currentTitle = state.getString("title");
            setTitle(currentTitle);
        }

        Iterator it = this.webViewManagers.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, WebViewManager> entry = (Map.Entry) it.next();
            HybridWebView webView = (HybridWebView) entry.getValue().getWebView();
            webView.popState();
        }
    }

    /**
     * Drops all chrome snapshots without restoring any of them, so the current chrome stays as it
     * is, and clears each view's own state.
     */
    public void webClearState() {
        this.stateStack.clear();

        Iterator it = this.webViewManagers.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, WebViewManager> entry = (Map.Entry) it.next();
            HybridWebView webView = (HybridWebView) entry.getValue().getWebView();
            webView.clearState();
        }
    }

    /**
     * Called with a manager name once that page has rendered; it ends that view's popping phase so
     * its next navigation fans out again.
     */
    public void wasRendered(String webViewManagerName) {
        WebViewManager webViewManager = webViewManagers.get(webViewManagerName);
        if (webViewManager != null) {
            HybridWebView webView = (HybridWebView) webViewManager.getWebView();
            webView.isPoppingState = false;

            if (webViewManager.getWebView() == contentWebView) {
                // The first render of the main view removes the startup spinner. Once removed it
                // is no longer found, so later renders do nothing here.
                ProgressBar progressSpinner = (ProgressBar) findViewById(R.id.progress_spinner);
                if (progressSpinner != null) {
                    ((RelativeLayout) progressSpinner.getParent()).removeView(progressSpinner);
                }
            }

            // Only the dialog whose own manager rendered has its spinner removed; renders from
            // other views leave it alone.
            if (dialogFragment != null && dialogFragment.getWebViewManager() == webViewManager) {
                dialogFragment.removeSpinner();
            }
        }
    }

    /**
     * With route stack [A, B, C] and no hideBackButton on C, C is removed, B's fragment is read,
     * and B is removed too, leaving [A] while the main page is told to navigate to B.
     */
    @Override
    public void onBackPressed() {
        WebViewManager manager = this.webViewManagers.get(this.contentWebViewManagerName);
        HybridWebView webView = (HybridWebView) manager.getWebView();
        JSONObject currentRoute = webView.getCurrentRoute();
        if (currentRoute != null && !currentRoute.optBoolean("hideBackButton", false) && webView.routeStack.size() > 1) {
            webView.routeStack.remove(webView.routeStack.size()-1);
            String fragment = webView.getCurrentRoute().optString("fragment");
            webView.routeStack.remove(webView.routeStack.size()-1);
            manager.executeJavaScript("window.nativePlugins.HybridNavigation.trigger('navigate', " + JSONObject.quote(fragment) + ");", null);
        }
        else {
            // With one route or fewer, no current route, or hideBackButton set, the task is sent
            // to the background instead of the activity being finished.
            this.moveTaskToBack(true);
        }
    }

    /**
     * Sends params.message to every registered page except the sender named in webViewManagerName,
     * unless sendToSelf is true. A missing name reads as "", so a broadcast without a name reaches
     * every manager not named "".
     */
    public void webBroadcast(JSONObject params) {
        String message = params.optString("message");
        String webViewManagerName = params.optString("webViewManagerName");
        Iterator it = this.webViewManagers.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, WebViewManager> entry = (Map.Entry) it.next();
            WebViewManager ithmanager = entry.getValue();
            if (webViewManagerName.equals(ithmanager.getName()) && !params.optBoolean("sendToSelf", false)) continue;

            // The message is quoted as a JavaScript string literal before it is injected.
            ithmanager.executeJavaScript("window.nativePlugins.HybridBroadcast.trigger('receive', " + JSONObject.quote(message) + ");", null);
        }
    }

    public void webShowDialog(JSONObject params) {
        HybridDialogFragment fragment = HybridDialogFragment.newInstance(params);
        // A page outside www/ leaves the fragment without its url: it is not shown.
        if (fragment.getArguments() != null) {
            this.dialogFragment = fragment;
            this.dialogFragment.show(this.getSupportFragmentManager(), "dialog");
        }
    }

    /**
     * A new alert fragment is shown each time; the selected option comes back through
     * onHybridAlertDialogOptionSelected.
     */
    public void webAlert(JSONObject options) {
        HybridAlertDialog hybridAlertFragment = new HybridAlertDialog();
        hybridAlertFragment.setOptions(options);
        hybridAlertFragment.show(this.getSupportFragmentManager(), "hybridAlert");
    }

    //Google analytics calls for Web code
    public void webTrackScreen(JSONObject params) {
        if (params.has("analyticsScreenName")) {
            String analyticsScreenName = params.optString("analyticsScreenName");
            JSONArray dimensions = params.optJSONArray("dimensions");

            MapBuilder builder = MapBuilder.createAppView();
            if (dimensions != null) {
                for (int i = 0; i < dimensions.length(); i++) {
                    JSONObject dimension = dimensions.optJSONObject(i);
                    if (dimension != null) {
                        int index = dimension.optInt("index");
                        String value = dimension.optString("value");
                        builder.set(Fields.customDimension(index), value);
                    }

                }
            }

            EasyTracker tracker = EasyTracker.getInstance(this);
            tracker.set("&cd", analyticsScreenName);
            tracker.send(builder.build());
            // The screen name is cleared after sending, so later hits from this tracker do not
            // carry it.
            tracker.set("&cd", null);
        }
    }

    /**
     * Missing category or action are sent as empty strings; label and value are left null.
     * Dimensions are read the same way as in webTrackScreen.
     */
    public void webTrackEvent(JSONObject params) {
        String category = params.optString("category");
        String action = params.optString("action");
        JSONArray dimensions = params.optJSONArray("dimensions");

        MapBuilder builder = MapBuilder.createEvent(category, action, null, null);
        if (dimensions != null) {
            for (int i = 0; i < dimensions.length(); i++) {
                JSONObject dimension = dimensions.optJSONObject(i);
                if (dimension != null) {
                    int index = dimension.optInt("index");
                    String value = dimension.optString("value");
                    builder.set(Fields.customDimension(index), value);
                }

            }
        }

        EasyTracker tracker = EasyTracker.getInstance(this);
        tracker.send(builder.build());
    }

    /**
     * The category is sent as both the timing category and the variable name, with no label. A
     * missing value is sent as 0.
     */
    public void webTrackTiming(JSONObject params) {
        String category = params.optString("category");
        long value = params.optLong("value");

        EasyTracker tracker = EasyTracker.getInstance(this);
        tracker.send(MapBuilder.createTiming(category, value, category, null).build());

    }

    /**
     * Registers the manager under its name, replacing any existing manager with that name, so it
     * joins all later fan-outs.
     */
    public void addWebView(HybridWebView webView,WebViewManager manager) {
        this.webViewManagers.put(manager.getName(), manager);
    }

    /**
     * A dialog's manager being removed also drops the dialogFragment reference, so wasRendered no
     * longer looks at that dialog.
     */
    public void removeWebView(HybridWebView webView, WebViewManager manager) {
        if (this.dialogFragment != null && manager == this.dialogFragment.getWebViewManager()) {
            this.dialogFragment = null;
        }

        // The name is removed only while this manager still owns the given web view and is
        // registered, so removing an already unregistered manager is a no-op.
        if (manager.getWebView() == webView && this.webViewManagers.get(manager.getName()) != null) {
            this.webViewManagers.remove(manager.getName());
        }
    }

    /**
     * The chosen action is quoted and sent to every registered page, like the menu actions in
     * onOptionsItemSelected.
     */
    @Override
    public void onHybridAlertDialogOptionSelected(DialogFragment dialog, String action) {
        Iterator it = this.webViewManagers.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, WebViewManager> entry = (Map.Entry) it.next();
            WebViewManager manager = entry.getValue();
            manager.executeJavaScript("window.nativePlugins.HybridActions.trigger(" + JSONObject.quote(action) + ");", null);
        }
    }

    /**
     * Closes any open drawer; the drawer-closed callback then restores currentTitle.
     */
    public void closeNav() {
        this.mDrawerLayout.closeDrawers();
    }
}
