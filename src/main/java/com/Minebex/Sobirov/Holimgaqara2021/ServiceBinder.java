/*
 * Keeps one service reference inside a Binder so that a client in the same process can reach the
 * service object through getService.
 */
package com.Minebex.Sobirov.Holimgaqara2021;

import android.os.Binder;

/**
 * The Binder that a local service returns from onBind, handing the bound caller the service.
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
