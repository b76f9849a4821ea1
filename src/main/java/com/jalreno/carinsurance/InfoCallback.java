package com.jalreno.carinsurance;

/** Receives a file's metadata on the main thread; null when it could not be read. */
interface InfoCallback {
    void onInfoLoaded(TrackInfo info);
}
