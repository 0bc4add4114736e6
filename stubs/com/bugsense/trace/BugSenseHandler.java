// Stand-in for the crash-report SDK (com.bugsense.trace), which no registry here serves. It reports
// nothing anywhere: it logs that a session started.
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public class BugSenseHandler {
    /**
     * This stub ignores apiKey, unlike the real SDK.
     */
    public static void initAndStartSession(Context context, String apiKey) {
        Log.i("BugSenseHandler", "crash-report session started for " + context.getPackageName());
    }
}
