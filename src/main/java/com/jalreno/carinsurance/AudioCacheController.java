package com.jalreno.carinsurance;

import android.app.PendingIntent;

/**
 * What a client of the audio cache can ask of it; AudioCacheService hands itself out as one.
 */
public interface AudioCacheController {

    /**
     * Told of each status change of a cache entry.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    CacheItem getItem(String key);

    boolean requestDownload(String key);

    boolean isItemAvailable(String key);

    boolean isItemSaved(String key);

    String getCacheDirectory();

    String getItemPath(String key);

    String getItemFilename(String key);

    boolean deleteCache(String key);

    boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent pendingIntent);

    void setItemStatusAt(String key, int slices, CacheItem.Status status);

    void setItemSize(String key, int size);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemDownloaded(String key, boolean downloaded);
}
