/*
 * Persists a registered cache map to the app's private file of the same name, running in the
 * foreground where the platform needs it, and answers with a local broadcast.
 */
package com.jalreno.carinsurance;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache registered under FILENAME (AudioCacheService.getCache) to that file in the
 * app's files, and reports SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    private static final String PREFIX = "com.sampleapps.carinsurance.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so from Android O on it shows a quiet notification
     * while it runs.
     */
    static void startForeground(android.app.Service service) {
        // getNotificationChannel is null until a channel of that id exists, and then no
        // notification is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && service.getSystemService(NotificationManager.class).getNotificationChannel("audio_cache") != null) {
            service.startForeground(R.id.audio_cache_save_notification,
                    new NotificationCompat.Builder(service, "audio_cache")
                            .setSmallIcon(android.R.drawable.stat_sys_download_done)
                            .build());
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(this);
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";
        // With no map registered under that name the result is ERROR and the file is left
        // untouched.
        if (cache != null) {
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                cache.write(out);
                result = "SAVED";
            } catch (IOException e) {
                // A failed write removes the partial file, so the loader later finds no file
                // rather than a truncated one.
                deleteFile(filename);
            }
        }
        Intent reply = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(PREFIX + "extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        // Runs after the reply is sent; true also removes the notification.
        stopForeground(true);
    }
}
