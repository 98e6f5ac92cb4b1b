package net.mivorio.dev341420.app396730;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound service to its clients, which read serviceRef.get() and cast it.
 */
public class ServiceBinder extends Binder {
    public final WeakReference serviceRef;

    public ServiceBinder(Object service) {
        serviceRef = new WeakReference<Object>(service);
    }
}
