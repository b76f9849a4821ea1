/*
 * Rebuilds a saved cache map from a private file, publishes it, and answers the requester with a
 * local broadcast whose action ends in the outcome.
 */
package com.jalreno.carinsurance;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME from the app's files and registers it under that name
 * (AudioCacheService.registerCache), then reports LOADED, FILE_NOT_FOUND or ERROR, with
 * MERGE_AND_DELETE passed back.
 */
public class AudioCacheLoader extends IntentService {

    private static final String PREFIX = "com.sampleapps.carinsurance.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        // ERROR stands when the filename extra is missing or empty; the reply still goes out,
        // carrying that null or empty name.
        String result = "ERROR";
        if (filename != null && filename.length() > 0) {
            File file = getFileStreamPath(filename);
            if (!file.exists()) {
                result = "FILE_NOT_FOUND";
            } else {
                try (InputStream in = new FileInputStream(file)) {
                    // Each entry read passes through item(), which trims, so a file holding more
                    // entries than the default size keeps only the last ones written, the newest.
                    AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    cache.read(in);
                    AudioCacheService.registerCache(filename, cache);
                    result = "LOADED";
                } catch (IOException e) {
                    result = "ERROR";
                }
            }
        }
        Intent reply = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(PREFIX + "extra.FILENAME", filename);
        // Echoed unchanged, and false when the request had none, for the receiver to act on.
        reply.putExtra(PREFIX + "extra.MERGE_AND_DELETE",
                intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
