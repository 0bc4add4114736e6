/*
 * Answers "get" with a JSON object describing the device. It holds the layout type from the
 * has_two_panes resource, a smallTouchTargets flag on narrow two-pane screens, the platform, and
 * the app's version name. Unlike the other plugins, it calls the Command on the calling thread
 * instead of posting to the UI thread.
 */
package com.valbetor.valbetor;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.dorrenor.savannah.Command;
import uk.co.dorrenor.savannah.Plugin;

public class SettingsPlugin implements Plugin {
    @Override
    public String getName() {
        return "com.mubaloo.prs.settings";
    }

    @Override
    public boolean execute(String action, JSONArray args, Command command) {
        boolean result = true;
        if (action.equals("get")) {
            JSONObject output = new JSONObject();
            try {
                boolean hasTwoPanes = command.getActivity().getResources().getBoolean(R.bool.has_two_panes);
                output.put("layoutType", hasTwoPanes ? "TABLET" : "PHONE");
                if (hasTwoPanes) {
                    DisplayMetrics metrics = new DisplayMetrics();
                    command.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    float smallResolution = Math.min(metrics.widthPixels, metrics.heightPixels);
                    // Converts the shorter screen side from pixels to dp. Example: 1200 px at
                    // density 2.0 gives 600 dp, below 656, so smallTouchTargets is set; 1600 px at
                    // 2.0 gives 800 dp, so the key is left out.
                    float targetWidth = smallResolution/metrics.density;
                    if (targetWidth < 656.0F) {
                        output.put("smallTouchTargets", true);
                    }
                }
                output.put("platform", "ANDROID");
                // Stays empty when the package lookup fails, so appVersion is still sent.
                String version = "";
                try {
                    PackageInfo pInfo = command.getActivity().getPackageManager().getPackageInfo(command.getActivity().getPackageName(), 0);
                    version = pInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                output.put("appVersion", version);
                
                command.success(output, false);
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else {
            result = false;
        }
        return result;
    }
}
