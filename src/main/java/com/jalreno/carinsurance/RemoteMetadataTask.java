/*
 * Reads a remote track's artist, album and year tags on a background thread and hands them to the
 * callback on the main thread. Any runtime failure gives null instead of a TrackInfo. The
 * retriever is released in finally, whatever the outcome.
 */
package com.jalreno.carinsurance;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads a remote file's tags from its uri. */
class RemoteMetadataTask extends TrackInfoTask<String, TrackInfo> {
    private final InfoCallback callback;

    RemoteMetadataTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // This overload takes request headers for a network uri; the empty map sends none.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onInfoLoaded(info);
    }

    /**
     * A tag the file lacks gives a null field, which TrackInfo keeps.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // Already released.
        }
    }
}
