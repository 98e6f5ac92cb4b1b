/*
 * Implements CacheTask with a single volatile flag; once cancel sets it, it stays set.
 */
package net.mivorio.dev341420.app396730;

/**
 * Set from the main thread, polled by the worker thread.
 */
public class CancelSignal implements CacheTask {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
