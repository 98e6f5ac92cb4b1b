package net.mivorio.dev341420.app396730;

/**
 * The binder AudioService and AudioCacheService return; a ServiceBinder for the screens that cast
 * to that.
 */
public class LocalBinder<T> extends ServiceBinder {
    public LocalBinder(T service) {
        super(service);
    }
}
