/*
 * Adds nothing to ServiceBinder except the generic service type, which it passes up unchanged.
 */
package net.mivorio.dev341420.app396730;

/**
 * The binder the services return from onBind; clients cast it to LocalBinder or ServiceBinder.
 */
public class LocalBinder<T> extends ServiceBinder<T> {
    public LocalBinder(T service) {
        super(service);
    }
}
