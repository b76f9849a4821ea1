package com.jalreno.carinsurance;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it loads no ad and leaves the content
 * ad area empty.
 */
final class AdHelper {
    private AdHelper() {
    }

    static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) adLayout.removeAllViews();
    }

    static void onActivityRestart() {
    }
}
