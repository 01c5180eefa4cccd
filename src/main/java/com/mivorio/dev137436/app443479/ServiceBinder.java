package com.mivorio.dev137436.app443479;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service in the same process; held weakly so the binder does not keep
 * a destroyed service alive.
 */
public class ServiceBinder<T extends Service> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
