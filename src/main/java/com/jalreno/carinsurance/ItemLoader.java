package com.jalreno.carinsurance;

/** Loaders of a live item's status; only their listener is used. */
interface ItemLoader {

    /** Called on the main thread with a loader's status and its result. */
    interface LoadListener {
        void onLoadResult(LoadResult result);

        /** The page that could not be used and an error code (-1 unreadable, -3 unreachable). */
        void onLoadStatus(String html, int errCode);
    }
}
