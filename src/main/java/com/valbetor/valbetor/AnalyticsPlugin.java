/*
 * Routes three tracking actions, trackScreen, trackEvent and trackTiming, from web content to
 * matching PRSActivity methods. Each branch reads the first argument as an object and adds the
 * caller's web view manager name. It then posts the activity call to the UI thread and reports
 * success only after that call runs. Unknown actions return false so the caller can treat them as
 * unhandled.
 */
package com.valbetor.valbetor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.dorrenor.savannah.Command;
import uk.co.dorrenor.savannah.Plugin;

public class AnalyticsPlugin implements Plugin {
    @Override
    public String getName() {
        return "com.mubaloo.prs.analytics";
    }

    @Override
    public boolean execute(String action, JSONArray args, final Command command) {
        boolean result = true;
        if (action.equals("trackScreen")) {
            try {
                final JSONObject params = args.getJSONObject(0);
                // The object taken from args is changed in place, so the activity receives the
                // caller's own object with this key added.
                params.put("webViewManagerName", command.getWebViewManagerName());
                command.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((PRSActivity)command.getActivity()).webTrackScreen(params);
                        command.success(false);
                    }
                });
            } catch (JSONException e) {
                // Reached when args has no object at index 0; nothing is posted to the UI thread
                // in that case.
                command.error(false);
            }
        }
        else if (action.equals("trackEvent")) {
            try {
                final JSONObject params = args.getJSONObject(0);
                params.put("webViewManagerName", command.getWebViewManagerName());
                command.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((PRSActivity)command.getActivity()).webTrackEvent(params);
                        command.success(false);
                    }
                });
            } catch (JSONException e) {
                command.error(false);
            }
        }
        else if (action.equals("trackTiming")) {
            try {
                final JSONObject params = args.getJSONObject(0);
                params.put("webViewManagerName", command.getWebViewManagerName());
                command.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((PRSActivity)command.getActivity()).webTrackTiming(params);
                        command.success(false);
                    }
                });
            } catch (JSONException e) {
                command.error(false);
            }
        }
        else {
            result = false;
        }
        return result;
    }
}
