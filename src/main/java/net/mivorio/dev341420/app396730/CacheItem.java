/*
 * A mutable record with public fields. The strings start empty rather than null, size starts at 0,
 * state at NONE and pinned at false.
 */
package net.mivorio.dev341420.app396730;

/**
 * One entry of an audio cache map. fileName is relative to the cache directory, path is the full
 * path; pinned means the file is downloaded and kept.
 */
public class CacheItem {
    public enum CacheItemState {NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED}

    public String uri = "";
    public String fileName = "";
    public String path = "";
    public int size;
    public CacheItemState state = CacheItemState.NONE;
    public boolean pinned;

    /**
     * Returns a new instance on each call rather than a shared one, so callers may change it.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
