/*
 * Extends WebView with a stack of route objects that acts as history between HTML fragments inside
 * one page. navigate records routes and notifies the page through the WebViewManager, which
 * setManager must supply first. pushState saves a copy of the current stack onto routeStackStack,
 * and popState restores the latest copy and tells the page to navigate to its top route again.
 */
package com.valbetor.valbetor;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.dorrenor.savannah.WebViewManager;

public class HybridWebView extends WebView {
    
    /**
     * Saved copies of routeStack, newest last; clearState empties this list but leaves routeStack
     * as it is.
     */
    public ArrayList<ArrayList<JSONObject>> routeStackStack = new ArrayList<ArrayList<JSONObject>>();
    public ArrayList<JSONObject> routeStack = new ArrayList<JSONObject>();
    
    public boolean isIsolated = false;
    public boolean isPoppingState = false;
    
	private WebViewManager manager;
    
	public HybridWebView(Context context) {
        super(context);
    }

    public HybridWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // Before Honeycomb, make the view take focus when touched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // Returning false leaves the touch to the WebView's own handling once focus has been
            // requested.
            setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_UP:
                            if (!v.hasFocus()) {
                                v.requestFocus();
                            }
                            break;
                    }
                    return false;
                }
            });
        }
    }
    
    protected void setManager(WebViewManager manager) {
        this.manager = manager;
    }

    /**
     * Get the latest route
     * 
     * @return JSONObject Otherwise null
     */
    protected JSONObject getCurrentRoute() {
        if (!(routeStack.size() > 0)) {
            return null;
        }
        return routeStack.get(routeStack.size() - 1);
    }
    
    /**
     * Get the route prior to the latest route
     * 
     * @return JSONObject Otherwise null
     */
    protected JSONObject getPreviousRoute() {
        if (!(routeStack.size() > 1)) {
            return null;
        }
        return routeStack.get(routeStack.size() - 2);
    }
    
    /**
     * Simple pushState / popState polyfill for internal navigation of fragments.
     * 
     * @param params
     * 
     * Params: {
     *   'fragment'  :   'fragment.html',
     *   'options'    :   {
     *     'includeInBackStack'      :   bool
     *     'clearsBackStack'         :   bool
     *   }
     * }
     * @throws JSONException
     */
    public void navigate(JSONObject params) throws JSONException {
        String urlFragment = params.getString("fragment");
        JSONObject options = params.optJSONObject("options");
        
        // Params without an options object change no route and send no event.
        if (options != null) {
            if(options.optBoolean("clearsBackStack", false)) {
                routeStack.clear();
                routeStack.add(params);
                
            } else if ((getCurrentRoute() != null) && !(getCurrentRoute().optJSONObject("options").optBoolean("includeInBackStack", true))) {
                routeStack.set(routeStack.size()-1, params);
            }
            else {
                routeStack.add(params);
            }
            
            // quote() escapes the fragment as a string literal, so quotes inside it can't break
            // the script.
            manager.executeJavaScript("window.nativePlugins.HybridNavigation.trigger('navigated', "+JSONObject.quote(urlFragment)+");", null);
        }
    }
    
    /**
     * Save a copy of the current route stack.
     */
    public void pushState() {
        // The clone is shallow: the list is new but holds the same JSONObject instances, so later
        // adds or removes on routeStack leave the saved copy unchanged.
        routeStackStack.add((ArrayList<JSONObject>)routeStack.clone());
    }
    
    /**
     * Restore the most recently saved route stack.
     */
    public void popState() {
        isPoppingState = true;
        if (!routeStackStack.isEmpty()) {
            routeStack = (ArrayList<JSONObject>)routeStackStack.get(routeStackStack.size()-1).clone();
            routeStackStack.remove(routeStackStack.size()-1);

            String urlFragment = "";
            int routeStackSize = routeStack.size();
            // Take the last route off the stack so that the navigate event can be triggered for it
            if (routeStackSize > 0) {
                urlFragment = routeStack.get(routeStackSize-1).optString("fragment");
                // Example: a restored [A,B] becomes [A] and the page is told to navigate to B, so
                // a following navigate call for B brings the stack back to [A,B].
                routeStack.remove(routeStackSize-1);
            }
            
            // An empty restored stack still fires the event, with an empty fragment.
            manager.executeJavaScript("window.nativePlugins.HybridNavigation.trigger('navigate', "+JSONObject.quote(urlFragment)+");", null);
        }
    }
    
    public void clearState() {
        routeStackStack.clear();
    }
}
