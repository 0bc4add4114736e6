/*
 * Builds a native alert dialog from a JSON options object and reports the chosen action string to
 * the hosting activity, which must implement HybridAlertDialogListener. setOptions has to be
 * called before the dialog is shown, because onCreateDialog reads title, message, titles, actions
 * and cancelString from it. Up to two titled buttons map onto the actions array, and the negative
 * button and the back key both report the cancel action.
 */
package com.valbetor.valbetor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;

import org.json.JSONArray;
import org.json.JSONObject;

public class HybridAlertDialog extends DialogFragment {

    /**
     * Implemented by the host activity. The option is an entry from actions, the cancelString
     * value, "cancel", or an empty string when actions has no entry for the pressed button.
     */
    public interface HybridAlertDialogListener {
        public void onHybridAlertDialogOptionSelected(DialogFragment dialog, final String option);
    }
    
    private HybridAlertDialogListener mListener;
    private JSONObject options;
    
    public void setOptions(final JSONObject options) {
        this.options = options;
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Rethrows with the activity named, so attaching to an activity without the listener
            // fails at once rather than at the first click.
            mListener = (HybridAlertDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement HybridAlertDialogListener");
        }
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        JSONArray actions = options.optJSONArray("actions");
        final JSONArray buttonActions = actions != null ? actions : new JSONArray();
        // Null means no cancelString key was given; the same value serves as both the negative
        // button's label and the action it reports.
        final String cancelAction = options.has("cancelString") ? options.optString("cancelString") : null;
        String title = options.optString("title");
        String message = options.optString("message");
        JSONArray buttonTitles = options.optJSONArray("titles");
        final CharSequence[] titles;
        if (buttonTitles == null) {
            // With no titles array, only the negative button is added below.
            titles = new CharSequence[0];
        }
        else {
            titles = new CharSequence[buttonTitles.length()];
            for (int i = 0; i < buttonTitles.length(); i++) {
                titles[i] = buttonTitles.optString(i);
            }
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String action = "";
                // The position of the action in the actions array depends on which button was pressed.
                
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    if (cancelAction != null) {
                        action = cancelAction;
                    }
                    else {
                        action = "cancel";
                    }
                }
                else if (which == DialogInterface.BUTTON_NEUTRAL) {
                    // Example: titles ["No","Yes"] with actions ["a","b"] put "No" on the neutral
                    // button, which reports "a", and "Yes" on the positive button, which reports
                    // "b".
                    action = buttonActions.optString(0);
                }
                else if (which == DialogInterface.BUTTON_POSITIVE) {
                    if (buttonActions.length() >= 2) {
                        action = buttonActions.optString(1);
                    }
                    else {
                        // A single title sits on the positive button, so it reports actions[0];
                        // with an empty actions array, optString yields an empty string.
                        action = buttonActions.optString(0);
                    }
                }
                
                
                mListener.onHybridAlertDialogOptionSelected(HybridAlertDialog.this, action);
            }
        };
        // Add the buttons
        if (titles.length >= 2) {
            builder.setNeutralButton(titles[0], listener);
            builder.setPositiveButton(titles[1], listener);
        }
        else if (titles.length >= 1) {
            builder.setPositiveButton(titles[0], listener);
        }
        if (cancelAction != null) {
            builder.setNegativeButton(cancelAction, listener);
        }
        else {
            // Every dialog gets a negative button; without cancelString it is labelled "Cancel"
            // and reports "cancel".
            builder.setNegativeButton("Cancel", listener);
        }

        Dialog dlg = builder.create();
        dlg.setOnKeyListener(new Dialog.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {

                    // Reports what the cancel button reports, once, when the key is released.
                    // Returning false leaves the key to the dialog's default handling.
                    mListener.onHybridAlertDialogOptionSelected(HybridAlertDialog.this, cancelAction != null ? cancelAction : "cancel");
                }
                return false;
            }
        });
        return dlg;
    }
}
