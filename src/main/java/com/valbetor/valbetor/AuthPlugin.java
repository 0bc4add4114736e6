/*
 * Answers cookie questions from web content through Android's shared CookieManager, with all work
 * done on the UI thread. "exists" reports true when the cookie string for the URL in args[0] holds
 * a cookie named args[1]. "clear" removes every cookie and reports true. Unknown actions make
 * execute return false.
 */
package com.valbetor.valbetor;

import android.webkit.CookieManager;

import org.json.JSONArray;

import uk.co.dorrenor.savannah.Command;
import uk.co.dorrenor.savannah.Plugin;

public class AuthPlugin implements Plugin {
    @Override
    public String getName() {
        return "com.mubaloo.prs.auth";
    }

    @Override
    public boolean execute(String action, final JSONArray args, final Command command) {
        boolean result = true;
        if (action.equals("exists")) {
            command.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CookieManager cookieManager = CookieManager.getInstance();
                    //flush out invalid ones
                    cookieManager.removeExpiredCookie();
                    // optString returns an empty string instead of throwing when an argument is
                    // missing, so no JSONException can arise here.
                    String url = args.optString(0);
                    String name = args.optString(1);
                    String cookieString = cookieManager.getCookie(url);

                    if(cookieString != null) {
                        // Splits "a=1; b=2" into "a=1" and "b=2", trimming spaces around each
                        // semicolon; only the part before the first '=' is compared with the
                        // wanted name.
                        String[] cookies = cookieString.split("\\s*;\\s*");
                        for (int i = 0; i < cookies.length; i++) {
                            String[] nameAndValue = cookies[i].split("=");
                            
                            if (nameAndValue[0].equals(name)) {
                                // The return ends the loop so success is sent once; the false
                                // result below runs only when no cookie matched or the URL had
                                // none.
                                command.success(true, false);
                                return;
                            }
                        }
                    }
                    command.success(false, false);
                }
            });
        }
        else {
            if (action.equals("clear")) {
                command.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CookieManager cookieManager = CookieManager.getInstance();
                        cookieManager.removeAllCookie();
                        command.success(true, false);
                    }
                });
            }
            else {
                result = false;
            }
        }
        return result;
    }
}
