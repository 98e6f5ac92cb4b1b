/*
 * Operations on a cache of audio files keyed by URI string: choosing and merging the cache file,
 * starting and cancelling downloads, setting an item's size, status and pinned flag, and reading
 * back its item, path and file name.
 */
package net.mivorio.dev341420.app396730;

import android.app.PendingIntent;

public interface AudioCacheInterface {
    void setCurrentFile(String fileName);

    void mergeCache(String fileName);

    String getCacheDirectory();

    boolean download(String uri, boolean overwrite, boolean startWhenDone, PendingIntent finalIntent);

    void cancelDownload(String uri);

    boolean downloadFile(String uri);

    boolean deleteCache(String uri);

    void setItemSize(String uri, int size);

    void setItemStatus(String uri, CacheItem.CacheItemState status);

    void setItemSizeAndStatus(String uri, int size, CacheItem.CacheItemState status);

    void setItemPinned(String uri, boolean pinned);

    CacheItem getCacheItem(String uri);

    boolean hasItem(String uri);

    boolean isDownloaded(String uri);

    String getFilePath(String uri);

    String getFileName(String uri);
}
