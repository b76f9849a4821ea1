package com.jalreno.carinsurance;

import android.content.Context;

/**
 * The player settings of the app's audio screens.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The app has one player: it streams (or plays from the cache) each track. */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
