/*
 * Holds the service only weakly, so a client must check service.get() for null once the service
 * has been collected.
 */
package com.privoto.acc;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound service to its clients. The reference is weak, so a client holding the binder
 * does not keep the service alive.
 */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> service;

    public ServiceBinder(T service)
    {
        this.service = new WeakReference<T>(service);
    }
}
