/*
 * Reads the tags of the first asset descriptor passed in doInBackground and hands them to the
 * callback in onPostExecute, or null when the retriever rejects the file.
 */
package com.jalreno.carinsurance;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads a bundled file's tags through the asset's file descriptor, then closes it. */
class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final InfoCallback callback;

    AssetMetadataTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return RemoteMetadataTask.read(retriever);
        } catch (RuntimeException e) {
            // A RuntimeException from setDataSource or the read yields null, so the callback must
            // accept null.
            return null;
        } finally {
            // Release and close run on success and failure alike, so neither the retriever nor the
            // descriptor outlives the call.
            RemoteMetadataTask.release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                // Nothing more to free.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onInfoLoaded(info);
    }
}
