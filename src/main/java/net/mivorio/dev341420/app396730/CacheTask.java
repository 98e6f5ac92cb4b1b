/*
 * Cancellation handle polled by whoever runs a cache load or save.
 */
package net.mivorio.dev341420.app396730;

/**
 * A cancellable load or save of an audio cache map.
 */
public interface CacheTask {
    void cancel();

    boolean isCancelled();
}
