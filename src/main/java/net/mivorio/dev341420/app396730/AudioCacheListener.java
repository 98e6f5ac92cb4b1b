/*
 * Receives an item's URI and its new state; AudioCacheMap.setStatus calls it after releasing the
 * map's lock.
 */
package net.mivorio.dev341420.app396730;

public interface AudioCacheListener {
    void onItemStatusChanged(String uri, CacheItem.CacheItemState status);
}
