/*
 * Wraps a local service in a weak reference for onBind, so bound clients must check get() for
 * null.
 */
package com.vellerio.minchawiqisarsouar;

import android.os.Binder;
import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. It only holds a weak reference, so a bound
 * activity does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        // A client receiving this binder must cast what get() returns to its own service type.
        this.serviceReference = new WeakReference<T>(service);
    }
}
