/*
 * Wraps one service object, fixed at construction, and returns it unchanged to any client that
 * binds.
 */
package com.ObviLix.sansinternet;

import android.os.Binder;

/**
 * Hands a bound client the service itself; the clients run in the same process.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
