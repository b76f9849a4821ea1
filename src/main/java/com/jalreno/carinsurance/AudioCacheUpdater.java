/*
 * Marks one track as downloaded in a stored cache map and writes that map back to its file, all in
 * one request. It edits the registered map in place when there is one, so memory and file agree;
 * otherwise it rebuilds a private copy from the file or starts empty.
 */
package com.jalreno.carinsurance;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED: records KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (the
 * registered cache of that name, else the file's), saves that file and reports SAVED or ERROR
 * with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String PREFIX = "com.sampleapps.carinsurance.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.startForeground(this);
        String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String path = intent.getStringExtra(PREFIX + "extra.PATH");
        String result = "ERROR";
        // A wrong action or any missing extra skips all work and replies ERROR.
        if ((PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())
                && filename != null && filename.length() > 0 && key != null && path != null) {
            try {
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                if (cache == null) {
                    // A fresh map without a delete listener; when the file is absent, the key
                    // becomes its only entry.
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    File file = getFileStreamPath(filename);
                    if (file.exists()) {
                        try (InputStream in = new FileInputStream(file)) {
                            cache.read(in);
                        }
                    }
                }
                // Only the file's name is kept, since getPath joins it with getDirectory. Adding a
                // new key can trim out the oldest entry, whose downloaded file is then deleted.
                cache.setFilename(key, new File(path).getName());
                cache.setDownloaded(key, true);
                cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                    cache.write(out);
                }
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent reply = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request, key and path included, is copied into the reply.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        stopForeground(true);
    }
}
