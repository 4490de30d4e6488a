package com.dralerio.lagureggaebarat;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: loading a banner and refreshing
 * ads do nothing, and the ad layout stays empty.
 */
final class AdHelper {

    /**
     * Only static members are used, and the private constructor keeps the class from being
     * instantiated.
     */
    private AdHelper() {
    }

    /**
     * Neither argument is touched, so the layout keeps whatever children it already has.
     */
    static void loadBanner(Activity activity, LinearLayout adLayout) {
    }

    static void refresh() {
    }
}
