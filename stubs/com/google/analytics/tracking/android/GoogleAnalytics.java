// Stand-in for the analytics SDK (com.google.analytics.tracking.android), which no registry here
// serves: the default tracker is the one EasyTracker holds.
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {
    private final Context context;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    /**
     * Each call makes a new object in this stub, whereas the SDK hands back one shared instance.
     */
    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics(context);
    }

    public EasyTracker getDefaultTracker() {
        return EasyTracker.getInstance(context);
    }
}
