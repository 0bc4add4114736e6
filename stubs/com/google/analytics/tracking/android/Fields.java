// Stand-in for the analytics SDK (com.google.analytics.tracking.android), which no registry here
// serves: the name of a custom dimension's hit field.
package com.google.analytics.tracking.android;

public class Fields {
    public static String customDimension(int index) {
        return "&cd" + index;
    }
}
