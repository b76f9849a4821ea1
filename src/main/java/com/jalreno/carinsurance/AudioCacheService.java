/*
 * Runs an Android service that holds an in-memory map from audio source URIs to cached files,
 * starts downloader, saver, loader and updater services, and listens for their local broadcasts
 * through four receivers registered in onCreate. Requests arrive as onStartCommand actions or as
 * AudioCacheController calls through the binder. Each started download raises a counter and shows
 * a foreground progress notification; the receivers update item status, rebroadcast each outcome
 * to the app, and remove the notification once the counter falls to zero. Changes stamp
 * lastChangeTime, and the selected cache is saved when that stamp is newer than the last finished
 * save. Caches are shared by file name through a static map that is filled before a save starts
 * and read when a load ends.
 */
package com.jalreno.carinsurance;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Receiver callbacks and controller methods all read and write the same instance fields without
 * locking, so ordering between them follows the order in which callbacks and calls arrive.
 */
public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Built once in getNotificationBuilder and reused, so text or progress set on it stays set
     * until the next setContentText or setProgress call.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Each receiver is null until onCreate registers it and is set back to null in onDestroy, so
     * none is registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Stamped by the status listener, by finished loads and by setPlaybackPosition;
     * hasUnsavedChanges compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * The time the saver started, taken over when its SAVED broadcast arrives, so a change made
     * while it ran still counts as unsaved.
     */
    private long lastSaveTime;
    /**
     * Set when a saver is started and copied into lastSaveTime only when that save reports SAVED.
     */
    private long saveStartTime;
    /**
     * Keys of downloads this service tracks as in flight; set back to null whenever the last key
     * is removed, and isDownloadPending treats null as holding nothing.
     */
    private Set<String> pendingDownloads;
    /**
     * Name a save is running for, or empty when none; startSaver drops a repeat request for this
     * same name, and the saver receiver ignores outcomes for any other name.
     */
    private String savingFilename;
    /**
     * Name a load is running for, or empty; startLoader drops a repeat request for the same name,
     * and loader outcomes other than LOADED only count for this name.
     */
    private String loadingFilename;
    /**
     * Name to load once the running save ends; each saver outcome starts a loader for it and
     * empties it, and startLoader and a LOADED result also empty it when the names match.
     */
    private String queuedFilename = "";
    /**
     * Optional extra listener called after each STATUS_CHANGE broadcast; null means only the
     * broadcast is sent.
     */
    private AudioCacheController.StatusListener listener;
    /**
     * Attached to every cache the service adopts, turning each file deletion result into a DELETED
     * broadcast or an ERROR broadcast carrying the key and a message naming the path.
     */
    private AudioCacheMap.DeleteListener fileDeleteListener = new AudioCacheMap.DeleteListener() {

        public final void onDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Installed on every cache the service selects, so any status change of any item marks the
     * cache as unsaved and is announced to the app.
     */
    private AudioCacheController.StatusListener statusListener = new AudioCacheController.StatusListener() {

        public final void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent localIntent = new Intent();
            localIntent.setAction("com.sampleapps.carinsurance.AudioCache.broadcast.STATUS_CHANGE");
            localIntent.addCategory("android.intent.category.DEFAULT");
            // The status travels as its enum constant name, with the item key in the FILE extra.
            localIntent.putExtra("com.sampleapps.carinsurance.extra.STATUS", status.name());
            localIntent.putExtra("com.sampleapps.carinsurance.extra.FILE", key);
            localBroadcastManager.sendBroadcast(localIntent);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };
    /**
     * Static, so every service instance in the process sees the same caches; created on first
     * registration. ConcurrentHashMap accepts no null keys or values, which registerCache keeps
     * out by its checks.
     */
    private static Map<String, AudioCacheMap> cachesByName;
    /**
     * Raised once for each download started here or first seen running, and lowered only
     * in the terminal branches of the receivers. The foreground notification is removed when it
     * reaches zero.
     */
    private int activeDownloads;
    /**
     * Set in onCreate; every broadcast method goes through it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * The selected cache; replaced by selectCache and by a merge-and-delete load, and null after
     * onDestroy, which each controller method checks before use.
     */
    AudioCacheMap cache;
    /**
     * Name the selected cache is saved under; empty until a cache is selected, used as the default
     * for save and load requests and to tell whether a downloader broadcast belongs to the
     * selected cache.
     */
    String currentFilename = "";

    /**
     * Size given to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Every call raises the counter and calls startForeground with the same notification id, so
     * repeated calls replace one notification instead of adding more.
     */
    private void showForeground(Notification notification) {
        activeDownloads += 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A cache exists from construction, but its status listener is only attached in onCreate.
     */
    public AudioCacheService() {
        cache = new AudioCacheMap(getDefaultCacheSize(), fileDeleteListener);
    }

    /**
     * A null or empty name is ignored; a null cache removes the entry, so registerCache("a", null)
     * drops whatever was stored under "a".
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cachesByName == null) {
                cachesByName = new ConcurrentHashMap<>();
            }
            if (cachesByName != null) {
                if (cache != null) {
                    cachesByName.put(filename, cache);
                } else {
                    cachesByName.remove(filename);
                }
            }
        }
    }

    /**
     * Reads the flag markNotFound stores as "notfound_" plus the name in the private
     * "AudioCacheService" preferences, returning false when it was never set; the name must be
     * non-null, and an empty name returns false without reading preferences.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean result = false;
        if (filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPreferences != null) {
                result = sharedPreferences.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }

    /**
     * Stores the flag with apply, which writes to disk in the background; no code here ever sets
     * it back to false.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    String key = "notfound_" + filename;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any cache was registered, or when none is
     * stored under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0 && cachesByName != null) {
            result = cachesByName.get(filename);
        }
        return result;
    }

    /**
     * With an empty currentFilename startSaver does nothing, so nothing is saved before a cache is
     * selected.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * The cache is registered under the name before the saver starts, so getCache returns it for
     * that name. A request for a different name while one save runs starts a second saver and
     * overwrites savingFilename, after which only the newer name's outcome is accepted. On API 26
     * and later ContextCompat.startForegroundService uses startForegroundService, which obliges
     * the started service to call startForeground promptly.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCache(filename, cache);
                intent.putExtra("com.sampleapps.carinsurance.extra.FILENAME", filename);
                savingFilename = filename;
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Always saves the selected cache, whatever name is given.
     */
    final void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * When nothing is registered under the name, a fresh empty cache replaces the selected one, is
     * registered and a loader is started to fill it. Otherwise the registered cache is adopted
     * with this service's listeners and, when deletePrevious is set and it differs, merged with
     * the previous cache. currentFilename is updated in both cases.
     */
    final void selectCache(String filename, boolean deletePrevious) {
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            cache = new AudioCacheMap(getDefaultCacheSize(), fileDeleteListener);
            cache.statusListener = statusListener;
            registerCache(filename, cache);
            startLoader(filename);
        } else {
            newCache.deleteListener = fileDeleteListener;
            newCache.statusListener = statusListener;
            if (deletePrevious && cache != null && newCache != cache) {
                newCache.merge(cache);
            }
            cache = newCache;
        }
        currentFilename = filename;
    }

    /**
     * Handles the downloader's five actions; an action is only acted on when it names the current
     * file or its key already has an item in the selected cache.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.sampleapps.carinsurance.extra.AUDIO_CACHE_FILENAME");
            // startDownload tags each request with currentFilename at that moment, so a result for
            // a cache that was since replaced is not current.
            boolean current = filename != null && filename.equals(currentFilename);
            String key;
            if ("com.sampleapps.carinsurance.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                key = intent.getStringExtra("com.sampleapps.carinsurance.extra.FROM_URI");
                if (key != null && key.length() > 0 && (current || cache.hasItem(key))) {
                    String path = intent.getStringExtra("com.sampleapps.carinsurance.extra.TO_PATH");
                    // Recorded as pending here too, and counted, so downloads started elsewhere
                    // also reach the counter cleanup when they finish.
                    cache.setStatus(key, CacheItem.Status.DOWNLOADING);
                    // Counted before addPendingDownload, so a key already pending is not counted
                    // twice: startDownload raises the count to 1 and adds the key, then
                    // DOWNLOADING finds it pending and leaves the count at 1.
                    if (!isDownloadPending(key)) {
                        activeDownloads += 1;
                    }
                    addPendingDownload(key);
                    broadcastDownloading(key, path);
                }
            }
            if ("com.sampleapps.carinsurance.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                key = intent.getStringExtra("com.sampleapps.carinsurance.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (current || cache.hasItem(key)) {
                        String path = intent.getStringExtra("com.sampleapps.carinsurance.extra.TO_PATH");
                        cache.setDownloaded(key, true);
                        cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                        // A PendingIntent that was cancelled meanwhile is skipped without any
                        // broadcast.
                        boolean autoplay = intent.getBooleanExtra("com.sampleapps.carinsurance.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.sampleapps.carinsurance.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignore) { }
                            }
                        }
                        // Taken before the key is removed below, since after removal
                        // isDownloadPending would report false.
                        boolean active = current || isDownloadPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // When the last tracked download ends, the counter is clamped at zero, the
                        // cache is saved if changed and the foreground notification is removed.
                        if (active) {
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A result for another cache file is passed to AudioCacheUpdater so that
                    // file's cache can record it; when the key is also in the selected cache, both
                    // this and the branch above run.
                    if (!current) {
                        String path = intent.getStringExtra("com.sampleapps.carinsurance.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updaterIntent = new Intent();
                            // Copies all extras of the downloader broadcast, including any
                            // autoplay flag and PendingIntent, before setting file name, key and
                            // path.
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.setAction("com.sampleapps.carinsurance.AudioCacheUpdater.action.SET_DOWNLOADED");
                            updaterIntent.setClass(getApplicationContext(), AudioCacheUpdater.class);
                            updaterIntent.putExtra("com.sampleapps.carinsurance.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.sampleapps.carinsurance.extra.KEY", key);
                            updaterIntent.putExtra("com.sampleapps.carinsurance.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            if ("com.sampleapps.carinsurance.FileDownloader.broadcast.PROGRESS".equals(action)) {
                key = intent.getStringExtra("com.sampleapps.carinsurance.extra.FROM_URI");
                if (key != null && key.length() > 0 && (current || cache.hasItem(key))) {
                    // setProgress takes the maximum first.
                    long progressBytes = intent.getLongExtra("com.sampleapps.carinsurance.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.sampleapps.carinsurance.extra.TOTAL_BYTES", 0L);
                    String filePath = intent.getStringExtra("com.sampleapps.carinsurance.extra.TO_PATH");
                    // Keeps only the last path segment for the notification text:
                    // "/files/audio/a.mp3" gives "a.mp3", "dir\\b.ogg" gives "b.ogg", and a path
                    // without separator is shown whole.
                    String fileName = "";
                    if (filePath != null) {
                        fileName = filePath;
                        int slash = filePath.lastIndexOf('/');
                        if (slash < 0) {
                            slash = filePath.lastIndexOf('\\');
                        }
                        if (slash >= 0) {
                            fileName = filePath.substring(slash + 1);
                        }
                    }
                    // Posting under the foreground notification id replaces the shown
                    // notification's text and bar in place; the text stays on the shared builder
                    // until startDownload resets it.
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // The status becomes CANCELLED for any relevant key, but the counter only drops for
            // the current file or a pending key.
            if ("com.sampleapps.carinsurance.FileDownloader.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.sampleapps.carinsurance.extra.FROM_URI");
                if (key != null && key.length() > 0 && (current || cache.hasItem(key))) {
                    cache.setStatus(key, CacheItem.Status.CANCELLED);
                    if (current || isDownloadPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.sampleapps.carinsurance.FileDownloader.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.sampleapps.carinsurance.extra.FROM_URI");
                if (key != null && key.length() > 0 && (current || cache.hasItem(key))) {
                    cache.setStatus(key, CacheItem.Status.ERROR);
                    String error = intent.getStringExtra("com.sampleapps.carinsurance.extra.ERROR_MESSAGE");
                    // A message from the downloader is passed on with the key; otherwise a generic
                    // ERROR with an empty FILE extra is sent.
                    if (error != null && error.length() > 0) {
                        broadcastErrorMessage(key, error);
                    } else {
                        broadcastError();
                    }
                    if (current || isDownloadPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only the outcome for savingFilename is taken; each of the three outcomes empties
     * savingFilename and starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename;
            if ("com.sampleapps.carinsurance.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.sampleapps.carinsurance.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // With a save started at 100, a change at 150 and SAVED at 200, lastSaveTime
                    // becomes 100, so hasUnsavedChanges stays true because 150 > 100.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            // lastSaveTime is left alone on a cancelled save, so its changes still count as
            // unsaved for the next saveIfChanged.
            if ("com.sampleapps.carinsurance.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.sampleapps.carinsurance.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            if ("com.sampleapps.carinsurance.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.sampleapps.carinsurance.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * A repeated request for the name already loading is dropped; the loader is started with
     * startService, unlike the saver.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.sampleapps.carinsurance.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * Handles loader outcomes; LOADED either adopts the loaded cache or, for merge-and-delete
     * loads, folds another file's cache into the selected one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename;
            if ("com.sampleapps.carinsurance.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.sampleapps.carinsurance.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // For a merge-and-delete load of a file other than the current one, its cache
                    // is merged with the selected cache, adopted and registered under
                    // currentFilename; the old file is then deleted, marked not found and dropped
                    // from the map under its own name.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.sampleapps.carinsurance.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean deleted = false;
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap otherCache = getCache(filename);
                            if (otherCache != null) {
                                otherCache.deleteListener = fileDeleteListener;
                                otherCache.statusListener = statusListener;
                                if (otherCache != cache && cache != null) {
                                    otherCache.merge(cache);
                                }
                                cache = otherCache;
                                registerCache(currentFilename, cache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();

                                if (file.exists()) {
                                    // The deletion outcome is not acted on.
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

                                        public final void onDeleted(boolean deleted) {

                                        }
                                    });
                                    task.execute(path);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cachesByName != null) {
                                    cachesByName.remove(filename);
                                }
                                deleted = true;
                            }
                        }
                        // LOADED is only announced when a cache was actually merged and adopted.
                        if (deleted) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A load for a file that is not current is not selected, so a late result
                        // cannot replace the selected cache; it still ends that load.
                        if (filename.equals(currentFilename)) {
                            // Selecting with deletePrevious merges items held by the cache
                            // selected before the load into the loaded one.
                            boolean deletePrevious = true;
                            selectCache(filename, deletePrevious);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        } else if (filename.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                    }
                }
            }

            // Only a cancel for the running load is announced and ends it.
            if ("com.sampleapps.carinsurance.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.sampleapps.carinsurance.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            // A merge-and-delete load only records the name as missing, while a normal load for
            // the running file ends with a generic ERROR broadcast.
            if ("com.sampleapps.carinsurance.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.sampleapps.carinsurance.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.sampleapps.carinsurance.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }

            if ("com.sampleapps.carinsurance.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.sampleapps.carinsurance.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.sampleapps.carinsurance.extra.MERGE_AND_DELETE", false);
                // Errors from merge-and-delete loads are dropped without any broadcast.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Strictly newer only: at start both times are 0, giving false; a change stamped 500 after a
     * save started at 400 gives true.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on API 26 and later; the builder is
     * ongoing and alerts only once, so progress updates do not sound again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * ArraySet ignores a key already present.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    final void broadcastSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.sampleapps.carinsurance.AudioCache.broadcast.SAVED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.sampleapps.carinsurance.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastDownloading(String key, String path) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.sampleapps.carinsurance.AudioCache.broadcast.DOWNLOADING");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.sampleapps.carinsurance.extra.FROM_URI", key);
        localIntent.putExtra("com.sampleapps.carinsurance.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.sampleapps.carinsurance.AudioCache.broadcast.DOWNLOADED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.sampleapps.carinsurance.extra.FROM_URI", key);
        localIntent.putExtra("com.sampleapps.carinsurance.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.sampleapps.carinsurance.AudioCache.broadcast.DELETED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.sampleapps.carinsurance.extra.FROM_URI", key);
        localIntent.putExtra("com.sampleapps.carinsurance.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * The empty FILE extra ties this error to no item.
     */
    final void broadcastError() {
        Intent localIntent = new Intent();
        localIntent.setAction("com.sampleapps.carinsurance.AudioCache.broadcast.ERROR");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.sampleapps.carinsurance.extra.FILE", "");
        localBroadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastError(String file) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.sampleapps.carinsurance.AudioCache.broadcast.ERROR");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.sampleapps.carinsurance.extra.FILE", file);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * The item key travels in the FILE extra with the message.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.sampleapps.carinsurance.AudioCache.broadcast.ERROR");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.sampleapps.carinsurance.extra.ERROR_MESSAGE", message);
        localIntent.putExtra("com.sampleapps.carinsurance.extra.FILE", key);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastLoaded(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.sampleapps.carinsurance.AudioCache.broadcast.LOADED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.sampleapps.carinsurance.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.sampleapps.carinsurance.AudioCache.broadcast.CANCELLED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.sampleapps.carinsurance.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    public IBinder onBind(Intent intent) {
        // Each bind returns a fresh binder wrapping this service.
        return new ServiceBinder<AudioCacheController>(this);
    }

    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API 26; the channel must exist before any notification on it is
        // posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A missing cache or the shared EMPTY one is replaced by a fresh map so the listener below
        // is set on a cache owned by this service.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), fileDeleteListener);
        }
        cache.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.sampleapps.carinsurance.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.sampleapps.carinsurance.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.sampleapps.carinsurance.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.sampleapps.carinsurance.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.sampleapps.carinsurance.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.sampleapps.carinsurance.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.sampleapps.carinsurance.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.sampleapps.carinsurance.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Cleared once its receiver is registered, so no save is considered running.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.sampleapps.carinsurance.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.sampleapps.carinsurance.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.sampleapps.carinsurance.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.sampleapps.carinsurance.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.sampleapps.carinsurance.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.sampleapps.carinsurance.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.sampleapps.carinsurance.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.sampleapps.carinsurance.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.sampleapps.carinsurance.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.sampleapps.carinsurance.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.sampleapps.carinsurance.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.sampleapps.carinsurance.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignore) { }
                        }
                    }
                    if (isDownloadPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }

            if ("com.sampleapps.carinsurance.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.sampleapps.carinsurance.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloadPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.sampleapps.carinsurance.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.sampleapps.carinsurance.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloadPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receivers are unregistered first, so no outcome arrives during teardown, then pending
     * changes are saved.
     */
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // The cache can still be reached through the static map, so its listeners are cleared to
        // keep it from calling into this service after destruction.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    public void onLowMemory() {
        super.onLowMemory();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action; unknown actions do nothing.
        String action = intent.getAction();
        if (action.equals("com.sampleapps.carinsurance.AudioCache.action.START")) {
            // nothing to do, starting the service is enough
        } else if (action.equals("com.sampleapps.carinsurance.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.sampleapps.carinsurance.extra.FILENAME");
            // A missing or empty name falls back to the selected cache's name.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // Without the ONLY_IF_CHANGED extra the save always runs; with it set, only when
            // hasUnsavedChanges is true.
            boolean needsToBeSaved = !(intent.getBooleanExtra("com.sampleapps.carinsurance.extra.ONLY_IF_CHANGED", false))
                    || hasUnsavedChanges();
            if (needsToBeSaved) {
                saveCache(filename);
            }
        } else if (action.equals("com.sampleapps.carinsurance.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.sampleapps.carinsurance.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            startLoader(filename);
        } else if (action.equals("com.sampleapps.carinsurance.AudioCache.action.SET_ITEM")) {
            // not handled here
        } else if (action.equals("com.sampleapps.carinsurance.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.sampleapps.carinsurance.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.sampleapps.carinsurance.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.sampleapps.carinsurance.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.sampleapps.carinsurance.extra.AUTOPLAY_INTENT");
            startDownload(key, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.sampleapps.carinsurance.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.sampleapps.carinsurance.extra.FROM_URI");
            deleteCache(key);
        }
        // START_NOT_STICKY: the system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind on a later bind.
        return true;
    }

    @Override
    public final CacheItem getItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        // Without a cache an empty item is returned rather than null.
        return CacheItem.empty();
    }

    @Override
    public final boolean requestDownload(String key) {
        // Same as startDownload without overwrite, autoplay or PendingIntent.
        return startDownload(key, false, false, null);
    }

    @Override
    public final boolean isItemAvailable(String key) {
        boolean ready = false;
        if (cache != null) {
            // True when the cache has an entry for the key, whether or not its file was
            // downloaded; isItemSaved checks the downloaded flag.
            ready = cache.hasItem(key);
        }
        return ready;
    }

    @Override
    public final boolean isItemSaved(String key) {
        boolean saved = false;
        if (cache != null) {
            saved = cache.isDownloaded(key);
        }
        return saved;
    }

    @Override
    public final String getCacheDirectory() {
        // Each getter below returns an empty string when no cache is selected.
        String path = "";
        if (cache != null) {
            path = cache.getDirectory();
        }
        return path;
    }

    @Override
    public final String getItemPath(String key) {
        String path = "";
        if (cache != null) {
            path = cache.getPath(key);
        }
        return path;
    }

    @Override
    public final String getItemFilename(String key) {
        String filename = "";
        if (cache != null) {
            filename = cache.getFilename(key);
        }
        return filename;
    }

    @Override
    public final boolean deleteCache(final String key) {
        boolean result = false;
        // Requires a cache, a non-empty key and a network connection; returns true whenever the
        // item is marked downloaded, before the file delete finishes, with the outcome sent later
        // as a DELETED or ERROR broadcast.
        if (cache != null && key != null && key.length() > 0 && NetworkUtil.isOnline()) {
            boolean available = cache.isDownloaded(key);
            if (available) {
                final String path = cache.getPath(key);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

                            // Reads the cache field when the task ends, which may by then be a
                            // different cache.
                            public final void onDeleted(boolean deleted) {
                                if (deleted) {
                                    cache.setDownloaded(key, false);
                                    cache.setStatus(key, CacheItem.Status.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(path);
                    } else {
                        // A file already gone resets the item without any broadcast.
                        cache.setDownloaded(key, false);
                        cache.setStatus(key, CacheItem.Status.READY);
                    }
                }
                result = true;
            }
        }
        return result;
    }

    @Override
    public final boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        // A key already pending counts as started, without a second request or count.
        if (isDownloadPending(key)) {
            return true;
        }

        boolean downloading = false;
        if (cache != null && key != null && !key.isEmpty()) {
            // The downloaded flag alone is not trusted; the file must exist, otherwise the key is
            // downloaded again.
            if (!overwrite && cache.isDownloaded(key)) {
                String path = cache.getPath(key);
                if (new File(path).exists()) {
                    cache.setStatus(key, CacheItem.Status.READY);
                    broadcastAlreadyInCache(key, path);
                    return true;
                }
            }
            // Offline, nothing changes and false is returned.
            if (NetworkUtil.isOnline()) {
                cache.setStatus(key, CacheItem.Status.QUEUED);
                String cacheDirectory = cache.getDirectory();
                // Creates the whole directory chain; its result is not checked.
                new File(cacheDirectory).mkdirs();
                String filename = cache.createFilename(key);
                cache.setFilename(key, filename);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.sampleapps.carinsurance.extra.FROM_URI", key);
                intent.putExtra("com.sampleapps.carinsurance.extra.TO_PATH", cache.getPath(key));
                intent.putExtra("com.sampleapps.carinsurance.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.sampleapps.carinsurance.extra.AUTOPLAY", autoplay);
                // Lets the receivers tell later whether the result belongs to the cache selected
                // at that time.
                intent.putExtra("com.sampleapps.carinsurance.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.sampleapps.carinsurance.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra("com.sampleapps.carinsurance.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                // The downloader always receives false here; the overwrite argument only decides
                // whether the cached-copy shortcut above is skipped.
                intent.putExtra("com.sampleapps.carinsurance.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.sampleapps.carinsurance.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                // Raised only for a download that is started, as only its end lowers the count.
                showForeground(getNotificationBuilder().setContentText("").build());
                // Added after the count is raised, so the later DOWNLOADING broadcast finds the
                // key pending and does not count it again.
                addPendingDownload(key);
                downloading = true;
            }
        }
        return downloading;
    }

    @Override
    public final void setItemStatusAt(String key, int slices, CacheItem.Status status) {
        if (cache != null) {
            // The slices argument is passed to the cache unchanged.
            cache.setStatus(key, slices, status);
        }
    }

    @Override
    public final void setItemSize(String key, int size) {
        if (cache != null) {
            cache.setSize(key, size);
        }
    }

    @Override
    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    @Override
    public final void setItemDownloaded(String key, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(key, downloaded);
        }
    }

    /**
     * Keeps the playback position on the key's item, when the cache holds one.
     */
    public final void setPlaybackPosition(String key, int position) {
        if (cache != null && cache.hasItem(key)) {
            cache.getItem(key).position = position;
            // Marks the cache changed, so the position is kept by the next save-if-changed.
            lastChangeTime = System.currentTimeMillis();
        }
    }

    private void broadcastAlreadyInCache(String key, String path) {
        Intent localIntent = new Intent();
        // Sent when startDownload finds the file already on disk, in place of any download
        // broadcast.
        localIntent.setAction("com.sampleapps.carinsurance.AudioCache.broadcast.ALREADY_IN_CACHE");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.sampleapps.carinsurance.extra.FROM_URI", key);
        localIntent.putExtra("com.sampleapps.carinsurance.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    final boolean isDownloadPending(String key) {
        boolean result = false;
        // A null key or an empty set gives false.
        if (pendingDownloads != null && key != null) {
            result = pendingDownloads.contains(key);
        }
        return result;
    }

}
