/*
 * Opens the URL given as the first argument in whatever app handles ACTION_VIEW for it, such as a
 * browser for an http link, by starting an activity from the plugin's host activity. Only "open"
 * is handled; other actions make execute return false.
 */
package com.valbetor.valbetor;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;

import uk.co.dorrenor.savannah.Command;
import uk.co.dorrenor.savannah.Plugin;

public class BrowserPlugin implements Plugin {
    @Override
    public String getName() {
        return "com.mubaloo.prs.browser";
    }

    @Override
    public boolean execute(String action, JSONArray args, final Command command) {
        boolean result = true;
        if (action.equals("open")) {
            try {
                // getString throws JSONException when index 0 is missing, which lands in the catch
                // and reports an error.
                String url = args.getString(0);
                if (url != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    // Success is reported once the ACTION_VIEW activity is started; a url that no
                    // app opens is an error.
                    command.getActivity().startActivity(intent);
                    command.success(false);
                }
            } catch (JSONException | ActivityNotFoundException e) {
                command.error(false);
            }
        }
        else {
            result = false;
        }
        return result;
    }
}
