package com.dralerio.lagureggaebarat;

import android.content.Context;

/**
 * The app's label.
 */
final class AppInfo {

    private AppInfo() {
    }

    /** The resource id of the app's label. */
    static int getLabelId(Context context) {
        // Zero when the label is a literal string in the manifest rather than a string resource.
        return context.getApplicationInfo().labelRes;
    }

    static String getName(Context context, int id) {
        // The id must name a string resource; zero, as returned for a literal label, has no string
        // behind it.
        return context.getString(id);
    }
}
