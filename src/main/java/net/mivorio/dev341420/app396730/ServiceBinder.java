/*
 * Hands a service to an in-process client through serviceRef, whose get() returns null once the
 * service has been collected, so a client must check it.
 */
package net.mivorio.dev341420.app396730;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * In-process binder that hands the bound service to its client. Weak, so a client holding the
 * binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
