package com.jalreno.carinsurance;

import java.util.Locale;

/**
 * Formats a time in milliseconds as minutes and seconds, "m:ss".
 */
final class TimeFormat {
    private TimeFormat() {
    }

    static String format(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
