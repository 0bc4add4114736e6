/*
 * Handles the "show" action from web content. It takes the first argument object, tags it with the
 * calling web view manager's name, and hands it to the hosting PRSActivity's webAlert on the UI
 * thread. A missing or non-object first argument reports an error, and any other action makes
 * execute return false.
 */
package com.valbetor.valbetor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.dorrenor.savannah.Command;
import uk.co.dorrenor.savannah.Plugin;

public class AlertPlugin implements Plugin {
    @Override
    public String getName() {
        return "com.mubaloo.prs.alert";
    }

    @Override
    public boolean execute(String action, JSONArray args, final Command command) {
        boolean result = true;
        if (action.equals("show")) {
            try {
                final JSONObject params = args.getJSONObject(0);
                params.put("webViewManagerName", command.getWebViewManagerName());
                command.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((PRSActivity)command.getActivity()).webAlert(params);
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
