/*
 * Maps navigation actions from web content onto PRSActivity: navigate, back, ready, pushState,
 * popState, clearState and closeNav. Every action runs on the UI thread, and success is reported
 * after the activity call returns. Only navigate reads an argument; it wraps args[0] under
 * "params" together with the caller's web view manager name. Unknown actions make execute return
 * false.
 */
package com.valbetor.valbetor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.dorrenor.savannah.Command;
import uk.co.dorrenor.savannah.Plugin;

public class NavigationPlugin implements Plugin {
    @Override
    public String getName() {
        return "com.mubaloo.prs.navigation";
    }

    @Override
    public boolean execute(String action, JSONArray args, final Command command) {
        boolean result = true;
        if (action.equals("navigate")) {
            try {
                final JSONObject params = new JSONObject();
                // A missing or non-object first argument throws here, before anything is posted,
                // and reports an error.
                params.put("params",  args.getJSONObject(0));
                params.put("webViewManagerName", command.getWebViewManagerName());
                command.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((PRSActivity)command.getActivity()).webNavigate(params);
                        command.success(false);
                    }
                });
            } catch (JSONException e) {
                command.error(false);
            }
        }
        else if (action.equals("back")) {
            command.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((PRSActivity)command.getActivity()).onBackPressed();
                    command.success(false);
                }
            });
        }
        else if (action.equals("ready")) {
            command.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((PRSActivity)command.getActivity()).wasRendered(command.getWebViewManagerName());
                    command.success(false);
                }
            });
        }
        
        else if (action.equals("pushState")) {
            command.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((PRSActivity)command.getActivity()).webPushState();
                    command.success(false);
                }
            });
        }
        else if (action.equals("popState")) {
            command.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((PRSActivity)command.getActivity()).webPopState();
                    command.success(false);
                }
            });
        }
        else if (action.equals("clearState")) {
            command.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((PRSActivity)command.getActivity()).webClearState();
                    command.success(false);
                }
            });
        }
        
        else if (action.equals("closeNav")) {
            command.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((PRSActivity)command.getActivity()).closeNav();
                    command.success(false);
                }
            });
        }
        else {
            result = false;
        }
        return result;
    }
}
