package com.jalreno.carinsurance;

import android.content.Context;

/**
 * Links that stand for the app in shared text.
 */
public final class ShareLinks {

    private ShareLinks() {
    }

    /**
     * The app's store page, with the activity's class entry from activity_000_classes as the
     * fragment when the index is in the list. For example index 0 with entry "Audio564345" gives
     * "https://play.google.com/store/apps/details?id=com.jalreno.carinsurance#Audio564345".
     */
    public static String forActivity(Context context, int activityIndex) {
        String link = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
        String[] classes = context.getResources()
                .getStringArray(com.jalreno.carinsurance.R.array.activity_000_classes);
        if (activityIndex >= 0 && activityIndex < classes.length) {
            link += "#" + classes[activityIndex];
        }
        return link;
    }
}
