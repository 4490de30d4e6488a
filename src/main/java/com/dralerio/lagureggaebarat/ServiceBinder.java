package com.dralerio.lagureggaebarat;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a service hands to its clients: a weak reference back to the service itself.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * A weak reference, so a client holding the binder doesn't keep the service alive; get() may
     * return null.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
