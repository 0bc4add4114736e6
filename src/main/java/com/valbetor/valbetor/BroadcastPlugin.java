/*
 * Forwards the "send" action's first argument object to PRSActivity.webBroadcast on the UI thread,
 * tagged with the caller's web view manager name, then reports success. A missing or non-object
 * argument reports an error, and any other action makes execute return false.
 */
package com.valbetor.valbetor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.dorrenor.savannah.Command;
import uk.co.dorrenor.savannah.Plugin;

public class BroadcastPlugin implements Plugin {
    @Override
    public String getName() {
        return "com.mubaloo.prs.broadcast";
    }

    @Override
    public boolean execute(String action, JSONArray args, final Command command) {
        boolean result = true;
        if (action.equals("send")) {
            try {
                final JSONObject params = args.getJSONObject(0);
                // The key is written into the caller's own object before the post, so it is
                // already present when webBroadcast runs.
                params.put("webViewManagerName", command.getWebViewManagerName());
                command.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((PRSActivity)command.getActivity()).webBroadcast(params);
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
