/*
 * Lets web content open or close a dialog. "show" wraps args[0] under a "params" key together with
 * the caller's web view manager name and passes it to PRSActivity.webShowDialog. "dismiss" closes
 * the HybridDialogFragment given at construction. Both actions run on the UI thread and report
 * success afterward, and other actions make execute return false.
 */
package com.valbetor.valbetor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.dorrenor.savannah.Command;
import uk.co.dorrenor.savannah.Plugin;

public class DialogPlugin implements Plugin {
    
    /**
     * Set only by the one-argument constructor; HybridDialogFragment passes itself, so the page
     * inside that dialog can close it.
     */
    private HybridDialogFragment mDialogFragment;
    
    public DialogPlugin() {
        
    }
    
    public DialogPlugin(HybridDialogFragment dialogFragment) {
        mDialogFragment = dialogFragment;
    }
    
    @Override
    public String getName() {
        return "com.mubaloo.prs.dialog";
    }

    @Override
    public boolean execute(String action, JSONArray args, final Command command) {
        boolean result = true;
        if (action.equals("show")) {
            try {
                final JSONObject params = new JSONObject();
                // The argument is nested rather than modified, matching the "params" key that
                // HybridDialogFragment.newInstance reads.
                params.put("params", args.getJSONObject(0));
                params.put("webViewManagerName", command.getWebViewManagerName());
                command.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((PRSActivity)command.getActivity()).webShowDialog(params);
                        command.success(false);
                    }
                });
            } catch (JSONException e) {
                command.error(false);
            }
        }
        else if (action.equals("dismiss")) {
            command.getActivity().runOnUiThread(new Runnable() {
               
                @Override
                public void run() {
                    mDialogFragment.dismiss();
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
